package ag.tv.a24h.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.common.tools.GlobalVar;
import stubs.server.StubServer;

/**
 * A signed-in state without the login screens: signs the stub's demo user in through the API the app calls
 * (otps, auth/otp) and registers a device for it (users/self/devices), as Login2Activity does after its login.
 */
final class Session {
    static final String PHONE = "15550102000";

    private Session() {
    }

    /** Registers a device of the demo user; returns its id, what the app keeps as device_id_24h. */
    static String registerDevice() throws Exception {
        post("otps", null, "phone=" + PHONE);
        String token = post("auth/otp", null, "phone=" + PHONE + "&token=" + StubServer.lastOtp(PHONE)).get("access_token").getAsString();
        return post("users/self/devices", token, "serial=robolectric&name=" + URLEncoder.encode("TV", "UTF-8")).get("id").getAsString();
    }

    /**
     * Stores the device id as Login2Activity does (device_id_24h) and takes up the session its auth() makes of it:
     * the token of auth/device (Auth.setToken) with its device (Device.device), then the user (Users.self).
     */
    static void signIn() throws Exception {
        String device = registerDevice();
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", device);
        Auth.Token token = new Gson().fromJson(post("auth/device", null, "device_id=" + device), Auth.Token.class);
        Auth.setToken(token);
        Device.device = token.device;
        boolean[] done = new boolean[1];
        Users.self(new Users.UserLoad() {
            @Override
            public void onLoad(Users user) {
                done[0] = true;
            }

            @Override
            public void onError(int code, Message msg) {
                throw new AssertionError("users/self: " + code);
            }
        });
        for (int i = 0; i < 200 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        if (!done[0]) throw new AssertionError("no user");
    }

    /** What ends with the app's process: the session kept in static fields, so the next test's app starts signed out. */
    static void end() {
        Auth.setCurrentToken(null);
        Device.device = null;
        Users.user = null;
        Users.network = null;
        Profiles.current = null;
    }

    private static JsonObject post(String path, String token, String form) throws Exception {
        URL url = new URL("http://127.0.0.1:" + StubServer.port() + "/" + path + (token == null ? "" : "?access_token=" + token));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
