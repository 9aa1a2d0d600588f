package ag.advertising;

import ag.a24h.api.models.AdLinks;
import ag.a24h.common.EventsHandler;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.common.models.JObject;
import ag.counters.Metrics;

import android.content.Intent;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * One VAST ad being played. play() hands the ad's video to the player ("ad_info", then
 * "ad_play_file" with the media file); the player reports back with "ad_play_start",
 * "ad_play_complete", "ad_play_error" and "ad_click", which this ad turns into the VAST tracking
 * requests and metrics. When the ad has ended (played through or failed) it sends "ad_finish".
 * playIndex counts the ads played in the current run.
 */
public class AdPlay extends Events {
    private static final String TAG = AdPlay.class.getSimpleName();

    private static int playIndex = 0;

    /**
     * What the player shows about the ad.
     */
    public Info info;
    /**
     * The advertiser's page the ad leads to (ClickThrough); null when it has none.
     */
    public String clickInfo;

    private final XMLVastModels.Ad ad;
    private final long objectId;
    private final XMLVastModels.Linear linear;
    private final XMLVastModels.MediaFile mediaFile;
    private boolean started = false;
    private boolean finished = false;

    /**
     * Called with true when the ad has a video that can be loaded, false otherwise.
     */
    public interface Prepare {
        void onPrepare(boolean complete);
    }

    /**
     * About the ad on screen: its title, its number in the run, its length and from when it may
     * be skipped (seconds; -1 when it can't be skipped).
     */
    public static class Info extends JObject {
        public int index;
        public long duration;
        public long skipOffset = -1;

        @Override
        public long getId() {
            return index;
        }
    }

    /**
     * banner is the ad link the ad was loaded from.
     */
    public AdPlay(XMLVastModels.Ad ad, AdLinks.Banner banner, EventsHandler eventsActivity, long objectId) {
        super(eventsActivity);
        this.ad = ad;
        this.objectId = objectId;
        linear = ad.linears.isEmpty() ? null : ad.linears.get(0);
        mediaFile = selectMediaFile(linear);
        clickInfo = linear == null ? null : linear.clickThrough;
        info = new Info();
        info.name = ad.adTitle;
        if (linear != null) {
            info.duration = seconds(linear.duration);
            if (linear.skipOffset != null) {
                info.skipOffset = linear.skipOffset.endsWith("%")
                        ? info.duration * toLong(linear.skipOffset.substring(0, linear.skipOffset.length() - 1)) / 100
                        : seconds(linear.skipOffset);
            }
        }
    }

    public static int getPlayIndex() {
        return playIndex;
    }

    public static void setPlayIndex(int index) {
        playIndex = index;
    }

    /**
     * Registers this ad with the events handler again (a new activity took over).
     */
    public void addCalls(EventsHandler eventsActivity) {
        onCreate(eventsActivity);
    }

    /**
     * Checks that the ad's video can be had (a HEAD request on it).
     */
    public void preparePlay(final Prepare prepare) {
        if (mediaFile == null) {
            Log.i(TAG, "no media file: " + ad.id);
            prepare.onPrepare(false);
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setEnableRedirects(true, true, true);
        client.head(mediaFile.url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                prepare.onPrepare(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i(TAG, "media file: " + statusCode + " " + mediaFile.url);
                prepare.onPrepare(false);
            }
        });
    }

    /**
     * Hands the ad to the player, or ends it at once when it has no video.
     */
    public void play() {
        if (mediaFile == null) {
            collMetrics("empty");
            fire(ad.errors);
            finish();
            return;
        }
        playIndex++;
        info.index = playIndex;
        Log.i(TAG, "play: " + ad.id + " index:" + playIndex + " " + mediaFile);
        action("ad_info", playIndex, info);
        action("ad_play_file", playIndex, mediaFile);
    }

    /**
     * The ad was stopped before its end.
     */
    public void cancel() {
        if (finished)
            return;
        finished = true;
        track(started ? "skip" : "close");
        collMetrics("cancel");
    }

    /**
     * Reports a metrics event of this ad.
     */
    public void collMetrics(String event) {
        Metrics.advertisement(ad.id == null ? "0" : ad.id, event, AdManager.getCurrentPlace(), AdManager.getAdsIndex(), objectId);
    }

    @Override
    protected void onEvent(String action, long value, Intent data) {
        if (finished || mediaFile == null)
            return;
        // Only the player's reports on this ad's file count.
        Object obj = data == null ? null : data.getSerializableExtra("obj");
        if (obj instanceof XMLVastModels.MediaFile && !mediaFile.url.equals(((XMLVastModels.MediaFile) obj).url))
            return;
        switch (action) {
            case "ad_play_start":
                if (!started) {
                    started = true;
                    fire(ad.impressions);
                    track("creativeView");
                    track("start");
                    collMetrics("start");
                }
                break;
            case "ad_play_complete":
                track("complete");
                collMetrics("complete");
                finish();
                break;
            case "ad_play_error":
                fire(ad.errors);
                collMetrics("error_play");
                finish();
                break;
            case "ad_click":
                if (linear != null)
                    fire(linear.clickTracking);
                collMetrics("click");
                break;
        }
    }

    private void finish() {
        finished = true;
        action("ad_finish", playIndex);
    }

    private void track(String event) {
        if (linear == null)
            return;
        for (XMLVastModels.Tracking tracking : linear.trackingEvents)
            if (event.equals(tracking.event))
                ping(tracking.url);
    }

    private static void fire(Iterable<String> urls) {
        for (String url : urls)
            ping(url);
    }

    /**
     * A tracking request; its answer is not needed.
     */
    private static void ping(String url) {
        Log.i(TAG, "track: " + url);
        new AsyncHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i(TAG, "track failed: " + statusCode + " " + url);
            }
        });
    }

    /**
     * The progressive MP4 file if there is one, else the first file.
     */
    private static XMLVastModels.MediaFile selectMediaFile(XMLVastModels.Linear linear) {
        if (linear == null || linear.mediaFiles.isEmpty())
            return null;
        for (XMLVastModels.MediaFile file : linear.mediaFiles)
            if ("video/mp4".equals(file.type) && !"streaming".equals(file.delivery))
                return file;
        return linear.mediaFiles.get(0);
    }

    /**
     * Seconds of a VAST time, HH:MM:SS or HH:MM:SS.mmm; 0 when it is none.
     */
    private static long seconds(String time) {
        if (time == null)
            return 0;
        String[] parts = time.trim().split(":");
        if (parts.length != 3)
            return 0;
        return toLong(parts[0]) * 3600 + toLong(parts[1]) * 60 + Math.round(toDouble(parts[2]));
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
