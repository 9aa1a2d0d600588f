package ag.a24h.common;

import ag.a24h.R;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The main loading spinner. It is shown as its container shows it, and the "show_main_loader" and
 * "hide_main_loader" events on the event bus show and hide it while a long request runs.
 */
public class MainLoaderFragment extends Base24hFragment {
    private static final String TAG = MainLoaderFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_main_loader, container, false);
        init();
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long code, Intent data) {
        super.onEvent(event, code, data);
        if (mMainView == null)
            return;
        switch (event) {
            case "show_main_loader":
                Log.i(TAG, "show");
                mMainView.setVisibility(View.VISIBLE);
                mMainView.bringToFront();
                break;
            case "hide_main_loader":
                Log.i(TAG, "hide");
                mMainView.setVisibility(View.GONE);
                break;
        }
    }
}
