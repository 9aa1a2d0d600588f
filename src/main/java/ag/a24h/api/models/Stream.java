package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.drm.DRMStream;
import ag.a24h.api.models.contents.StreamContent;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Stream answer of a library content, a trailer or a channel: the variants of the address, the
 * DRM data, the screenshot strip and the adverts to show around the playback.
 */
public class Stream extends StreamBase {

    private static final String TAG = Stream.class.getSimpleName();

    /**
     * The stream that is playing now.
     */
    public static Stream current;

    @SerializedName("img")
    public String img;

    @SerializedName("screenshot_url")
    public String screenshotURL;

    @SerializedName("hls")
    public String hls;

    @SerializedName("hls_mbr")
    public String hls_mbr;

    @SerializedName("local")
    public String local;

    @SerializedName("local_low")
    public String local_low;

    @SerializedName("drm")
    public Drm drm;

    @SerializedName("ad_links")
    public AdLinks adLinks;

    @SerializedName("pack_shots")
    public String[] packShots;

    /**
     * Link to the file with the screenshot seek points; the points are loaded by loadScreenShot.
     */
    @SerializedName("screenshot_timings")
    public String screenshotTimings;

    public ScreenShot screenShots;

    /**
     * Position in seconds the player seeks to once the stream is ready.
     */
    public long startPosition;

    private StreamContent streamContent = StreamContent.live;

    public static void setCurrent(Stream stream) {
        current = stream;
    }

    public StreamContent getStreamContent() {
        return streamContent;
    }

    public void setStreamContent(StreamContent streamContent) {
        this.streamContent = streamContent;
    }

    public boolean havePackShots() {
        return packShots != null && packShots.length > 0;
    }

    public static boolean isDRM() {
        return current != null && current.drm != null;
    }

    /**
     * True when the current stream came with screenshot seek points.
     */
    public static boolean hasScreenShort() {
        return current != null && current.screenShots != null && current.screenShots.seekPoints != null
                && current.screenShots.seekPoints.length > 0;
    }

    /**
     * True when the current stream names a subtitle language to switch on.
     */
    public static boolean hasForceSubtitles() {
        return current != null && current.forceSubtitles();
    }

    public boolean forceSubtitles() {
        return drm != null && drm.forceSubtitles != null && !drm.forceSubtitles.isEmpty();
    }

    /**
     * Stream type chosen in the settings (the same setting as Channel.Stream's).
     */
    public static StreamType streamType() {
        return StreamType.current();
    }

    /**
     * Loads the seek points from the screenshotTimings link.
     */
    public void loadScreenShot(final ScreenShot.Loader loader) {
        new AsyncHttpClient().get(screenshotTimings, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    ScreenShot screenShot = new Gson().fromJson(responseString, ScreenShot.class);
                    if (loader != null) loader.onLoad(screenShot);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i(TAG, "loadScreenShot error:" + statusCode);
                if (loader != null) loader.onError(statusCode, new Message(new Message.Error(throwable == null ? "" : throwable.getMessage())));
            }
        });
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Stream stream);
    }

    /**
     * DRM part of the answer: one entry per scheme, the screenshot template and the forced
     * subtitle language.
     */
    public static class Drm extends DataObject {
        @SerializedName("dash_widevine")
        public DRMStream dashWidevine;

        @SerializedName("dash_playready")
        public DRMStream dashPlayready;

        @SerializedName("thumb_url")
        public String thumbUrl;

        @SerializedName("force_subtitles")
        public String forceSubtitles;

        public DRMStream get(String scheme) {
            switch (scheme) {
                case "dash_widevine":
                    return dashWidevine;
                case "dash_playready":
                    return dashPlayready;
            }
            return null;
        }
    }

    /**
     * Seek points (milliseconds) that have a screenshot.
     */
    public static class ScreenShot extends DataObject {
        @SerializedName("seek_points")
        public long[] seekPoints;

        /**
         * The seek point at index, or -1 outside the list.
         */
        public long get(int index) {
            if (seekPoints == null || index < 0 || index >= seekPoints.length)
                return -1;
            return seekPoints[index];
        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(ScreenShot result);
        }
    }

    /**
     * Stream type setting, read through Channel.Stream's list (hls, local_low, local).
     */
    public static class StreamType extends DataObject {
        private final Channel.Stream.StreamType type;

        @SerializedName("key")
        public final String key;

        private StreamType(Channel.Stream.StreamType type) {
            this.type = type;
            this.key = type.key;
        }

        @Override
        public long getId() {
            return type.getId();
        }

        public String getName() {
            return type.name;
        }

        public static StreamType current() {
            return new StreamType(Channel.Stream.streamType());
        }

        /**
         * Key of the current type, e.g. "hls".
         */
        public static String currentType() {
            return current().key;
        }
    }
}
