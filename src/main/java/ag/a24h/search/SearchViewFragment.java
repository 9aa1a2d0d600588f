/*
 * Shows search results as a two-column leanback grid without shadows, focus zoom or dimming,
 * filled through a DataObjectAdapter whose cards come from CardPresenterSelector. setupFragment
 * runs in onCreate, so the adapter exists before the owning fragment casts it and sets data.
 */
package ag.a24h.search;

import ag.a24h.home.CardPresenterSelector;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

public class SearchViewFragment extends VerticalGridSupportFragment {
    private static final String TAG = "SearchViewFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupFragment();

        Log.i(TAG, "onCreate");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passing 0 hides all title components, so only the grid is shown.
        getTitleViewAdapter().updateComponentsVisibility(0);
    }

    private void setupFragment(){

        VerticalGridPresenter gridPresenter = new CustomGridPresenter();
        // The adapter must stay a DataObjectAdapter, since ControlsFragment casts getAdapter to it
        // on every search and result.
        setAdapter(new DataObjectAdapter(new CardPresenterSelector()));
        gridPresenter.setShadowEnabled(false);
        gridPresenter.setKeepChildForeground(true);
        setGridPresenter(gridPresenter);
        gridPresenter.setNumberOfColumns(2);
    }

    /**
     * Makes the inner grid fill its parent, align left and use fixed spacing each time it is
     * bound.
     */
    class CustomGridPresenter extends VerticalGridPresenter {

        CustomGridPresenter() {
            // No focus zoom, and false turns off the focus dimmer.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(VerticalGridPresenter.ViewHolder vh) {
            super.initializeGridViewHolder(vh);
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
            super.onBindViewHolder(holder, item);

            VerticalGridPresenter.ViewHolder vh = (VerticalGridPresenter.ViewHolder) holder;

            VerticalGridView gv = vh.getGridView();

            gv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            gv.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            gv.setGravity(Gravity.LEFT);
            gv.setFocusDrawingOrderEnabled(false);
            // Vertical spacing is scaled through GlobalVar, while horizontal spacing is a raw 30
            // pixels.
            gv.setVerticalSpacing(GlobalVar.scaleVal(12));
            gv.setHorizontalSpacing(30);
        }
    }

}
