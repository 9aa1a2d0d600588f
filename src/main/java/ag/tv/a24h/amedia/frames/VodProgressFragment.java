/*
 * Shows elapsed and remaining playback time beside a progress bar, driven only by the "progress"
 * and "duration" events that reach onEvent after the base class has handled them. A "duration"
 * event stores the total length and sets the bar's maximum. Each "progress" event then moves the
 * bar and recomputes remaining time from that stored total. Remaining time is only meaningful once
 * "duration" has arrived, because duration starts at 0.
 */
package ag.tv.a24h.amedia.frames;

import ag.common.tools.TimeFunc;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ProgressDrawable;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

public class VodProgressFragment extends VodFragment {
    public static final String TAG = VodFragment.class.getSimpleName();

    protected TextView mStart;
    protected ProgressBar mProgress;
    protected TextView mDuration;
    /**
     * Total length in milliseconds from the last "duration" event; subtracting the current
     * position from it gives the remaining-time text.
     */
    protected long duration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_vod_progress, container, false);

        mProgress = mMainView.findViewById(R.id.progress);
        mStart = mMainView.findViewById(R.id.start);
        mDuration = mMainView.findViewById(R.id.duration);

        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "progress":
                // The bar's maximum was set from the same millisecond scale, so the raw position
                // can be used directly.
                mProgress.setProgress((int)value);
                // Subtracting the default zone's raw offset makes a millisecond count format as
                // time since midnight rather than a local wall-clock time, e.g. 90000 shows as one
                // and a half minutes.
                mStart.setText(TimeFunc.timeShort3().format(new Date(value - TimeZone.getDefault().getRawOffset())));
                mDuration.setText("-" + TimeFunc.timeShort3().format(new Date(duration - value - TimeZone.getDefault().getRawOffset())));
                break;

            case "duration":
                duration = value;
                int d = Math.round(duration / 300000);
                ProgressDrawable dr = new ProgressDrawable((int)duration, 0xFFFFFFFF, 0x44FFFFFF);

                // Until a "progress" event arrives, the right-hand label shows the full length
                // rather than the remaining time.
                mProgress.setMax((int)value);
                mDuration.setText(TimeFunc.timeShort3().format(new Date(value - TimeZone.getDefault().getRawOffset())));
                break;
        }
    }
}
