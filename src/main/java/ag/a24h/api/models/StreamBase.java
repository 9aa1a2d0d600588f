package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.net.Uri;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * The part of a stream answer that the players use: the url being played, the statistics record
 * the watched duration is reported to, and the position the playback started from.
 */
public class StreamBase extends DataObject {

    private static final String TAG = StreamBase.class.getSimpleName();

    /**
     * Time of the last duration report, shared by all streams like Channel.Stream's throttle.
     */
    static long lastTimeCall = 0;

    /**
     * The address picked for playback (hls, local or local_low, or "drm").
     */
    public String url;

    /**
     * Position in seconds the stream was requested from.
     */
    public long startPositionOrigin;

    @SerializedName("stat")
    public Stat stat;

    public static class Stat extends DataObject {
        @SerializedName("id")
        public String id;
    }

    /**
     * Host of the playback url, or "" when there is none.
     */
    public String host() {
        if (url == null)
            return "";
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    /**
     * Reports the watched duration to the statistics record of the stream.
     *
     * @param position position in milliseconds
     * @param force    send even within 15 seconds of the previous report
     */
    public void update(long position, boolean force) {
        if (stat == null || stat.id == null)
            return;
        long duration = position / 1000;
        // Durations under 30 seconds are never sent, as in Channel.Stream.patch.
        if (duration < 30)
            return;
        long time = System.currentTimeMillis();
        if (!force && time - lastTimeCall < 15000)
            return;
        lastTimeCall = time;

        Map<String, String> params = new HashMap<>();
        params.put("duration", String.valueOf(duration));
        Log.i(TAG, "update duration:" + duration);
        DataSource.patch(new String[]{"users", "self", "stat", stat.id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Log.i(TAG, "update ok:" + duration);
            }

            @Override
            public void onError(int code, Message error) {
                Log.i(TAG, "update error:" + code);
            }
        }, params);
    }
}
