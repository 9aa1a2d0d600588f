/*
 * Downloads a plain-text document and shows it in a scrolling TextView that starts scrolling by
 * itself. The URL comes from the "url" argument, else from a subclass, else from the network
 * agreement, and the trimmed response fills the text. Five seconds after creation, scrollText
 * starts a chain of 50 ms ticks that each move the view one pixel. The shared dx field sets the
 * direction, and D-pad up and down change it. onDestroyView drops pending ticks, and the OK button
 * finishes the activity.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class SettingsTextViewFragment extends Base24hFragment {
    private static final String TAG = SettingsTextViewFragment.class.getSimpleName();
    private TextView mTextAgreement;
    private ScrollView scrollContainer;
    /**
     * This is the current vertical scroll offset in pixels passed to scrollTo, not a line index.
     */
    private int LineNumber = 0;
    private final Handler mScrollHandler = new Handler();

    /**
     * Package-private, so a subclass in this package sets it before calling super.onCreateView.
     */
    String url = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstance) {
        mMainView = inflater.inflate(R.layout.fragment_settings_text_view, container, false);

        init();

        scrollContainer = (ScrollView) mMainView.findViewById(R.id.scrollContainer);

        // URL priority: the "url" argument when there are arguments, else the URL a subclass set;
        // the network agreement when that is null.
        if (getArguments() != null)
            url = getArguments().getString("url");
        if (url == null)
            url = Users.network.agreement;

        Log.i(TAG, "url:" + url);

        mTextAgreement = (TextView) mMainView.findViewById(R.id.agreements);
        // On error, the text changes only when the whole message.error.message chain is non-null;
        // otherwise it keeps its layout value.
        new HTTPTransport().get(url, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String response) {
                String text = response.trim();
                mTextAgreement.setText(text);
            }

            @Override
            public void onError(int code, Message message) {
                if (message != null && message.error != null && message.error.message != null)
                    mTextAgreement.setText(message.error.message);
            }
        });

        SettingsTextViewFragment fragment=this;
        // The first tick waits 5 seconds, giving the reader time before auto-scroll begins.
        mScrollHandler.postDelayed(() -> {
            fragment.scrollText();
        }, 5000);


        mMainView.findViewById(R.id.settings_ok).setOnClickListener(v -> {
            Metrics.event("click_exit;",0);
            if (getActivity()!=null) getActivity().finish();
        });

        mMainView.findViewById(R.id.settings_ok).requestFocus();

        return mMainView;
    }

    /**
     * Direction of the tick chain: 1 scrolls down, -1 scrolls up and 0 stops. It starts at 1, so
     * the text scrolls down on its own.
     */
    private int dx = 1;
    private void scrollText() {
        if (dx > 0) {
            // The limit is scaleVal(24) pixels per text line. If scaleVal(24) returns 24, a
            // 100-line text stops at offset 2400.
            if (LineNumber < GlobalVar.scaleVal(24) * mTextAgreement.getLineCount()) {
                LineNumber++;
                scrollContainer.scrollTo(0, LineNumber);
            } else {
                dx = 0;
            }
        }
        // Moving up is clamped at 0, and reaching 0 stops the chain.
        if (dx < 0) {
            LineNumber--;
            if (LineNumber < 0) LineNumber = 0;
            scrollContainer.scrollTo(0, LineNumber);
            if (LineNumber == 0) dx = 0;
        }

        // A new tick is posted only while moving, so setting dx to 0 ends the chain at its next
        // run. A pending tick is dropped first, so only one chain runs.
        mScrollHandler.removeCallbacksAndMessages(null);
        if (dx != 0) {
            SettingsTextViewFragment fragment = this;
            mScrollHandler.postDelayed(() -> {
                fragment.scrollText();
            }, 50);
        }
    }


    @Override
    public void onDestroyView() {
        // Without this, a pending tick could run scrollText against views that are already gone.
        mScrollHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean keyHandled = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Up while moving down stops. Otherwise it scrolls up, and down mirrors this.
                // Every press also calls scrollText directly, which replaces the pending tick.
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (dx > 0){
                        dx = 0;

                    } else {
                        dx = -1;
                    }
                    scrollText();
                    keyHandled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (dx < 0) {
                        dx = 0;
                    } else {
                        dx = 1;
                    }
                    scrollText();
                    keyHandled = true;
                    break;
            }
        }
        // Only keys not handled above reach the parent's dispatchKeyEvent.
        keyHandled = keyHandled || super.dispatchKeyEvent(event);
        return keyHandled;
    }
}
