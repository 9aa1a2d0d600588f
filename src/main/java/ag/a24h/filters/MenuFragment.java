/*
 * Sets up a leanback vertical grid with one column and no shadow, zoom or dimming. Its adapter is
 * a DataObjectAdapter whose rows are all drawn by FilterPresenter, so each item must be a Filter.
 * The grid view is kept when the presenter builds its view holder, which is how the dialog reaches
 * the grid later. After the view is created, the title's components are hidden.
 */
package ag.a24h.filters;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * One-column list of the sub-filters of a filter, in the filter menu dialog. The dialog fills its
 * DataObjectAdapter and listens to selection and clicks.
 */
public class MenuFragment extends VerticalGridSupportFragment {
    private static final String TAG = "MenuFragment";
    /**
     * Set by MenuGridPresenter.initializeGridViewHolder, which is the only place it is written.
     */
    private VerticalGridView verticalGridView;

    /**
     * Null until the grid presenter has built its view holder.
     */
    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The presenter and the adapter are set in onCreate, which runs before the fragment's view
        // is created.
        MenuGridPresenter gridPresenter = new MenuGridPresenter();
        gridPresenter.setShadowEnabled(false);
        gridPresenter.setNumberOfColumns(1);
        setGridPresenter(gridPresenter);
        // Any item that is not a Filter would fail the cast in FilterPresenter.onBindViewHolder.
        setAdapter(new DataObjectAdapter(new androidx.leanback.widget.SinglePresenterSelector(new FilterPresenter())));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // hide all title components
        getTitleViewAdapter().updateComponentsVisibility(0);
    }

    class MenuGridPresenter extends VerticalGridPresenter {
        MenuGridPresenter() {
            // No zoom and no dimming of the other rows.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
            // This is the moment the grid exists, so it is kept here for getVerticalGridView.
            verticalGridView = vh.getGridView();
            // The row spacing is scaled with the screen, like the dialog sizes elsewhere.
            verticalGridView.setVerticalSpacing(GlobalVar.scaleVal(2));
        }
    }

    /**
     * A sub-filter by name; the focused row is highlighted.
     */
    static class FilterPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_filter_menu, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            Filter filter = (Filter) item;
            View view = viewHolder.view;
            TextView name = view.findViewById(R.id.name);
            name.setText(filter.name);
            // Presenters reuse views, so the listener is set again on each bind and removed in
            // onUnbindViewHolder.
            view.setOnFocusChangeListener((v, hasFocus) -> focus(v, hasFocus));
            // A reused view may already have focus, so its colours follow its current state.
            focus(view, view.isFocused());
        }

        private void focus(View view, boolean hasFocus) {
            ((TextView) view.findViewById(R.id.name)).setTextColor(view.getResources().getColor(
                    hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color));
            // A focused row shows its background fully; an unfocused row keeps it at 0.01 alpha.
            view.findViewById(R.id.bg).setAlpha(hasFocus ? 1f : 0.01f);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            // Removes the listener so an unbound view no longer changes colour when its focus
            // changes.
            viewHolder.view.setOnFocusChangeListener(null);
        }
    }
}
