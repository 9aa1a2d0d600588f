/*
 * Sends usage metrics to a remote collector: page views, in-page events and playback spans each
 * become a GET request carrying the device id, a session hash made once per instance, a counter
 * and an MD5 signature built from the values plus a key read from resources. The static entry
 * points call init() to create one shared instance, then hand off to call_event or call_playback,
 * which build the query and pass it to call(). Page history and both counters change before each
 * query is built, so the order of calls decides what is sent.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.common.tools.WinTools;

import android.provider.Settings;
import android.util.Log;

import com.jaredrummler.android.device.DeviceName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

public class Metrics {
    public static final String TAG = Metrics.class.getSimpleName();

    /**
     * Shared instance, created on first use by init(); every static entry point that reads
     * instance state calls init() first.
     */
    protected static Metrics self = null;

    public String userAgent;
    protected String session;
    protected String lastPage = "start";
    /**
     * Static while lastPage is per instance; call_event moves the old value into lastPage whenever
     * an event names a different page.
     */
    protected static String currentPage = "start";
    /**
     * Last channel seen by playback(); it starts at 0, so a first playback on channel 0 does not
     * raise nPlaybackCounter.
     */
    protected static long currentChannel;
    /**
     * Raised by page() and back() but not by plain event(), so events on one page share the count
     * of that page's view.
     */
    protected static long nCounter = 0;
    protected static long nPlaybackCounter = 0;
    protected String vendor = "androidSTB";
    /**
     * These are read from app resources while the instance is built, so WinTools must already hold
     * a context; the device id is the Android secure ANDROID_ID.
     */
    protected Boolean useMetrics = WinTools.getContext().getResources().getBoolean(R.bool.metrics_use);
    protected String baseUrl    = WinTools.getContext().getResources().getString(R.string.metrics_url);
    int timeOut = WinTools.getContext().getResources().getInteger(R.integer.metrics_timeout);
    protected String metrics_key = WinTools.getContext().getResources().getString(R.string.metrics_key);
    protected String device_serials = Settings.Secure.getString(WinTools.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

    public Metrics() {
        // Session id is the MD5 hex of a random fraction times the current time in ms.
        session = md5( String.valueOf( Math.random()  * System.currentTimeMillis() ) );

        String devName = DeviceName.getDeviceName();
        userAgent  = devName+" v:"+ WinTools.getContext().getResources().getInteger(R.integer.ver);
    }

    protected static void init() {
        if(self==null)
            self = new Metrics();
    }

    public static void page(String name, long data) {
        page(name, String.valueOf(data));
    }

    public static void page(String name, String data) {
        nCounter++;
        // A page view is sent as an event of type "init" for the named page, which call_event then
        // makes currentPage.
        event(name, "init", data);
    }

    public static void back(String name, String data) {
        nCounter++;
        event( name, "back", data);
    }

    /**
     * Back to the page seen before the current one, through ag.counters.Metrics so that its page
     * history follows.
     */
    public static void backPage(long data) {
        init();
        ag.counters.Metrics.back(self.lastPage, data);
    }

    public static void event(String event, long data) {
        event(currentPage, event, String.valueOf(data));
    }

    public static void event(String event, String data) {
        event(currentPage, event, data);
    }

    static void event(String page, String event, String data) {
        init();
        self.call_event(page, event, data);
    }

    protected void call_event(String page, String event, String data) {
        // Only a change of page shifts history: with currentPage "start", an event for "menu"
        // leaves lastPage "start" and currentPage "menu"; a second event for "menu" changes
        // nothing.
        if(!currentPage.equals(page)) {
            lastPage = currentPage;
            currentPage = page;
        }
        Log.i(TAG, String.format("metrics coll: last_page:%s\t=>\tpage:%s\t\tevent:%s\tvalue:%s",
                lastPage, page, event, data));
        Map<String, String> rParams = new HashMap<>();
        rParams.put("did", device_serials);
        rParams.put("sid", session);
        rParams.put("p", page);
        rParams.put("t", event);
        rParams.put("v", data);
        rParams.put("c", String.valueOf(nCounter));
        rParams.put("pp", lastPage);
        rParams.put("vd", vendor);
        // The signature is the MD5 of key, did, sid, p, t, v, c, pp and vd joined in this fixed
        // order with no separators.
        rParams.put("sig"
                , md5(metrics_key+device_serials +
                        session + page + event + data + nCounter + lastPage + vendor));

        // Pairs come in HashMap order and each ends with '&', so the query keeps a trailing '&';
        // values are appended as they are.
        String url = baseUrl+"event?";
        for(Map.Entry<String, String> obj : rParams.entrySet())
            url += obj.getKey()+"="+obj.getValue()+"&";
        call( url );
    }

    public static void playback(long channel, long timeStart, long timeStop) {
        init();
        // Counts channel switches, not calls: playback on channels 5, 5, then 7 sends counters 1,
        // 1, 2.
        if(currentChannel != channel) {
            nPlaybackCounter++;
            currentChannel = channel;
        }
        self.call_playback(channel, timeStart, timeStop);
    }

    protected void call_playback(long channel, long timeStart, long timeStop) {
        Map<String, String> rParams = new HashMap<>();
        rParams.put("did", device_serials);
        rParams.put("sid", session);
        rParams.put("cn", String.valueOf(channel));
        rParams.put("ps", String.valueOf(timeStart));
        rParams.put("g", String.valueOf(timeStop));
        rParams.put("c", String.valueOf(nPlaybackCounter));
        rParams.put("vd", vendor);
        rParams.put("sig"
                , md5(metrics_key+device_serials+session + channel + timeStart + timeStop + nPlaybackCounter + vendor));

        String url = baseUrl+"playback?";
        for(Map.Entry<String, String> obj : rParams.entrySet())
            url += obj.getKey()+"="+obj.getValue()+"&";
        call( url );
    }

    protected void call(final String rUrl) {
        // With metrics off nothing is sent, but the callers have already updated page history and
        // counters.
        if(!useMetrics) return;

        // A new client for each request; URL encoding is off, so the query goes out exactly as
        // built.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setLoggingEnabled(false);
        client.setUserAgent(userAgent);
        client.setTimeout(timeOut);
        client.setURLEncodingEnabled(false);
        final long tm = System.currentTimeMillis();
        // Both callbacks only log the url, the status and the ms elapsed since tm; a failure is
        // neither retried nor reported.
        client.get(rUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.i(TAG, "url:" + rUrl + " status: " + statusCode + " time:"+(System.currentTimeMillis() - tm));
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.i(TAG, "url:" + rUrl + " status: " + statusCode + " time:"+(System.currentTimeMillis() - tm));

            }
        });
    }

    private String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : a) {
                // Mask to 0..255 and pad to two digits: byte 0x0a gives "a", padded to "0a", so
                // the result is 32 lowercase hex chars.
                String hex = Integer.toHexString(0xff & b);
                while (hex.length() < 2) hex = "0" + hex;
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Empty when MD5 is unavailable, which leaves the session and signatures empty.
        return "";
    }

}
