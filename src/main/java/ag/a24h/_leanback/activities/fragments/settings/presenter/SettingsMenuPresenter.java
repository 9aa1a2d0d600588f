/*
 * Binds settings menu rows into a name, a value text and an arrow. The row whose id equals the
 * static SettingsTypeMenu.selectId is marked selected. Each focus change fades the arrow and
 * toggles the value's selected state. The value text depends on the row type: CHECKBOX rows read a
 * boolean preference and show on or off, SELECT rows show the row's value, a looked-up value or
 * the description, and other rows show the description.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.settings2.RestrictionsFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class SettingsMenuPresenter extends Presenter {
    protected static final String TAG = SettingsMenuPresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presenter_settings_menu, parent, false);

        return new ViewHolder(view);
    }

    /**
     * Focus moves the arrow's alpha to 0 and unfocus moves it to 1, over 200 ms. The value's
     * selected state matches focus exactly.
     */
    private void focus(boolean focus, View view) {
        View arrow = view.findViewById(R.id.arrow);
        TextView value = view.findViewById(R.id.value);
        value.setSelected(focus);
        arrow.animate()
                .setDuration(200)
                .alpha(focus ? 0 : 1)
                .start();

    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Object item) {
        SettingsTypeMenu settings_item = (SettingsTypeMenu) item;
        View view = viewHolder.view;
        view.setOnFocusChangeListener((v, b) -> focus(b, view));
        TextView name = view.findViewById(R.id.name);
        name.setText(settings_item.getName());
        // Every row here is focusable, whatever its state.
        view.setFocusable(true);
        // Syncs the arrow and value with the current focus, since the listener reports only later
        // changes.
        focus(view.isFocused(), view);

        // Selection is separate from focus and is set in both directions, so a recycled view does
        // not keep the mark.
        if (settings_item.getId() == SettingsTypeMenu.selectId) {
            Log.i(TAG, "SettingsTypeMenu.selectId: " + SettingsTypeMenu.selectId + " item: " + settings_item.getName());
            view.setSelected(true);
        } else
            view.setSelected(false);

        TextView value = view.findViewById(R.id.value);

        switch (settings_item.type) {
            case CHECKBOX:
                Activity activity = WinTools.CurrentActivity();
                // With no current activity, the value text is left unchanged from any earlier
                // bind.
                if (activity != null) {
                    value.setText(activity.getString(
                            (GlobalVar.GlobalVars().getPrefBoolean(settings_item.key)
                                    ? R.string.state_value_on : R.string.state_value_off)
                    ));
                }

                break;

            case SELECT:
                // Precedence: a non-empty settings_item.value wins, then a non-empty lookup
                // result, then the description. For example, a lookup returning "" with a null
                // value shows the description.
                String sel = RestrictionsFragment.ListAdapter.value(settings_item.key, settings_item.id);
                if (sel != null && !sel.isEmpty())
                    value.setText(sel);
                else
                    value.setText(settings_item.getDescription());

                if (settings_item.value != null && !settings_item.value.isEmpty()) {
                    value.setText(settings_item.value);
                }

                break;

            default:
                value.setText(settings_item.getDescription());
                break;
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }


}
