/*
 * Leanback vertical grid that shows the activity's items through a DataObjectAdapter, whose
 * presenters come from CardGridPresenterSelector. The column count and the spacing between cards
 * depend on the host activity's "filter_type" extra: "program" gives 3 wider-spaced columns, and
 * any other value gives 5 tightly spaced ones.
 */
package ag.a24h.filters;

import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridPresenter;

public class BrowserViewFragment extends VerticalGridSupportFragment {

    private static final String TAG = "BrowserViewFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFragment();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // hide all title components
        this.getTitleViewAdapter().updateComponentsVisibility(0);
    }

    private void setupFragment() {
        CustomGridPresenter gridPresenter = new CustomGridPresenter();
        // The adapter picks a card presenter for each item from that item's class.
        setAdapter(new DataObjectAdapter(new CardGridPresenterSelector()));

        gridPresenter.setShadowEnabled(false);
        gridPresenter.setKeepChildForeground(true);
        setGridPresenter(gridPresenter);
        {
            // Without an activity the presenter keeps the 3 columns set in its constructor.
            if(getActivity()==null) return;
            String filterType = getActivity().getIntent().getStringExtra("filter_type");
            // This count must agree with the column count dispatchKeyEvent uses to find the first
            // column.
            gridPresenter.setNumberOfColumns(filterType != null && filterType.equals("program") ? 3 : 5
            );
        }
    }

    /**
     * Presenter that makes the grid fill its parent, aligns it left and sets spacing by filter
     * type each time it binds.
     */
    class CustomGridPresenter extends VerticalGridPresenter {

        CustomGridPresenter() {
            // The first argument is the focus zoom factor; false turns the focus dimmer off.
            super(3, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
        }


        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            super.onBindViewHolder(viewHolder, item);
            VerticalGridPresenter.ViewHolder vh = (VerticalGridPresenter.ViewHolder) viewHolder;

            vh.getGridView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            vh.getGridView().getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            vh.getGridView().setGravity(Gravity.LEFT);
            vh.getGridView().setFocusDrawingOrderEnabled(false);
            // Without an activity, the grid keeps the library's default spacing.
            if(getActivity()==null) return;
            String filterType = getActivity().getIntent().getStringExtra("filter_type");
            Log.i(TAG, "filterType:" + filterType);
            if (filterType != null && filterType.equals("program")) {
                // GlobalVar.scaleVal scales the spacing values, e.g. 10 vertical and 20 horizontal
                // for programs.
                vh.getGridView().setVerticalSpacing(GlobalVar.scaleVal(10));
                vh.getGridView().setHorizontalSpacing(GlobalVar.scaleVal(20));
            } else {
                vh.getGridView().setVerticalSpacing(GlobalVar.scaleVal(5));
                vh.getGridView().setHorizontalSpacing(GlobalVar.scaleVal(5));
            }
            vh.getGridView().setGravity(Gravity.LEFT);

        }

    }

}
