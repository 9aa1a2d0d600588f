/*
 * Shows a loading spinner whose visibility follows the "pbLoading" event: a zero value hides it
 * and any other value shows it. The nested fragment only inflates the more-content layout and
 * reacts to no events.
 */
package ag.tv.a24h.v3.player;

import ag.tv.a24h.R;
import ag.tv.a24h.v3.Fragmets.BaseFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class LoaderFragment extends BaseFragment {
    /**
     * Set in onCreateView, and onEvent dereferences it with no null check, so the view must be
     * inflated before the first "pbLoading" event arrives.
     */
    protected ProgressBar pbLoading;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        this.mMainView = inflater.inflate(R.layout.fragment_loader, container, false);
        pbLoading = (ProgressBar) mMainView.findViewById(R.id.pbMainLoading);
        return mMainView;    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "pbLoading":
                pbLoading.setVisibility(value == 0 ? View.GONE : View.VISIBLE);
                break;
        }
    }

    public static class MoreFragment extends BaseFragment {

        @Override
        public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
            this.mMainView = inflater.inflate(R.layout.fragment_more, container, false);
            return mMainView;    }

    }
}
