/*
 * Draws a progress bar over the current guide entry, labelled with its start and end times. It is
 * driven entirely by "event" broadcasts. guideUpdate sets the bar's range from the guide in
 * DataMain, progress moves the bar, channel picks the channel, and seek asks that channel to play
 * from an offset. The views are looked up in onCreateView and are used by both update methods.
 */
package ag.tv.a24h.frame;

import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.tools.TimeFunc;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ProgressDrawable;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressFragment extends Fragment {
    public static final String TAG = ProgressFragment.class.getSimpleName();

    protected  View main;
    protected TextView txtPrev;
    protected TextView txtNext;
    protected ProgressBar mSeekBar;

    /**
     * Guide times tm and etm are in seconds, as shown by the multiplication by 1000 before
     * formatting them as dates.
     */
    protected Guide mGuide;
    protected Channels mChannel;
    /**
     * The last playback position from a progress broadcast, in milliseconds.
     */
    protected long     nValue;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mEvents, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mEvents, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        getContext().unregisterReceiver(mEvents);
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        main = inflater.inflate(R.layout.fragment_progress, container, false);

        txtPrev = (TextView)main.findViewById(R.id.prev_button);
        txtNext = (TextView)main.findViewById(R.id.next_button);
        mSeekBar = (ProgressBar)main.findViewById(R.id.seekBar);

        return main;
    }




    private BroadcastReceiver mEvents = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra( "action" );
            long value    = intent.getLongExtra  ( "value" , 0 );
            switch (action){
                case "guideUpdate":
                    mGuide = DataMain.instanse().getGuide();
                    updateGuide();
                    break;
                case "progress":
                    nValue = value;
                    updateProgress();
                    break;
                case "channel":
                    // Reads the same value extra again; it is cast to int and used as the DataMain
                    // channel lookup key.
                    long val = intent.getLongExtra( "value", 0 );
                    mChannel = DataMain.instanse().get((int) val);
                    break;
                case "seek":
                    // Adds the seek offset, in seconds, to the current position converted to
                    // seconds; for example, nValue 3,600,000 ms with value 30 gives 3630. Here the
                    // result is only logged, and playBack receives the same sum.
                    long nTime = Math.round( nValue/1000 + value);
                    Log.i(TAG, "Time:"+TimeFunc.dateFormat().format( nTime*1000) + "  seek:" + value);
                    // A seek received before any channel broadcast is logged but not acted on.
                    if (mChannel != null) {
                        mChannel.playBack( nValue/1000 + value, getActivity());
                    }
                    break;

            }
        }
    };

    /**
     * Colours are ARGB: mColor is opaque white, and shd is white with alpha 0x44, about 27%
     * opacity.
     */
    int mColor = 0xFFFFFFFF;
    int shd = 0x44FFFFFF;
    protected void updateGuide() {
        String tmVal = TimeFunc.dataShort().format( mGuide.tm*1000);
        txtPrev.setText( tmVal);

        tmVal = TimeFunc.dataShort().format( mGuide.etm*1000);
        txtNext.setText( tmVal);

        // Range in seconds; for example, tm 1000 and etm 4600 give a maximum of 3600, so progress
        // must also be in seconds from the start. A new drawable is built for each guide so it
        // matches that maximum.
        int nMax = (int) (mGuide.etm - mGuide.tm);

        mSeekBar.setMax( nMax );
        Drawable d = new ProgressDrawable( nMax, mColor, shd);
        mSeekBar.setProgressDrawable(d);

        Log.i(TAG, "Max:"+nMax);
    }

    protected void updateProgress() {
        // Before the first guideUpdate the position is only stored; it appears on the next
        // progress event after a guide is set, since updateGuide does not redraw it.
        if( mGuide != null ) {
            // Converts milliseconds to seconds since the entry started; for example, tm 1000 s and
            // nValue 1,900,000 ms give (1,900,000 − 1,000,000) / 1000 = 900. Long division already
            // truncates before Math.round.
            int nProgress = Math.round((nValue - mGuide.tm * 1000) / 1000);
            mSeekBar.setProgress(nProgress);
        }
    }
}
