/*
 * Holds advertising settings that Gson fills from JSON: banner lists for the pre, post, post-pause
 * and middle rolls, limits, periods and flags. One instance can sit in a static slot through
 * setCurrent, and is read back with getCurrent or the logVast shortcut. Banner resolves a server
 * value through its alias map, and MidRoll pairs time marks with banner lists.
 */
package ag.a24h.api.models;

import ag.common.data.DataObject;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class AdLinks extends DataObject {

    private static final String TAG = "AdLinks";

    @SerializedName("humanId")
    public Integer humanId;

    @SerializedName("pre_roll")
    public Banner[] pre_roll;

    @SerializedName("post_roll")
    public Banner[] post_roll;

    @SerializedName("post_pause_roll")
    public Banner[] post_pause_roll;

    @SerializedName("middle_roll")
    public Banner[] middle_roll;

    @SerializedName("max_advertising")
    public int maxAdvertising;

    @SerializedName("max_advertising_per_stream_type")
    public HashMap<String, Integer> maxAdvertisingPerStreamType;

    @SerializedName("period")
    public int period;

    @SerializedName("middle_roll_period")
    public int middleRollPeriod;

    @SerializedName("allow_disable")
    public boolean allow_disable;

    @SerializedName("log_vast")
    public boolean logVast;

    public AdLinks test() { return new AdLinks(); }

    /**
     * Shared across the app and replaced whole by setCurrent; it stays null until some caller
     * stores a value.
     */
    private static AdLinks current;

    /**
     * Reports false while no instance has been stored, so callers need no null check.
     */
    public static boolean logVast() {
        return current != null ? current.logVast : false;
    }

    public static void setCurrent(AdLinks adLinks) {
        current = adLinks;
    }

    public static AdLinks getCurrent() {
        return current;
    }

    public static class Banner extends DataObject {
        @SerializedName("url")
        public String url;
        @SerializedName("aliases")
        public Map<String, String> aliases;

        Banner(String _url, Map<String, String> _aliases) {
            url = _url;
            aliases = _aliases;
        }

        /**
         * Returns server unchanged when no key matches; with aliases {"a":"b"}, getUrl("a") gives
         * "b" and getUrl("x") gives "x". A null aliases map, for example when the JSON lacks it,
         * makes entrySet throw NullPointerException.
         */
        public String getUrl(String server) {
            String res = server;
            // each match replaces the value that later aliases are compared against
            for (Map.Entry<String, String> entry : aliases.entrySet()) {
                if (entry.getKey().equals(res)) {
                    Log.i(TAG, "Key: " + res);
                    res = entry.getValue();
                }
            }
            return res;
        }
    }

    public static class MidRoll extends DataObject {
        @SerializedName("marks")
        public long[] marks;
        @SerializedName("url")
        public Banner[] url;
    }
}
