package ag.tv.a24h.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import com.google.gson.Gson;
import com.squareup.picasso.PicassoProvider;
import com.google.gson.JsonParser;

import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.host.Remote;
import stubs.server.StubServer;

/**
 * The signed-in viewer of the job tests: the demo user of the stub's data signs in with a code and registers
 * this TV as a device (what Login2Activity does through its screens); the app keeps the device's id (device_id_24h)
 * and the token for it (Auth.setToken), and loads DataMain on its base screen, as after its login.
 */
final class Viewer {
    static final String PHONE = "15550102000";

    private Viewer() {
    }

    static void signIn(Remote remote) throws Exception {
        // Android creates the manifest's providers when the app's process starts; Robolectric only on a query.
        Robolectric.setupContentProvider(PicassoProvider.class, "ag.tv.a24h.com.squareup.picasso");
        post("otps", null, "phone=" + PHONE);
        String token = field(post("auth/otp", null, "phone=" + PHONE + "&token=" + StubServer.lastOtp(PHONE)), "access_token");
        String serial = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceId = field(post("users/self/devices", token, "serial=" + URLEncoder.encode(String.valueOf(serial), "UTF-8")
                + "&device_type=stb&application_type=android-tv"), "id");
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", deviceId);

        // What Login2Activity.auth ends with: the token for the stored device (Auth.device; HTTPTransport stores it).
        Auth.setToken(new Gson().fromJson(post("auth/device", null, "device_id=" + deviceId), Auth.Token.class));
        // The screen below the one under test (the app's base activity), where the app loads DataMain after login.
        remote.open(new Intent(RuntimeEnvironment.getApplication(), EventsActivity.class));
        loadData(remote);
    }

    /** The app's DataMain load (channels, categories, packets, libraries), run until it ends. */
    static void loadData(Remote remote) throws Exception {
        AtomicBoolean loaded = new AtomicBoolean();
        DataMain.instance().load(new DataMain.Loader() {
            @Override
            public void onLoad() {
                loaded.set(true);
            }

            @Override
            public void onInfo(String info) {
            }

            @Override
            public void onError(int code, Message message) {
                throw new IllegalStateException("DataMain: " + code);
            }
        });
        until(remote, loaded::get, 10000);
    }

    /** The demo user takes a promo key (FREEMONTH: the Premium packet) on the stub, as from another of the user's devices. */
    static void promoKey(String key) throws Exception {
        post("otps", null, "phone=" + PHONE);
        post("users/self/promokeys", field(post("auth/otp", null, "phone=" + PHONE + "&token=" + StubServer.lastOtp(PHONE)), "access_token"), "key=" + key);
    }

    /**
     * Lets the app run until the condition holds: answers arrive, started activities open, and the looper's
     * clock moves on with real time, so that the app's delayed steps (postDelayed) run too.
     */
    static void until(Remote remote, BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            remote.settle(50);
        }
    }

    /** Lets the app run for ms milliseconds, its clock moving on with real time. */
    static void run(Remote remote, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        try {
            until(remote, () -> System.currentTimeMillis() > end, ms + 60000);
        } catch (AssertionError e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request to the stub, as the app sends it; answers the body. */
    static String call(String method, String path, String token, String form) throws Exception {
        String url = "http://127.0.0.1:" + StubServer.port() + "/" + path + (token == null ? "" : "?access_token=" + token);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String post(String path, String token, String form) throws Exception {
        return call("POST", path, token, form);
    }

    private static String field(String json, String name) {
        return JsonParser.parseString(json).getAsJsonObject().get(name).getAsString();
    }
}
