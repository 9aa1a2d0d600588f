package ag.common.data;

import androidx.leanback.widget.PresenterSelector;

/**
 * The leanback ArrayObjectAdapter (rows of a browse fragment), under the package the home screen
 * imports.
 */
public class ArrayObjectAdapter extends androidx.leanback.widget.ArrayObjectAdapter {
    public ArrayObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
    }
}
