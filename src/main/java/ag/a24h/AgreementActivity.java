/*
 * Shows an agreement text fetched over HTTP and scrolls it on its own. The activity closes with
 * result code 2 when the user presses OK or when the download fails. The URL comes from the "url"
 * extra, or from Users.network.agreement when that extra is absent. Scrolling is a chain of
 * Handler ticks, each calling scrollText(), which moves the text one pixel per tick in the
 * direction held in dx. The D-pad keys change dx and restart the chain, and onDestroy removes any
 * pending tick so none runs after the activity is gone.
 */
package ag.a24h;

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
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class AgreementActivity extends EventsActivity {
    protected TextView mTextAgreement;

    /**
     * Vertical scroll offset in pixels, passed straight to scrollTo; it starts at the top and
     * scrollText keeps it from going below 0.
     */
    protected int LineNumber = 0;
    /**
     * Scroll direction: 1 moves down, -1 moves up and 0 ends the tick chain. It starts at 1, so
     * the first delayed tick scrolls down.
     */
    protected int dx = 1;

    private final Handler mScrollHandler = new Handler();
    private final Runnable mScrollTick = new Runnable() {
        @Override
        public void run() {
            scrollText();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        Metrics.page("agreement", String.valueOf(init_count++));

        String url = getIntent().getStringExtra("url");
        Log.i(TAG, "url:" + url);
        if( url == null){
            url = Users.network.agreement;
        }

        mTextAgreement = (TextView) findViewById(R.id.agreements);

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            final TextView textTitle = (TextView) findViewById(R.id.title);
            textTitle.setText(title);
        }

        new HTTPTransport().get(url, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                mTextAgreement.setText(Html.fromHtml("<pre>" + data + "</pre>"));
            }

            @Override
            public void onError(int code, ag.a24h.api.Message err) {
                // A failed download is treated like pressing OK, so the caller gets result code 2
                // without the text ever being shown.
                next();
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalVar.GlobalVars().app().exitConfirm();
            }
        });

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        // The first tick runs after five seconds; later ticks are posted 50 ms apart by scrollText
        // itself.
        mScrollHandler.postDelayed(mScrollTick, 5000);
    }

    @Override
    public void onDestroy() {
        mScrollHandler.removeCallbacks(mScrollTick);
        super.onDestroy();
    }

    protected void next() {
        Metrics.event("next", 0);

        // PacketActivity.onActivityResult reads code 2 as acceptance and goes on to subscribe.
        setResult(2, new Intent());
        finish();
    }


    protected void scrollText() {
        if (dx > 0) {
            // The downward limit grows with the text's line count. For example, if scaleVal(24)
            // gives 30 and the text has 100 lines, scrolling stops at 30 × 140 = 4200 pixels.
            if (LineNumber < GlobalVar.scaleVal(24) * (40 + mTextAgreement.getLineCount())) {
                LineNumber++;
                mTextAgreement.scrollTo(0, LineNumber);
            } else {
                // At the limit the chain stops and the text stays at the bottom until an up key
                // sets dx to -1.
                dx = 0;
            }
        }

        if (dx < 0) {
            LineNumber--;
            // Clamped so an up key pressed at the top leaves the offset at 0, and the chain then
            // stops.
            if (LineNumber < 0)
                LineNumber = 0;
            mTextAgreement.scrollTo(0, LineNumber);

            if (LineNumber == 0)
                dx = 0;
        }

        // Each call that leaves dx non-zero posts the next tick. Any pending tick is dropped
        // first, so only one chain of ticks runs at a time.
        mScrollHandler.removeCallbacks(mScrollTick);
        if (dx != 0) {
            mScrollHandler.postDelayed(mScrollTick, 50);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()){
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // A down key pressed while the text scrolls up only stops it. Otherwise it
                    // sets a downward direction and runs one step at once, which also restarts the
                    // 50 ms chain, so each press during downward scrolling adds an extra pixel.
                    if (dx < 0) {
                        dx = 0;
                    } else {
                        dx = 1;
                    }
                    scrollText();
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    // Mirror of the down key: pressing up while the text scrolls down stops it,
                    // and otherwise the text scrolls up.
                    if (dx > 0) {
                        dx = 0;
                    } else {
                        dx = -1;
                    }
                    scrollText();
                    handled = true;
                    break;

            }

            // The back check runs for every key-down event, including events the D-pad cases have
            // already handled.
            if (GlobalVar.GlobalVars().isBack(event)) {
                GlobalVar.GlobalVars().app().exitConfirm();
                handled = true;
            }
        }

        // Only key-down events of these keys are consumed; key-up events and all other keys reach
        // the default dispatch.
        return handled || super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus starts on the back button each time the activity resumes.
        findViewById(R.id.btnBack).requestFocus();
    }
}
