/*
 * Draws the playback position within the current guide's time span and turns rewind, forward, prev
 * and next events into seeks or guide changes. Guide times tm and etm are in seconds, while
 * positions and the bar use milliseconds, with the bar counting from the guide start. A seek asks
 * the channel to play back from the new time. It then holds the bar at that position for five
 * seconds through seekValue, so progress reports from before the seek do not pull it back.
 */
package ag.tv.a24h.v3.player;

import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.tools.TimeFunc;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ProgressDrawable;
import ag.tv.a24h.frame.ProgressFragment;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Fragmets.BaseFragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PlayProgressFragment extends BaseFragment {
    public static final String TAG = ProgressFragment.class.getSimpleName();
    protected TextView txtPrev;
    protected TextView txtNext;
    protected ProgressBar mSeekBar;
    protected Channels mChannel;
    protected Guide mGuide;
    /**
     * Current position in epoch milliseconds, taken from "progress" or from the last seek.
     */
    protected long nValue;
    int mColor = 0xFFFFFFFF;
    int shd = 0x44FFFFFF;
    /**
     * Target of the last seek in milliseconds; while nonzero it overrides nValue in
     * updateProgress, until the five-second timer clears it.
     */
    protected long seekValue = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        this.mMainView = inflater.inflate(R.layout.fragment_play_progress, container, false);
        txtPrev = (TextView) mMainView.findViewById(R.id.start);
        txtNext = (TextView) mMainView.findViewById(R.id.duration);
        mSeekBar = (ProgressBar) mMainView.findViewById(R.id.progressShow);
        return mMainView;
    }

    protected void updateGuide() {
        String tmVal;

        tmVal  = TimeFunc.dataShort().format(mGuide.tm * 1000);
        txtPrev.setText(tmVal);
        tmVal  = TimeFunc.dataShort().format(mGuide.etm * 1000);
        txtNext.setText(tmVal);
        // Guide length in seconds: tm 3600 and etm 5400 give 1800, so the bar's max becomes
        // 1800000 ms.
        int nMax = (int) (mGuide.etm - mGuide.tm);
        mSeekBar.setMax(nMax * 1000);
        ProgressDrawable d = new ProgressDrawable(nMax * 1000, mColor, shd);


        Log.i(TAG, "Max:" + (nMax * 1000));
        updateProgress();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run(){
                updateProgress();
            }
        }, 100);
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "channel":
                long val = intent.getLongExtra("value", 0);
                mChannel = DataMain.instanse().get((int)val);
                break;
            case "guideUpdate":
                // Reference comparison, so only a different guide object from DataMain redraws the
                // labels and bar.
                if (mGuide != DataMain.instanse().getGuide()) {
                    mGuide = DataMain.instanse().getGuide();
                    updateGuide();
                }
                break;
            case "progress":
                if(mGuide != null) {
                    // Positions at or before the guide start are ignored, which keeps the bar's
                    // progress positive.
                    if (value > (mGuide.tm) * 1000) {
                        nValue = value;
                        updateProgress();
                    }
                }
                break;
            case "rewind":
                if (mGuide != null) rewind();
                break;
            case "forward":
                if (mGuide != null) forward();
                break;
            case "prev":
                if (mGuide == null) break;
                long dif = 5*60*1000;
                // Within five minutes of the guide start, prev moves to the previous guide; later
                // it seeks to this guide's start. For example, at 2 minutes in, 120000 - 300000 <
                // 0 sends "prevGuide".
                if((nValue - mGuide.tm*1000-dif) < 0){
                    action("prevGuide", 0);
                } else {
                    seek(mGuide.tm * 1000);
                }
                break;
            case "next":
                action("nextGuide", 0);
                break;
        }
    }

    protected void rewind() {
        long dif = 5*60*1000;
        // Steps back to a five-minute mark using long division. At 1000000 ms into the guide,
        // (1000000 - 150000) / 300000 is 2, so the seek goes to 600000 ms (10 min). Results before
        // the start are clamped to the start.
        long newPosition = mGuide.tm * 1000 + Math.round((nValue - mGuide.tm*1000 - dif/2) / dif) * dif;
        if (newPosition < mGuide.tm*1000)
            newPosition = mGuide.tm*1000;
        seek(newPosition);
    }

    protected void forward() {
        long dif = 5*60*1000;
        // At 1000000 ms into the guide, (1000000 + 300000) / 300000 is 4, so the seek goes to
        // 1200000 ms (20 min). A result past the end is moved to one second before etm.
        long newPosition = mGuide.tm * 1000 + Math.round((nValue - mGuide.tm*1000 + dif) / dif) * dif;
        if (newPosition > mGuide.etm*1000)
            newPosition = mGuide.etm*1000 - 1000;
        seek(newPosition);
    }

    protected void seek(long pos) {
        // loadTime is sent before playback restarts so that PauseFragment ignores a pause within
        // the next second.
        action("loadTime", System.currentTimeMillis());
        Log.i(TAG, "New Play Time:" + TimeFunc.dateFormat().format(pos));
        // playBack takes seconds, while positions here are in milliseconds.
        mChannel.playBack(pos / 1000, getActivity());
        seekValue = pos;
        nValue = pos;
        updateProgress();
        final long seekPos = pos;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run(){
                // Clears seekValue only if no later seek has replaced it in the meantime.
                if (PlayProgressFragment.this.seekValue != seekPos) return;
                PlayProgressFragment.this.seekValue = 0;
                Log.i(TAG, "seekValue zero");
            }
        }, 5000);
    }

    protected void updateProgress() {
        if(mGuide != null) {
            if (seekValue > 0)
                nValue = seekValue;
            // Progress is the offset in milliseconds from the guide start, matching the max set in
            // updateGuide.
            int nProgress = Math.round(nValue - mGuide.tm * 1000);
            mSeekBar.setProgress(nProgress);
        }
    }
}
