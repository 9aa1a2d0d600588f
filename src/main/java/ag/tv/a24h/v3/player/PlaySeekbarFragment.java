/*
 * Drives the seek bar shown over the player for the programme in mGuide, whose tm and etm are in
 * seconds while bar progress is milliseconds from tm. onEvent takes in guide changes, playback
 * time ("progress") and preview times from the rest of the app. While DataMain's seek mode is 0
 * the bar follows playback. Pressing left or right while the bar has focus sets the mode to -2 and
 * moves the bar in dx-second steps, showing the offset from the playing position. Enter then calls
 * playNew to restart playback there; focus loss or Back returns to following playback.
 */
package ag.tv.a24h.v3.player;

import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.frames.TextSeekBar;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Fragmets.BaseFragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PlaySeekbarFragment extends BaseFragment {
    public static final String TAG = PlaySeekbarFragment.class.getSimpleName();


    /**
     * Label placement reads the thumb bounds, so seekPosition must run after the bar has laid out
     * its thumb.
     */
    protected LinearLayout mSeekCard;
    protected TextSeekBar mSeekBar;
    protected TextView mTextView;
    protected ImageView previewImage;
    protected LinearLayout seekCardImage;
    protected Guide mSeekGuide;
    /**
     * Programme the bar spans; methods that read tm or etm assume it has been set by a
     * "guideUpdate" event.
     */
    protected Guide mGuide;
    /**
     * Preview time from a "previewTime" event; when non-zero, playNew plays it instead of the bar
     * position, and it is cleared on focus loss and Back.
     */
    protected long nProgressTime=0;
    /**
     * Step per key press in seconds, reset to 10 after playNew, after each left step and after 10
     * s without keys.
     */
    protected int dx = 10;
    /**
     * Current playback time in milliseconds, taken from "progress" events or set to the searched
     * time at the bar's ends.
     */
    protected long currentTime;
    /**
     * Handler() binds to the looper of the thread that builds the fragment, so updateTimer runs
     * there whenever a message is posted to it.
     */
    Handler monitorHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            updateTimer();
        }
    };



    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);

        switch (action){
            // The event value is the playback time in milliseconds, used to place the bar inside
            // the new guide.
            case "guideUpdate":
                mGuide=DataMain.instanse().getGuide();
                updateGuide(value);
                seekPosition();
                break;
            case "progress":
                currentTime=value;
                updateProgress();
                break;
            // Showing the controls or hiding the guide hands focus to the bar, which makes the
            // focus listener in init show the thumb and label.
            case "guideHideModer2":
            case "guideHideModer":
                mSeekBar.requestFocus();
                break;
            case "showPlayerControlsSeek":
            case "showPlayerControls":
                mSeekBar.requestFocus();
                break;
            case "previewTime":
                nProgressTime =value;
                break;
        }
    }
    protected void updateGuide(long value){
        // Length of the programme in milliseconds, e.g. 7200 s gives a max of 7,200,000, which
        // still fits an int.
        long nMax = (mGuide.etm - mGuide.tm) * 1000L;
        mSeekBar.setMax((int) nMax);
        Log.i(TAG,"Max:" + nMax + " Seek:" + mSeekBar.getKeyProgressIncrement());
        mSeekBar.setKeyProgressIncrement(10000);
        Log.i(TAG,"Max:" + nMax + " Seek:" + mSeekBar.getKeyProgressIncrement());
        // Long division truncates to whole seconds before rescaling, e.g. 65,432 ms past tm
        // becomes progress 65,000.
        int nProgress= Math.round((value - mGuide.tm * 1000L) / 1000);
        mSeekBar.setProgress(nProgress * 1000);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_play_seekbar, container, false);
        mSeekBar = (TextSeekBar) mMainView.findViewById(R.id.seekBar);
        mTextView = (TextView) mMainView.findViewById(R.id.seekText);
        init();

        return mMainView;
    }


    @Override
    protected void init() {
        super.init();
        // The thumb stays invisible until the bar gains focus; the listener below switches its
        // alpha between 250 and 0.
        mSeekBar.getSeekBarThumb().setAlpha(0);
        mSeekBar.setKeyProgressIncrement(1);
        mSeekBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    action("guideHideModer2",0);

                mSeekBar.getSeekBarThumb().setAlpha(hasFocus? 250:0);
                // On focus loss the bar leaves seek mode and updateProgress snaps it back to the
                // playing position.
                if(!hasFocus) {
                    DataMain.instanse().setSeekMode(0);
                    updateProgress();
                }

               mTextView.setVisibility(hasFocus?View.VISIBLE:View.GONE);
                if(!hasFocus){
                    nProgressTime =0;

                }
            }
        });

    }

    protected void playNew() {
        // Pauses first, then asks the channel for playback from the chosen time; seek mode is
        // cleared so incoming progress moves the bar again.
        action("pause",0);
        DataMain.instanse().setSeekMode(0);
        // Integer division rounds down to a 10 s step, in seconds: progress 65,000 gives 6, so tm
        // + 60.
        long nTime =  mGuide.tm + Math.round(mSeekBar.getProgress() / 10000) * 10;
        Log.i(TAG,"Play seek:" +  nTime
                + " guide:" + TimeFunc.dateFormat().format(mGuide.tm * 1000L)
                + " progress:" + mSeekBar.getProgress()
                + " va:" + TimeFunc.dateFormat().format(nTime * 1000));
        Channels cnl = DataMain.instanse().get(mGuide.channels_id);
        if(nProgressTime ==0)
        cnl.playBack(nTime,getActivity());
        else
            cnl.playBack(nProgressTime,getActivity());
    }


    protected void updateProgress() {

        if (mGuide != null) {
           int nProgress= Math.round((currentTime - mGuide.tm * 1000L) / 1000);
            String date = TimeFunc.timeShort2().format( (nProgress - TimeFunc.gmt2()) * 1000);
            // In seek mode the main progress and label are left where the user put them; only the
            // secondary progress keeps tracking playback.
            if(DataMain.instanse().getSeekMode()==0) {
                seekPosition();
                mTextView.setText(date);
                mSeekBar.setProgress(nProgress * 1000);

            }
            mSeekBar.setSecondaryProgress(nProgress * 1000);

        }
    }

    protected void seekPosition(){
        int w = GlobalVar.scaleVal(82);
        int h =  GlobalVar.scaleVal(32);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.MATCH_PARENT);
        Rect thumbRect = mSeekBar.getSeekBarThumb().getBounds();
        // The label is shifted right of the thumb, e.g. centerX 300, width 40 and w 82 give a left
        // margin of 300 + 20 + 41 = 361.
        p.setMargins( thumbRect.centerX() + thumbRect.width()/2 + w/2, 0, 0, 0);
        mTextView.setLayoutParams(p);

    }

    /**
     * Returns false without moving anything when TimeFunc.checkNow accepts the target time in
     * seconds; the right-key path then drops the press.
     */
    protected boolean seekChange(int progress){
        DataMain.instanse().setSeekMode(-2);
        long nTime = mGuide.tm + progress / 1000;

        if(TimeFunc.checkNow(nTime))
            return false;

        String sign = "+";
        long nSeekProgress = (mGuide.tm + progress / 1000) * 1000L;

        Log.i(TAG,"diff:" + Math.round((currentTime- nSeekProgress)/1000));
        long tmSec;
        long tmMin;
        // Offset from playback, e.g. playing at tm + 100 s and progress 30,000 gives 70,000 ms
        // back, so sign "-", tmSec 10 and tmMin 1.
        if (nSeekProgress > currentTime) {
        tmSec = ((nSeekProgress-currentTime ) / 1000) % 60;
            tmMin = (nSeekProgress-currentTime ) / 1000 / 60;
        } else {
            sign = "-";
            tmSec = ((currentTime - nSeekProgress) / 1000) % 60;
             tmMin =  (currentTime - nSeekProgress-tmSec ) / 1000 / 60;

        }
        String sSec = String.valueOf(tmSec);
        if (sSec.length() < 2)
            sSec = "0" + sSec;

        // Seek mode was set to -2 above, so this shows text like "-1'10\"" and reports the target
        // time in seconds.
        if (DataMain.instanse().getSeekMode() != 0) {
            String text = sign + tmMin + "'" + sSec + "\"";
            mTextView.setText(text);

            Log.i(TAG, "SeekPos:" + text
                    + " mGuide:" + mGuide.name
                           );
            // Uses the new progress value passed by the caller.
            long imageTime = (progress / 1000) + mGuide.tm;
            Log.i(TAG, "ImageSeekPos:" + imageTime
                    + " mGuide:" + mGuide.name + " time" + TimeFunc.dateFormat().format(1000*imageTime)
                    );
            action("seekChanged", imageTime);
        }

        seekPosition();
        return true;
    }

    /**
     * After more than 10 s since the last key press, records the bar position as an absolute time
     * in milliseconds and resets the step.
     */
    protected  void updateTimer(){
        long tm=System.currentTimeMillis();
        if(tm-lastTime>10000 && mGuide!=null) {
            lastStop=mGuide.tm*1000L+mSeekBar.getProgress();
            dx=10;
        }
    }


    protected long lastTime=0;
    protected long lastStop=0;


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events count; each one refreshes lastTime, and keys are handled only while
        // the bar is focused.
        if(event.getAction()==KeyEvent.ACTION_DOWN) {
            lastTime=System.currentTimeMillis();
            if(mSeekBar.isFocused()) {

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_ESCAPE:
                        // Back leaves seek mode when seeking and consumes the key; otherwise it
                        // returns false so normal Back handling runs.
                        if(DataMain.instanse().getSeekMode()!=0){
                            DataMain.instanse().setSeekMode(0);
                            nProgressTime =0;
                            return true;
                        }
                        break;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (mSeekBar.getProgress() > 0) {
                            int prog =mSeekBar.getProgress();
                            // While following playback the start point snaps down to 10 s, e.g.
                            // 65,432 becomes 60,000, so a left step lands on 50,000.
                            if(DataMain.instanse().getSeekMode()==0)
                                prog =Math.round(prog/10000)*10000;

                            int nProg = prog - dx * 1000;
                            seekChange(nProg);
                            if(lastStop==0)
                                lastStop=currentTime;
                            long stopDiff=(lastStop-(mGuide.tm*1000L+mSeekBar.getProgress()))/1000;
                            dx = 10;
                            Log.i(TAG,"dx:" + dx + " progress:" + nProg);
                            mSeekBar.setProgress(nProg);
                        } else {
                            Log.i(TAG, "SEEK LEFT");
                            // At the start of the bar the guide search goes dx seconds before tm,
                            // in milliseconds, to reach the previous programme.
                            if (mSeekGuide == null)
                                mSeekGuide = mGuide;
                            long time = (mGuide.tm - dx) * 1000L;

                            Log.i(TAG, "LeFT: " + time + " date:" + TimeFunc.dateFormat().format(time));
                            action("search_guide", time);
                            currentTime = time;
                            seekPosition();

                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (mSeekBar.getProgress() < mSeekBar.getMax()) {
                            int prog =mSeekBar.getProgress();

                            if(DataMain.instanse().getSeekMode()==0)
                                prog =Math.round(prog/10000)*10000;

                            int nProg = prog + dx * 1000;
                            // Steps that would land within dx × 5 s of the end (50 s by default)
                            // jump to the end, e.g. max 3,600,000 and target 3,560,000 give
                            // 3,600,000.
                            if(nProg>=mSeekBar.getMax()-dx*5000) {
                                nProg = mSeekBar.getMax();
                            }
                            if(!seekChange(nProg))
                                return true;

                            mSeekBar.setProgress(nProg);


                        } else {
                            if (mSeekGuide == null)
                                mSeekGuide = mGuide;
                            // At the end of the bar the search goes dx seconds past etm to reach
                            // the next programme.
                            long time = (mGuide.etm + dx) * 1000L;

                            Log.i(TAG, "Right: " + time + " date:" + TimeFunc.dateFormat().format(time));
                            action("search_guide", time);
                            currentTime = time;
                            seekPosition();

                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_UP:
                        actionOld("showCatalog", 2);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // Enter toggles play and pause while following playback, and in seek mode
                        // starts playback at the chosen point.
                        if(DataMain.instanse().getSeekMode()==0)
                            action("togglePlay",0);
                        else {
                            dx = 10;
                            playNew();
                        }
                        return true;
                    default:
                        break;
                }
            }
        }
        return false;
    }
}
