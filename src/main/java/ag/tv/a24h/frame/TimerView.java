/*
 * Shows the current time in a text view, refreshed every 100 ms. A java.util.Timer thread bumps a
 * seconds counter and sends message 1 to mHandler, which formats System.currentTimeMillis() with
 * TimeFunc.dataShort() on the thread that constructed the fragment. onDestroyView cancels the
 * timer and removes queued messages so nothing reaches the discarded view.
 */
package ag.tv.a24h.frame;

import ag.common.tools.TimeFunc;
import ag.tv.a24h.R;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class TimerView extends Fragment {
    public final static String TAG = TimerView.class.getSimpleName();
    protected View mMainView;
    protected TextView t;
    Timer gametimer;
    /**
     * Tenths of a second added by the timer thread; only updateTimer reads it.
     */
    float seconds = 0;

    void updateTimer() {
        TextView t = (TextView) mMainView.findViewById(R.id.timerView);
        if (t != null) {
            t.setText("Score: 10 - Time: " + seconds + " seconds");
            t.postInvalidate();
        }
    }
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so setText runs there
     * rather than on the timer thread.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(t != null){
                String str = TimeFunc.dataShort().format(System.currentTimeMillis());
                t.setText(str);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_timer_view, container, false);
        t = (TextView) mMainView.findViewById(R.id.timerView);

        gametimer = new Timer();
        // First tick after 100 ms, then every 100 ms, each sending message 1.
        gametimer.schedule(new TimerTask() {
            public void run() {
                seconds += .1;
                mHandler.obtainMessage(1).sendToTarget();
            }
        }, 100, 100);

        return mMainView;
    }

    @Override
    public void onDestroyView() {
        if (gametimer != null) {
            // Cancelling first stops new messages; removeMessages then drops any already queued.
            gametimer.cancel();
            gametimer = null;
        }
        mHandler.removeMessages(1);
        super.onDestroyView();
    }


}
