/*
 * Hosts a single-column Leanback grid whose rows get a presenter chosen by the item's class name,
 * and exposes the inner grid view once it exists. onCreate builds the grid presenter and a
 * DataObjectAdapter before any view is made; onViewCreated then hides the title components.
 * CustomGridPresenter stores the grid view when its holder is initialized. CardPresenterSelector
 * keeps presenters in a map keyed by class name and shared by every instance.
 */
package ag.a24h.widgets;

import ag.a24h._leanback.activities.fragments.settings.presenter.SettingsMenuPresenter;
import ag.a24h.widgets.presenter.EpgCategoriesPresenter;
import ag.a24h.widgets.presenter.EpgChannelPresenter;
import ag.a24h.widgets.presenter.EpgDayPresenter;
import ag.a24h.widgets.presenter.SchedulePresenter;
import ag.common.data.DataObjectAdapter;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

import java.util.HashMap;

public class VerticalGrid extends VerticalGridSupportFragment {
    private static final String TAG = "VerticalGrid";
    private VerticalGridView verticalGridView;

    /**
     * Null until CustomGridPresenter has initialized its view holder.
     */
    public VerticalGridView getVerticalGridView() { return verticalGridView;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Sets up the presenter and adapter before any view of the fragment exists.
        setupFragment();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A flag set of 0 leaves none of the title view's components visible.
        getTitleViewAdapter().updateComponentsVisibility(0);
    }
    private void setupFragment() {
        CustomGridPresenter gridPresenter = new CustomGridPresenter();
        DataObjectAdapter rowsAdapter = new DataObjectAdapter(new VerticalGrid.CardPresenterSelector());
        this.setAdapter(rowsAdapter);
        gridPresenter.setShadowEnabled(false);
        setGridPresenter(gridPresenter);
        // One column makes the grid behave as a single vertical list.
        gridPresenter.setNumberOfColumns(1);
    }


    static class CardPresenterSelector extends PresenterSelector {
        private static final String TAG = "CardPresenterSelector";
        /**
         * Static, so presenters are shared by all grids and live as long as the class; keys are
         * simple class names.
         */
        private static final HashMap<String,Presenter> presenters = new HashMap<>();
        @Override
        public Presenter getPresenter(Object o) {
            if (o==null){
                Log.i(TAG,"getPresenter:null");
                // Null items get no presenter.
                return null;
            }
            String objectClass = o.getClass().getSimpleName();
            Log.i(TAG,"objectClass:"+objectClass);
            Presenter presenter = presenters.get (objectClass);
            if (presenter == null){
                // A DataView wrapper is resolved to the class of its wrapped object. The result is
                // stored under that name, while the lookup above used the name DataView.
                if(objectClass.equals("DataView")) {
                    objectClass = ((DataObjectAdapter.DataView)o).object.getClass().getSimpleName();
                }
                switch (objectClass) {
                    case "Categorie":
                        presenter = new EpgCategoriesPresenter();
                        break;
                    case "Channel":
                        presenter = new EpgChannelPresenter();
                        break;
                    case "DayArchive":
                        presenter = new EpgDayPresenter();
                        break;
                    case "Schedule":
                        presenter = new SchedulePresenter();
                        break;
                    // Both settings menu types get a SettingsMenuPresenter.
                    case "SettingsMenu":
                    case "SettingsSelectSingleLineMenu":
                        presenter = new SettingsMenuPresenter();
                        break;

                    // For unknown classes the presenter stays null, and that null is cached and
                    // returned, so such items get no presenter.
                    default:
                        break;
                }
                presenters.put(objectClass, presenter);
            }

            return presenter;
        }
    }

    /**
     * Inner rather than static so it can write the outer verticalGridView. The super call turns
     * off zoom on focus and the focus dimmer.
     */
    class CustomGridPresenter extends VerticalGridPresenter{
        CustomGridPresenter(){
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }
        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
            // Captures the grid view so callers can reach it through getVerticalGridView.
            verticalGridView = vh.getGridView();
        }
    }
}
