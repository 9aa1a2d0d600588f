package ag.a24h.api.platform;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * Settings of the platform, read from platform/configuration. The first read asks the server;
 * until the answer comes (or when it fails) the defaults below apply.
 */
public class Configuration extends DataObject {
    private static final String TAG = Configuration.class.getSimpleName();

    private static Configuration configuration = new Configuration();
    private static boolean requested = false;

    /** milliseconds without a key press before the search starts */
    @SerializedName("bouncing_interval")
    long bouncingInterval = 500;

    /** seconds between two polls of a pending payment */
    @SerializedName("transaction_timeout")
    int transactionTimeout = 5;

    @SerializedName("can_choose_timezone")
    boolean canChooseTimezone = false;

    /** video shown instead of a catch-up program that is blacked out */
    @SerializedName("catchup_blackout_mattress_url")
    String catchupBlackoutMattressUrl;

    @SerializedName("catchup_blackout_mattress_screenshot_url")
    String catchupBlackoutMattressScreenshotUrl;

    private static Configuration get() {
        if (!requested) {
            requested = true;
            DataSource.call(new String[]{"platform", "configuration"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    try {
                        Configuration loaded = new Gson().fromJson(response, Configuration.class);
                        if (loaded != null)
                            configuration = loaded;
                    } catch (JsonSyntaxException e) {
                        Log.i(TAG, "configuration:" + e.getMessage());
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    // asked again on the next read
                    requested = false;
                    Log.i(TAG, "configuration error:" + code);
                }
            }, null);
        }
        return configuration;
    }

    public static long getBouncingInterval() {
        return get().bouncingInterval;
    }

    public static int getTransactionTimeout() {
        return get().transactionTimeout;
    }

    public static boolean canChooseTimezone() {
        return get().canChooseTimezone;
    }

    public static String getCatchupBlackoutMattressUrl() {
        return get().catchupBlackoutMattressUrl;
    }

    public static String getCatchupBlackoutMattressScreenshotUrl() {
        return get().catchupBlackoutMattressScreenshotUrl;
    }
}
