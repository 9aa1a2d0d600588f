/*
 * Presents a promotion passed as a Destination in the "promo" extra, either as a full-screen image
 * or as a titled text. The activity closes at once when the extra is missing; "image" loads d.src
 * through Glide into a button that closes the screen on click, and "text" shows the trimmed
 * description and the title. Any other type leaves both views hidden. The text does not scroll on
 * its own, since dx starts at 0: d-pad keys set the direction and scrollText moves it one pixel
 * per 50 ms while updating the fade views.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.EventsActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class PromoActivity extends EventsActivity {
    private static final String TAG = PromoActivity.class.getSimpleName();
    /**
     * Fade overlays shown at the top and bottom edges while more text lies in that direction.
     */
    private RelativeLayout fideUp, fideDown;
    private int LineNumber = 0;
    /**
     * Direction: 1 down, -1 up, 0 stopped; starting at 0 means nothing scrolls until a key is
     * pressed.
     */
    private int dx = 0;
    private TextView mTextAgreement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);
        Metrics.page("promo", init_count++ + "");

        ImageButton btnImage = findViewById(R.id.imageMain);

        mTextAgreement = findViewById(R.id.description);
        fideUp = findViewById(R.id.fideUp);
        fideDown = findViewById(R.id.fideDown);

        Destination d = (Destination) getIntent().getSerializableExtra("promo");
        if (d == null) {
            finish();
            return;
        }
        Log.i(TAG, "promotion.type: "+d.type);
        switch (d.type) {
            case "image":
                btnImage.setVisibility(View.VISIBLE);
                btnImage.setOnClickListener(view -> finish());
                Glide.with(btnImage.getContext())
                        .asBitmap()
                        .load(d.src)
                        .into(btnImage);
                break;
            case "text":
                findViewById(R.id.textMain).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.description)).setText(d.description.trim());
                ((TextView) findViewById(R.id.title)).setText(d.title);
                break;
        }
    }

    @Override
    public void call(String action, long lData, JObject oData) {
        super.call(action, lData, oData);
    }

    /**
     * Each tick posts the next one on a fresh Handler, so chains are not tracked; dispatchKeyEvent
     * avoids starting a second chain while one is running.
     */
    private void scrollText() {
        if (dx > 0) {
            // The content height is taken as lines × 24 px; 10 lines give a limit of 240.
            if (LineNumber < mTextAgreement.getLineCount() * 24) {
                LineNumber++;
                mTextAgreement.scrollTo(0, LineNumber);
            } else {
                dx = 0;
            }
        }
        if (dx < 0) {
            LineNumber--;
            if (LineNumber < 0) {
                LineNumber = 0;
            }
            mTextAgreement.scrollTo(0, LineNumber);
            if (LineNumber == 0) {
                dx = 0;
            }
        }
        if (dx != 0) {
            new Handler().postDelayed(this::scrollText, 50);
        }
        // Top fade hides within the scaled 50 of the start; bottom fade hides when fewer than the
        // scaled 50 pixels remain, e.g. with 10 lines at offset 200 the remainder is 40.
        fideUp.setVisibility(LineNumber < GlobalVar.scaleVal(50) ? View.GONE : View.VISIBLE);
        fideDown.setVisibility((mTextAgreement.getLineCount() * 24 - LineNumber) < GlobalVar.scaleVal(50) ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean processed = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Up while moving down stops the text; up while already moving up is consumed
                // without calling scrollText, since that would start another tick chain; otherwise
                // upward scrolling starts.
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (dx > 0) {
                        dx = 0;
                    } else if (dx < 0) {
                        processed = true;
                        break;
                    } else {
                        dx = -1;
                    }
                    scrollText();
                    processed = true;
                    break;
                // Mirrors the up key: down while moving up stops, down while already moving down
                // is consumed, and otherwise downward scrolling starts.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (dx < 0) {
                        dx = 0;
                    } else if (dx > 0) {
                        processed = true;
                        break;
                    } else {
                        dx = 1;
                    }
                    scrollText();
                    processed = true;
                    break;
            }
        }
        return processed || super.dispatchKeyEvent(event);
    }

}
