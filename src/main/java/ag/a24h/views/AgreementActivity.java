/*
 * Shows an agreement text fetched over HTTP and slowly scrolls it, then reports acceptance back to
 * the caller. onCreate picks the URL from the "url" extra, falling back to
 * Users.network.agreement, and loads the body into the text view; a load error is treated like
 * pressing OK. After five seconds scrollText starts a self-reposting loop on mScrollHandler that
 * moves the text one pixel per tick in the direction held in dx. D-pad keys change dx and restart
 * the loop, and onDestroy clears the handler so no tick runs after the activity is gone.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class AgreementActivity extends EventsActivity {
    /**
     * Current vertical scroll offset in pixels, not a line index.
     */
    private int LineNumber = 0;
    /**
     * Scroll direction: 1 moves down, -1 moves up, 0 stops the loop.
     */
    private int dx = 1;
    private TextView mTextAgreement;
    private final Handler mScrollHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        Metrics.page("agreement", init_count++ + "");

        String url = getIntent().getStringExtra("url");
        Log.i(TAG, "url:" + url);
        if (url == null)
            url = Users.network.agreement;

        mTextAgreement = findViewById(R.id.agreements);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            TextView T = findViewById(R.id.title);
            T.setText(title);
        }
        new HTTPTransport().get(url, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                mTextAgreement.setText(data);
            }

            @Override
            public void onError(int code, Message message) {
                // A failed download skips the agreement and returns the same result as accepting
                // it.
                next();
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> GlobalVar.GlobalVars().app().exitConfirm());
        findViewById(R.id.btnOk).setOnClickListener(v -> next());
        // The initial delay lets the user start reading before the text moves.
        mScrollHandler.postDelayed(this::scrollText, 5000);
    }

    /**
     * Result code 2 with an empty intent is what the caller receives as acceptance.
     */
    private void next() {
        Metrics.event("next", 0);
        setResult(2, new Intent());
        finish();
    }

    /**
     * One tick of the loop: moves one pixel in the current direction, and reposts itself every 50
     * ms only while dx is non-zero.
     */
    private void scrollText() {
        if (dx > 0) {
            // The lower limit is (lines + 40) times the scaled 24; with 100 lines and a scaled
            // value of 24, scrolling stops at 140 × 24 = 3360.
            if (LineNumber < (mTextAgreement.getLineCount() + 40) * GlobalVar.scaleVal(24)) {
                LineNumber++;
                mTextAgreement.scrollTo(0, LineNumber);
            } else {
                dx = 0;
            }
        }
        if (dx < 0) {
            LineNumber--;
            // Clamped at 0 so the text never scrolls above its top; reaching 0 ends the upward
            // run.
            if (LineNumber < 0) {
                LineNumber = 0;
            }
            mTextAgreement.scrollTo(0, LineNumber);
            if (LineNumber == 0) {
                dx = 0;
            }
        }
        if (dx != 0) {
            mScrollHandler.postDelayed(this::scrollText, 50);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean processed = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Up while moving down stops; otherwise scrolling starts upward.
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (dx > 0) {
                        dx = 0;
                    } else {
                        dx = -1;
                    }
                    // Pending ticks are dropped before calling scrollText directly, so only one
                    // chain of reposted ticks is ever active; without this each key press would
                    // add another chain and speed up scrolling.
                    mScrollHandler.removeCallbacksAndMessages(null);
                    scrollText();
                    processed = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (dx < 0) {
                        dx = 0;
                    } else {
                        dx = 1;
                    }
                    mScrollHandler.removeCallbacksAndMessages(null);
                    scrollText();
                    processed = true;
                    break;
            }
            // Back asks for app exit confirmation instead of simply closing the screen.
            if (GlobalVar.isBack(event)) {
                GlobalVar.GlobalVars().app().exitConfirm();
                processed = true;
            }
        }
        return processed || super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        View btn = findViewById(R.id.btnBack);
        btn.requestFocus();
    }

    @Override
    public void onDestroy() {
        mScrollHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
