/*
 * Displays a title and text passed in the intent and lets the user scroll it with the d-pad, with
 * shadows hinting at more content above or below. onCreate fills the views and schedules
 * mScrollRunnable after five seconds; scrollText then moves the text one pixel per 50 ms in the
 * direction held in dx. Each scrollText call first removes any pending mScrollRunnable, so direct
 * calls from key handling and reposted ticks share a single chain. The shadows are recomputed on
 * every tick.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.common.EventsActivity;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class InfoActivity extends EventsActivity {
    private static final String TAG = InfoActivity.class.getSimpleName();
    private int LineNumber = 0;
    /**
     * Direction: 1 down, -1 up, 0 stopped; starting at 1 makes the delayed first tick scroll
     * downward.
     */
    private int dx = 1;
    private TextView mTextAgreement;
    private final Handler mHandler = new Handler();
    private final Runnable mScrollRunnable = this::scrollText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // The page name combines "info" with the "type" extra, and the "id" extra defaults to 0.
        Metrics.page("info" + getIntent().getStringExtra("type"), getIntent().getLongExtra("id", 0));

        mTextAgreement = findViewById(R.id.agreements);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            TextView T = findViewById(R.id.title);
            T.setText(title);
        }
        String text = getIntent().getStringExtra("text");
        if (text != null)
            mTextAgreement.setText(text);
        findViewById(R.id.btnBack).setOnClickListener(v -> next());
        mHandler.postDelayed(mScrollRunnable, 5000);
    }

    private void next() {
        Metrics.event("ok", 0);
        finish();
    }

    private void scrollText() {
        // Ticks may still be queued after finish, so a destroyed activity ignores them.
        if (isDestroyed())
            return;
        if (dx > 0) {
            // Stops when the visible bottom plus a 30 px margin reaches the content height; with a
            // 600 px view and 50 lines of 30 px (1500), scrolling stops at offset 870.
            if (LineNumber + mTextAgreement.getHeight() + 30 < mTextAgreement.getLineCount()* mTextAgreement.getLineHeight()) {
                LineNumber++;
                mTextAgreement.scrollTo(0, LineNumber);
            } else {
                dx = 0;
            }
        }
        if (dx < 0) {
            LineNumber--;
            // Upward scrolling stops once the offset reaches 1 rather than 0.
            if (LineNumber < 1) {
                LineNumber = 1;
            }
            if (LineNumber == 1) {
                dx = 0;
            }else
                mTextAgreement.scrollTo(0, LineNumber);
        }
        // Removing the runnable before reposting keeps exactly one pending tick even when a key
        // press calls this method directly.
        mHandler.removeCallbacks(mScrollRunnable);
        if (dx != 0) {
            mHandler.postDelayed(mScrollRunnable, 50);
        }
        // The top shadow appears once the offset passes the scaled 3, and the bottom one
        // disappears when the view end plus the scaled 80 goes past the content height.
        findViewById(R.id.shadow_up).setVisibility(LineNumber < GlobalVar.scaleVal(3) ? View.GONE : View.VISIBLE);
        Log.i(TAG, "pos:"+(LineNumber +GlobalVar.scaleVal(3))+" len:"+mTextAgreement.getLineCount()* mTextAgreement.getLineHeight());
        findViewById(R.id.shadow_down).setVisibility(LineNumber + mTextAgreement.getHeight() + GlobalVar.scaleVal(80) > mTextAgreement.getLineCount()* mTextAgreement.getLineHeight() ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean processed = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Up while moving down stops; otherwise scrolling starts upward. Down mirrors
                // this.
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (dx > 0) {
                        dx = 0;
                    } else {
                        dx = -1;
                    }
                    scrollText();
                    processed = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (dx < 0) {
                        dx = 0;
                    } else {
                        dx = 1;
                    }
                    scrollText();
                    processed = true;
                    break;
            }
            Log.i(TAG, "key:"+event.getKeyCode()+" key:"+dx);
        }
        return processed || super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        View btn = findViewById(R.id.btnBack);
        btn.requestFocus();
    }
}
