/*
 * Seek bar for video playback with a floating time label, letting the user scrub by D-pad, touch
 * or click and then jump there with "seek" followed by "resume" actions. Playback "progress"
 * events always update the secondary progress, but they move the thumb only while the shared
 * DataMain seek mode is 0. Scrubbing sets the mode to -2, which freezes the thumb at the user's
 * choice. Confirming calls playNew, which sets bSeek, and the next PLAYING state clears the flag
 * and returns the mode to 0. Losing focus, or pressing Back while scrubbing, also resets the mode
 * to 0.
 */
package ag.tv.a24h.amedia.frames;

import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.tv.a24h.R;
import ag.tv.a24h.constant.PlayState;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.tools.DataMain;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

public class VodSeekBarFragment extends VodFragment implements Common {
    public static final String TAG = VodSeekBarFragment.class.getSimpleName();

    protected TextSeekBar mSeekBar;
    protected TextView mTextView;

    /**
     * Last position drawn by seekPosition, so repeated calls with an unchanged nPosition do no
     * work.
     */
    long nLastSeekPosition;

    /**
     * Position in milliseconds, taken either from playback progress or from the user's scrubbing.
     */
    protected long nPosition;
    ColorStateList sl = new ColorStateList(
            new int[][]{
                    new int[]{android.R.attr.state_focused}
            },
            new int[]{
                    R.color.matrixColor
            }
    );
    protected long duration;
    /**
     * True between sending a seek and the player reporting PLAYING again.
     */
    protected boolean bSeek = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_vod_seek_bar, container, false);
        mSeekBar = (TextSeekBar) mMainView.findViewById(R.id.seekBar);
        mTextView = (TextView) mMainView.findViewById(R.id.seekText);

        // init must run before requestFocus, so the focus listener is already in place to show the
        // thumb and label.
        init();
        mSeekBar.requestFocus();

        return mMainView;
    }

    @Override
    protected void init() {
        super.init();
        // The thumb stays invisible until the bar gains focus.
        mSeekBar.getSeekBarThumb().setAlpha(0);
        // One unit per key press until a "duration" event sets a 10 second step.
        mSeekBar.setKeyProgressIncrement(1);

        mSeekBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mSeekBar.getSeekBarThumb().setAlpha(hasFocus ? 250 : 0);
                if(hasFocus) {
                    action("selectSeek", 0);
                } else {
                    // Leaving the bar cancels scrubbing, and updateProgress then snaps the thumb
                    // back to nPosition.
                    DataMain.instanse().setSeekMode(0);
                    updateProgress();
                }
                mTextView.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                if(!hasFocus)
                    DataMain.instanse().setSeekMode(0);
            }
        });

        // At either end of the bar the D-pad key is consumed by returning true, so focus cannot
        // leave the bar sideways.
        mSeekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean res = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if(mSeekBar.getMax() == mSeekBar.getProgress()) {
                            Log.i(TAG, "SEEK RIGHT");
                            seekPosition();
                            res = true;
                        }
                        break;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if(mSeekBar.getProgress() == 0) {
                            seekPosition();
                            res = true;
                        }
                        break;
                }
                return res;
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    seekChange(progress);
                } else {
                    // seekPosition assigns nLastSeekPosition before calling setProgress, so the
                    // callback this triggers returns at once instead of recursing.
                    seekPosition();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                DataMain.instanse().setSeekMode(-2);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                DataMain.instanse().setSeekMode(0);
                Log.i(TAG,"onStopTrackingTouch:");
                playNew();
            }
        });
        mSeekBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(DataMain.instanse().getSeekMode() != 0) {
                    playNew();
                }
            }
        });
    }

    protected void playNew() {
        // The integer division runs before Math.round, so the position is truncated to a whole 100
        // ms, e.g. 123456 becomes 123400.
        long nPosition = Math.round(mSeekBar.getProgress()/100) * 100;

        Log.i(TAG,"SeekImage:Play:"+nPosition);

        action("seek", nPosition);
        action("resume", 0);

        bSeek = true;
    }

    /**
     * Mode -2 stops playback progress from moving the thumb while the user picks a position.
     */
    protected boolean seekChange(int progress) {
        DataMain.instanse().setSeekMode(-2);
        nPosition = progress;
        seekPosition();
        return true;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "duration":
                Log.i(TAG, "duration:" + value);
                duration = value;
                mSeekBar.setMax((int) this.duration);
                // 10000 ms, so each D-pad press moves the thumb by ten seconds.
                mSeekBar.setKeyProgressIncrement(10000);
                break;

            case "showPlayerControls":
                mSeekBar.requestFocus();
                break;

            case "progress":
                nPosition = (int)value;
                updateProgress();
                break;

            case "playState":
                if(bSeek) {
                    PlayState playState = PlayState.fromString(value);
                    if (playState == PlayState.PLAYING) {
                        bSeek = false;
                        DataMain.instanse().setSeekMode(0);
                    }
                }
                break;
       }
    }

    protected void updateProgress() {
        if(DataMain.instanse().getSeekMode() == 0) {
            seekPosition();
        }
        // The secondary progress follows playback even while the thumb is held at a scrubbed
        // position.
        mSeekBar.setSecondaryProgress((int) nPosition);
    }

    protected void seekPosition() {
        if(nLastSeekPosition != nPosition) {
            nLastSeekPosition = nPosition;

            String str = TimeFunc.timeShort3().format(new Date(nPosition - TimeZone.getDefault().getRawOffset()));
            mSeekBar.setProgress((int) nPosition);
            // A non-zero mode means the user is choosing a position, so listeners are told about
            // each move.
            if(DataMain.instanse().getSeekMode() != 0)
                action("seekChanged", nPosition);

            int w = GlobalVar.scaleVal(100);
            int h = GlobalVar.scaleVal(116);
            int ph = GlobalVar.scaleVal(32);

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.MATCH_PARENT);
            Rect Bound = mSeekBar.getSeekBarThumb().getBounds();
            Log.i(TAG, "positionX:" + Bound.centerX() + " width:" + Bound.width());
            // The label's left margin is the thumb's centre x plus half the scaled label width.
            int margin = Bound.centerX() + w / 2;
            Log.i(TAG, "margin:" + margin + " pos center" + Bound.centerX());
            p.setMargins(margin, 0, 0, 0);
            mTextView.setLayoutParams(p);
            mTextView.setText(str);
        }
    }
    /**
     * Draws text onto a copy of a drawable resource and returns it as a new drawable.
     */
    public BitmapDrawable writeOnDrawable(int drawableId, String text){

        // The copy makes the bitmap mutable, which the Canvas below needs in order to draw on it.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(20);

        Canvas canvas = new Canvas(bm);
        // The text starts at the left edge, with its baseline at half the bitmap's height.
        canvas.drawText(text, 0, bm.getHeight()/2, paint);

        return new BitmapDrawable(bm);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if(mSeekBar.isFocused()) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // With no scrub in progress, the key toggles play and pause; otherwise it
                        // confirms the scrubbed position.
                        if(DataMain.instanse().getSeekMode() == 0) {
                            action("togglePlay", 0);
                            handled = true;
                        } else {
                            playNew();
                            handled = true;
                        }
                        break;

                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_ESCAPE:
                        // Back is consumed only to cancel a scrub; otherwise it returns false and
                        // passes on.
                        if(DataMain.instanse().getSeekMode() != 0) {
                            DataMain.instanse().setSeekMode(0);
                            handled = true;
                        }
                        break;
                }
            }
        }
        return handled;
    }
    @Override
    public boolean focus() {
        return mSeekBar.requestFocus();
    }

}
