package ag.a24h.home;

import ag.a24h.home.presenter.SearchResultPresenter;
import ag.a24h.home.presenter.VideoPresenter;
import ag.common.data.DataObjectAdapter;

import android.util.Log;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.HashMap;

/**
 * Picks the card presenter of the home rows and the search grid by the class of the item; items
 * of a DataObjectAdapter come wrapped in DataView and are resolved by the wrapped object.
 */
public class CardPresenterSelector extends PresenterSelector {
    private static final String TAG = "CardPresenterSelector";

    /**
     * One presenter per class name, shared by every row of the selector.
     */
    private final HashMap<String, Presenter> presenters = new HashMap<>();

    @Override
    public Presenter getPresenter(Object o) {
        if (o == null) {
            Log.i(TAG, "getPresenter:null");
            return null;
        }
        String objectClass = o.getClass().getSimpleName();
        if (o instanceof DataObjectAdapter.DataView)
            objectClass = ((DataObjectAdapter.DataView) o).object.getClass().getSimpleName();

        Presenter presenter = presenters.get(objectClass);
        if (presenter == null) {
            switch (objectClass) {
                case "Video":
                    presenter = new VideoPresenter();
                    break;
                case "SearchResult":
                    presenter = new SearchResultPresenter();
                    break;
                default:
                    Log.i(TAG, "no presenter:" + objectClass);
                    return null;
            }
            presenters.put(objectClass, presenter);
        }
        return presenter;
    }

    @Override
    public Presenter[] getPresenters() {
        return presenters.values().toArray(new Presenter[0]);
    }
}
