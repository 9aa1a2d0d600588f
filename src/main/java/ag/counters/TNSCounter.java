package ag.counters;

import ag.a24h.R;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.WinTools;

import android.content.Context;
import android.util.Log;

import ru.tns.counter.TnsCounter;

/**
 * TV audience measurement (TNS): the live channel that plays and the position watched. The player
 * calls it when a channel starts (heartbeat false) and every 30 s while it plays.
 */
public class TNSCounter {
    private static final String TAG = TNSCounter.class.getSimpleName();

    private static TnsCounter counter = null;

    public static void init() {
        Context context = WinTools.getContext();
        if (context == null || counter != null)
            return;
        counter = new TnsCounter(context, context.getString(R.string.app_id));
        Log.i(TAG, "init");
    }

    public static void call(long position) {
        call(position, true);
    }

    /**
     * position: seconds of the live channel (0 when it plays from the start of an archive);
     * heartbeat: false for the start of a view, true while it goes on.
     */
    public static void call(long position, boolean heartbeat) {
        if (counter == null)
            return;
        ChannelList channel = ChannelList.getCurrent();
        if (channel == null)
            return;
        Log.i(TAG, "call: channel:" + channel.getId() + " position:" + position + " heartbeat:" + heartbeat);
        counter.hit(String.valueOf(channel.getId()), position, heartbeat);
    }
}
