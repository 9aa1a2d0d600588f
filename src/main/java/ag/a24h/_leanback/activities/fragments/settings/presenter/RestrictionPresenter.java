/*
 * Binds parental-restriction rows: a name, an optional value text and an optional switch. SELECT
 * rows with the ageTime key show the current AgeTime name. CHECKBOX rows show a switch that
 * reflects ParentalSettings.get for the row's key. Gaining focus sends "focus_item_action" through
 * GlobalVar with the row. Inactive rows are dimmed and cannot take focus.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.property.RestrictionMenu;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class RestrictionPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presenter_restriction, parent, false);

        return new ViewHolder(view);
    }

    /**
     * Only gaining focus sends the action; losing focus does nothing.
     */
    private void focus(boolean focus, final SettingsTypeMenu item) {
        if (focus)
            GlobalVar.GlobalVars().action("focus_item_action", item.getId(), item);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Object item) {
        RestrictionMenu settings_item = (RestrictionMenu) item;
        View view = viewHolder.view;
        TextView value = view.findViewById(R.id.value);
        view.setOnFocusChangeListener((v, b) -> {
            // value is set to selected on both gaining and losing focus, so this listener never
            // clears it.
            value.setSelected(true);
            focus(b, settings_item);
        });
        TextView name = view.findViewById(R.id.name);
        name.setText(settings_item.getName());
        // Applies the focus state at bind time. If the view is already focused, the action is sent
        // again.
        focus(view.isFocused(), settings_item);
        // These rows never show the arrow.
        view.findViewById(R.id.arrow).setVisibility(View.GONE);
        SwitchMaterial checkBox = view.findViewById(R.id.checkbox);

        if (settings_item.type == SettingsTypeMenu.MenuType.SELECT) {
            // Only the "ageTime" key gets a value. Other SELECT rows hide the value.
            if (settings_item.key.equals("ageTime")) {
                value.setVisibility(View.VISIBLE);
                AgeTime ageTime = AgeTime.current();
                value.setText(ageTime.name);
            } else {
                value.setVisibility(View.GONE);
            }
        } else {
            // Rows that are neither SELECT nor CHECKBOX show only their name.
            value.setVisibility(View.GONE);
        }

        if (settings_item.type == SettingsTypeMenu.MenuType.CHECKBOX) {
            checkBox.setVisibility(View.VISIBLE);
            boolean checked = ParentalSettings.get(settings_item.key);
            // setChecked runs only when the stored value differs from what the recycled switch
            // shows.
            if (checked != checkBox.isChecked())
                checkBox.setChecked(checked);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        // isActive controls both focus and opacity: inactive rows drop to 35% opacity and are
        // skipped by navigation.
        view.setFocusable(settings_item.isActive);
        view.setAlpha(settings_item.isActive ? 1.0f : 0.35f);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

}
