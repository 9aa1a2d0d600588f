/*
 * Chooses ProgramGridPresenter or VideoGridPresenter from the item's class name and keeps each
 * created presenter in a static map shared by all selectors. For DataObjectAdapter.DataView
 * wrappers, the choice is made from the class of the wrapped object.
 */
package ag.a24h.filters;

import ag.a24h.filters.presenters.ProgramGridPresenter;
import ag.a24h.filters.presenters.VideoGridPresenter;
import ag.common.data.DataObjectAdapter;

import android.util.Log;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.HashMap;

class CardGridPresenterSelector extends PresenterSelector {
    private static final String TAG = "CardPresenterSelector";
    /**
     * Static, so presenters are shared by every selector instance and every screen that uses one.
     */
    private static final HashMap<String, Presenter> presenters = new HashMap<>();

    public CardGridPresenterSelector() {}

    @Override
    public Presenter getPresenter(Object o) {
        // A null item gets no presenter.
        if (o == null) return null;
        String objectClass = o.getClass().getSimpleName();
        Log.i(TAG, "objectClass:" + objectClass);
        Presenter pres = presenters.get(objectClass);
        if (pres == null) {
            // wrapped objects are resolved by the class of the wrapped object
            if(objectClass.equals("DataView"))
                objectClass = ((DataObjectAdapter.DataView)o).object.getClass().getSimpleName();

            // Class names other than Program and Video leave pres null, and that null is stored
            // and returned.
            switch (objectClass) {
                case "Program":
                    pres = new ProgramGridPresenter();
                    break;
                case "Video":
                    pres = new VideoGridPresenter();
                    break;
            }
            presenters.put(objectClass, pres);
        }
        return pres;
    }
}
