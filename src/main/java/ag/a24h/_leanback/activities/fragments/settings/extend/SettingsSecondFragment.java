package ag.a24h._leanback.activities.fragments.settings.extend;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.widgets.VerticalGrid;
import ag.counters.Metrics;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.Presenter;

/**
 * Base of the second level of the leanback settings: a menu column (verticalGrid) on the left
 * whose current item (settingsTypeMenuCurrent) opens its values on the right (valueContent).
 * Right moves the focus to the values; the values give it back with "return_top".
 */
public class SettingsSecondFragment extends Base24hFragment {
    protected static final String TAG = "SettingsSecondFragment";

    protected VerticalGrid verticalGrid;
    protected SettingsTypeMenu settingsTypeMenuCurrent;
    protected Presenter.ViewHolder currentViewHolder;
    /**
     * The menu column has the focus (not the values).
     */
    protected boolean isFocus = true;

    /**
     * Marks the menu as focused or not: the current row stays highlighted while the values have
     * the focus.
     */
    public void focus(boolean focus) {
        isFocus = focus;
        if (currentViewHolder != null)
            currentViewHolder.view.setAlpha(focus ? 1f : 0.6f);
    }

    /**
     * Reports the focus on the current menu item.
     */
    protected void metricsFocusCurrent() {
        if (settingsTypeMenuCurrent != null)
            Metrics.event("focus_" + settingsTypeMenuCurrent.key, settingsTypeMenuCurrent.getId());
    }

    /**
     * Moves the focus from the menu to the values of the current item.
     */
    protected boolean right() {
        if (settingsTypeMenuCurrent == null) return true;
        View values = mMainView == null ? null : mMainView.findViewById(R.id.valueContent);
        if (values != null && values.requestFocus())
            focus(false);
        return true;
    }

    /**
     * Focuses the menu row at position; count counts the retries of subclasses that wait for the
     * row to be laid out.
     */
    public void focusPosition(int position, int count) {
        if (verticalGrid != null && verticalGrid.getVerticalGridView() != null)
            verticalGrid.getVerticalGridView().setSelectedPosition(position);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isFocus && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
            return right();
        if (!isFocus) {
            Fragment values = getChildFragmentManager().findFragmentById(R.id.valueContent);
            if (values instanceof SettingsPacketsFragment && ((SettingsPacketsFragment) values).dispatchKeyEvent(event))
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onEvent(String name, long value, Intent intent) {
        super.onEvent(name, value, intent);
        if ("return_top".equals(name)) {
            focus(true);
            if (verticalGrid != null && verticalGrid.getVerticalGridView() != null) {
                View view = verticalGrid.getVerticalGridView();
                view.requestFocus();
            }
        }
    }
}
