package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ag.a24h.DeviceActivity;
import ag.a24h.PlayActivity;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.v4.login.LoginCodeFragment;
import ag.a24h.views.AgreementActivity;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.host.AppTest;
import ag.tv.a24h.host.Remote;
import stubs.server.StubServer;

/**
 * The start (the welcome screen) and the login, from the launcher, with the TV's remote:
 * welcome, phone, agreement, code, then the device (found, added, or the limit) and the profile choice.
 */
public class LoginTest extends AppTest {
    /** The stub's user whose phone the app's phone entry can type (prefix 7 + 10 digits). */
    private static final String PHONE = "75550102000";

    @After
    public void endProcess() {
        // what ends with the app's process: the session in static fields
        Auth.setCurrentToken(null);
        Device.device = null;
        Users.user = null;
        Profiles.current = null;
    }

    @Test
    public void launcherShowsWelcome() throws Exception {
        Remote remote = new Remote().launch();
        assertTrue(remote.waitFor("Войдите по номеру телефона", 3000));
        assertEquals("Button #btnNext \"Далее\"", remote.focused());
    }

    @Test
    public void newDeviceLogsInByPhoneAndCode() throws Exception {
        Remote remote = toCodeEntry(PHONE);
        remote.press("text " + StubServer.lastOtp(PHONE), "OK").settle(2000);
        assertEquals(ProfileActivity.class, remote.current().getClass());
        assertTrue(String.join("|", remote.texts()), remote.waitFor("Mum", 3000));
        assertEquals(deviceId(PHONE, Remote.ANDROID_ID), GlobalVar.GlobalVars().getPrefStr("device_id_24h"));
    }

    @Test
    public void registeredDeviceSignsInByDevice() throws Exception {
        // the demo user's device, as a former login left it: registered, its id stored
        String token = signIn("15550102000");
        String device = call("users/self/devices", token, "serial=" + Remote.ANDROID_ID + "&device_type=stb").get("id").getAsString();
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", device);

        Remote remote = new Remote().launch();
        remote.settle(1500);
        assertEquals(ProfileActivity.class, remote.current().getClass());
        assertTrue(remote.waitFor("Dad", 3000));
        assertEquals(device, Device.device.id);
    }

    @Test
    public void wrongCodeStaysOnCodeEntry() throws Exception {
        Remote remote = toCodeEntry(PHONE);
        remote.press("text 0000", "OK").settle(500);
        assertTrue(code(remote) != null && code(remote).isVisible());
        assertEquals("the error banner", View.VISIBLE, remote.current().findViewById(ag.a24h.R.id.messageFragment).getVisibility());
        assertEquals("", GlobalVar.GlobalVars().getPrefStr("device_id_24h"));
        assertNotNull("the code is still valid", StubServer.lastOtp(PHONE));
    }

    @Test
    public void unknownPhoneIsCreatedAndGetsTheCode() throws Exception {
        String phone = "75550102077";
        assertNull(StubServer.lastOtp(phone));
        Remote remote = toCodeEntry(phone);
        assertNotNull("the code went out after Users.create", StubServer.lastOtp(phone));
        remote.press("text " + StubServer.lastOtp(phone), "OK").settle(2000);
        assertEquals(ProfileActivity.class, remote.current().getClass());
    }

    @Test
    public void deviceLimitOpensDeviceActivity() throws Exception {
        // a user whose three other TVs fill the stub's device limit (3)
        String phone = "75550102088";
        call("users", null, "phone=" + phone);
        String token = signIn(phone);
        for (String serial : new String[]{"tv-kitchen", "tv-bedroom", "tv-dacha"}) call("users/self/devices", token, "serial=" + serial + "&name=" + serial + "&device_type=tv");

        Remote remote = toCodeEntry(phone);
        remote.press("text " + StubServer.lastOtp(phone), "OK").settle(1000);
        assertEquals(DeviceActivity.class, remote.current().getClass());
        assertTrue(remote.waitFor("tv-kitchen", 3000));

        // removing one lets the login go on: the device is added and the profiles show
        remote.press("OK", "LEFT", "OK").settle(2000);
        assertEquals(ProfileActivity.class, remote.current().getClass());
        assertEquals(deviceId(phone, Remote.ANDROID_ID), GlobalVar.GlobalVars().getPrefStr("device_id_24h"));
    }

    @Test
    public void staleTokenIsClearedAndTheNetworkCheckRetried() throws Exception {
        // the token a former session left behind, which the server no longer knows: network answers 401
        GlobalVar.GlobalVars().setPrefStr("token", "expired-token");
        Remote remote = new Remote().launch();
        assertTrue(remote.waitFor("Войдите по номеру телефона", 3000));
        assertEquals("", GlobalVar.GlobalVars().getPrefStr("token"));
    }

    @Test
    public void autologinOnAFirstStartSkipsTheProfileChoice() throws Exception {
        // a former run of this TV: its device registered, Dad chosen on it, "save profile" on in the settings
        String device = call("users/self/devices", signIn("15550102000"), "serial=" + Remote.ANDROID_ID + "&device_type=stb").get("id").getAsString();
        call("users/self/profiles/1/select", call("auth/device", null, "device_id=" + device).get("access_token").getAsString(), "");
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", device);
        GlobalVar.GlobalVars().setPrefBoolean("autologin", true);

        Remote remote = new Remote().launch();
        // the start goes through the device and the user before it opens the player
        for (int i = 0; i < 50 && !(remote.current() instanceof PlayActivity); i++) remote.settle(100);
        assertEquals(PlayActivity.class, remote.current().getClass());
        assertEquals("Dad", Profiles.current.name);
    }

    /** The update offered at the start, its storage refused in Android's dialog: the start goes on to the welcome. */
    @Test
    public void aRefusedStorageForTheUpdateGoesOnToTheWelcome() throws Exception {
        StubServer.offerUpdate(true);
        try {
            Remote remote = new Remote().launch();
            assertTrue(remote.waitFor("Обновление приложения", 3000));
            remote.press("wait 100", "OK"); // Обновить
            assertTrue(remote.waitFor("Доступна новая версия приложения|OK", 3000)); // the storage's confirmation
            remote.press("DOWN", "OK");
            // Android's part: the permission dialog, where the user refuses the storage; the install permission is granted with the app
            ShadowActivity.PermissionsRequest asked = shadowOf(remote.current()).getLastRequestedPermission();
            int[] results = new int[asked.requestedPermissions.length];
            for (int i = 0; i < results.length; i++)
                results[i] = Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(asked.requestedPermissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            remote.current().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            assertTrue(String.join("|", remote.texts()), remote.waitFor("Войдите по номеру телефона", 3000));
        } finally {
            StubServer.offerUpdate(false);
        }
    }

    // ---- steps ----------------------------------------------------------------------------------

    /** From the launcher: the welcome's two Next, the phone typed, the agreement accepted; ends on the code entry. */
    private static Remote toCodeEntry(String phone) throws Exception {
        Remote remote = new Remote().launch();
        assertTrue(remote.waitFor("Далее", 3000));
        remote.press("OK", "OK", "text " + phone.substring(1), "OK");
        assertEquals(AgreementActivity.class, remote.current().getClass());
        remote.press("RIGHT", "OK").settle(500);
        assertNotNull("code entry", code(remote));
        return remote;
    }

    private static LoginCodeFragment code(Remote remote) {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) remote.current()).getSupportFragmentManager().getFragments())
            if (f instanceof LoginCodeFragment) return (LoginCodeFragment) f;
        return null;
    }

    // ---- the stub's API, as another of the user's devices uses it ----------------------------------

    private static String signIn(String phone) throws Exception {
        call("otps", null, "phone=" + phone);
        return call("auth/otp", null, "phone=" + phone + "&token=" + StubServer.lastOtp(phone)).get("access_token").getAsString();
    }

    /** The id the stub keeps for the user's device with this serial. */
    private static String deviceId(String phone, String serial) throws Exception {
        String token = signIn(phone);
        HttpURLConnection c = (HttpURLConnection) new URL(base() + "users/self/devices?access_token=" + token).openConnection();
        try (InputStream in = c.getInputStream()) {
            for (com.google.gson.JsonElement d : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray())
                if (serial.equals(d.getAsJsonObject().get("serial").getAsString())) return d.getAsJsonObject().get("id").getAsString();
        }
        return null;
    }

    private static JsonObject call(String path, String token, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path + (token == null ? "" : "?access_token=" + token)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(path + ": " + c.getResponseCode(), c.getResponseCode() < 300);
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static String base() {
        return "http://127.0.0.1:" + StubServer.port() + "/v2/";
    }
}
