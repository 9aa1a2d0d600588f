package ag.tv.a24h.jobs;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.system.InitAppActivity;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.tv.a24h.host.AppTest;
import ag.tv.a24h.host.Remote;
import stubs.server.StubServer;

import android.app.ActivityThread;
import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Base of the leanback job tests: this TV signed in before (the demo user's device registered on the stub with the
 * adult profile) and a new process of the app holds only what it stored then (device_id_24h, token, last_profile);
 * the leanback start screen opens with a HOME intent, the app signs the device in and DeepLinkManger leads on to
 * MainActivity.
 */
public abstract class LeanbackSession extends AppTest {
    protected Remote remote;
    /** The user this TV signed in as (the demo user of data.json) and that user's adult profile. */
    protected String phone = "15550102000", profile = "1";

    @Before
    public void start() throws Exception {
        stored();
        remote = new Remote().open(new Intent(RuntimeEnvironment.getApplication(), InitAppActivity.class).setAction("HOME"));
    }

    /** A new process of this TV: the preferences that the app stored when it signed in, nothing else. */
    protected void stored() throws Exception {
        RuntimeEnvironment.getApplication(); // the process starts with its Application
        // as at a fresh start: tests in one JVM share the app's statics
        ScreenState.setFullScreen(false);
        WinTools.blockKeyEvents(false);
        Session.end();
        post("otps", "phone=" + phone);
        String token = field(post("auth/otp", "phone=" + phone + "&token=" + StubServer.lastOtp(phone)), "access_token");
        String deviceId = field(post("users/self/devices?access_token=" + token, "serial=leanback-test&name=TV&profile_id=" + profile), "id");
        try {
            // the Night add-on, so that its 18+ channel plays behind the parental PIN (a key is taken once per server run)
            post("users/self/promokeys?access_token=" + token, "key=NIGHT7");
        } catch (IOException alreadyActive) {
            // the key was activated by an earlier test of the class
        }
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", deviceId);
        GlobalVar.GlobalVars().setPrefStr("token", token);
        GlobalVar.GlobalVars().setPrefStr("last_profile", profile);
    }

    /**
     * A deep link VIEW content://ag.tv.a24h/PATH as the launcher sends it while the main screen runs: Android hands it to
     * the single-task MainActivity (onNewIntent).
     */
    protected void view(String path) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("content://ag.tv.a24h/" + path));
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnNewIntent(remote.current(), link);
        remote.settle(1500);
    }

    /** The address of the media item the leanback player was given, or null. */
    protected static String playerUri() throws Exception {
        if (PlayerSelector.getPlayerSelector() == null) return null;
        ExoPlayer exoPlayer = exoPlayer();
        MediaItem item = exoPlayer == null ? null : exoPlayer.getCurrentMediaItem();
        return item == null || item.localConfiguration == null ? null : item.localConfiguration.uri.toString();
    }

    /** The ExoPlayer inside the leanback player that PlayerSelector holds. */
    protected static ExoPlayer exoPlayer() throws Exception {
        Object player = PlayerSelector.getPlayerSelector().getPlayer();
        Field exo = player.getClass().getDeclaredField("player");
        exo.setAccessible(true);
        return (ExoPlayer) exo.get(player);
    }

    private static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.port() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A top-level string field of a JSON answer (the first one of that name). */
    private static String field(String json, String name) {
        return json.replaceFirst("^.*?\"" + name + "\":\"([^\"]*)\".*$", "$1");
    }
}
