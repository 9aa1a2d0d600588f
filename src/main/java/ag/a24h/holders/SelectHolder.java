package ag.a24h.holders;

import ag.common.views.ApiViewAdapter;

import android.view.ViewGroup;

/**
 * One choice in the list dialogs: the holder of ag.a24h.v4.holders under the package name the
 * newer dialogs use.
 */
public class SelectHolder extends ag.a24h.v4.holders.SelectHolder {

    public SelectHolder(ViewGroup parent, final ApiViewAdapter adapter) {
        super(parent, adapter);
    }
}
