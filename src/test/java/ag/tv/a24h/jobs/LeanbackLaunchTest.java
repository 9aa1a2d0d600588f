package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.Profiles;
import ag.a24h.dialog.NotificationDialog;
import ag.a24h.pages.ProfileActivity;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.host.Remote;
import stubs.server.StubServer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * The launch actions of the leanback start screen as the launcher sends them, each in a new process that holds only
 * what the app stored (the device signed in by the app, the saved profile restored); the session's own start is the
 * cold start of HOME. Then the main screen that a launch opened, and the links it takes while it runs.
 */
public class LeanbackLaunchTest extends LeanbackSession {
    @Test
    public void launchActionsLandWhereTheyAsk() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));

        launch("CHANNEL", "channel/3", null);
        assertEquals("http://127.0.0.1:18080/hls/live/3.m3u8", playerUri());
        assertEquals("1", Profiles.current.id);

        launch("VIDEOPLAY", "content/1/play", null);
        assertEquals("http://127.0.0.1:18080/hls/vod/1.m3u8", playerUri());

        launch("SEARCH", null, null);
        assertTrue(remote.waitFor("Введите название", 3000));

        launch("SCHEDULE", null, null);
        assertTrue(EpgPlayDialog.isShow);

        launch("NOTIFICATION", "program/77", "{\"id\":77,\"title\":\"Match tonight\",\"body\":\"Starts at nine\"}");
        // the push's dialog, under the user's own message
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof NotificationDialog && dialog.isShowing()
                && "Starts at nine".equals(((TextView) dialog.findViewById(R.id.description)).getText().toString())));

        // the child profile the user has, not a new one
        launch("PROFILE_TYPE", "profile_type/2", null);
        assertEquals("2", Profiles.current.id);

        // support's page, with the network the app loaded as it signed in
        open(new Intent(RuntimeEnvironment.getApplication(), InitAppActivity.class).setAction("SETTINGS").setData(Uri.parse("content://ag.tv.a24h/settings/6")));
        assertTrue(String.join("|", remote.texts()), remote.waitFor("IP: 127.0.0.1", 5000));

        // a link that starts the process: Android hands it to the main screen
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("content://ag.tv.a24h/channels/2")).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals("http://127.0.0.1:18080/hls/live/2.m3u8", playerUri());
    }

    /** A TV that never signed in goes to the login; logged in, the profile choice, then the channel with that profile. */
    @Test
    public void aNewTvLogsInAndChoosesItsProfileBeforeTheChannel() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
        GlobalVar.GlobalVars().setPrefStr("last_profile", "");
        open(new Intent(RuntimeEnvironment.getApplication(), InitAppActivity.class).setAction("CHANNEL").setData(Uri.parse("content://ag.tv.a24h/channel/3")));
        assertTrue(remote.current().getClass().getName(), remote.current() instanceof Login2Activity);
        assertTrue(remote.waitFor("Войдите по номеру телефона", 3000));
        remote.press("OK", "OK", "text 5550102000", "OK", "RIGHT", "OK", "wait 500");
        remote.press("text " + StubServer.lastOtp("75550102000"), "OK").settle(2000);
        assertTrue(remote.current().getClass().getName(), remote.current() instanceof ProfileActivity);
        assertTrue(remote.waitFor("Mum", 3000));
        remote.press("OK").settle(3000);
        assertTrue(remote.current().getClass().getName(), remote.current() instanceof MainActivity);
        assertEquals("http://127.0.0.1:18080/hls/live/3.m3u8", playerUri());
        assertEquals("3", Profiles.current.id);
        assertEquals("3", GlobalVar.GlobalVars().getPrefStr("last_profile", ""));
    }

    /** The rows load under a card that a launch opened, once it closes or a link finds nothing. */
    @Test
    public void theRowsComeUnderALaunchedCard() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        launch("VIDEO", "video/1", null);
        assertTrue(remote.waitFor("A family drives across the country.", 3000));
        remote.press("BACK");
        assertTrue(remote.waitFor("Live now", 5000));

        launch("VIDEO", "video/1", null);
        view("video/99");
        assertTrue(remote.waitFor("Live now", 5000));
    }

    /** The update link on the running main screen: closed, the screen goes on; the update asks for the storage, which granted, the newer build downloads and goes to the installer. */
    @Test
    public void theUpdateLinkClosesOrDownloadsOnceStorageIsGranted() throws Exception {
        // Android's part: the public folders lie in the external storage, and the process's FileProvider reads its
        // roots anew (Robolectric keeps the class, with the roots of an earlier test's storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        assertTrue(remote.waitFor("Live now", 5000));
        StubServer.offerUpdate(true);
        view("update/0");
        assertTrue(remote.waitFor("Доступна новая версия приложения 1001", 3000));
        remote.press("DOWN", "OK"); // Закрыть
        assertFalse(remote.texts().contains("Закрыть"));

        view("update/0");
        remote.press("OK"); // Обновить
        remote.press("RIGHT", "OK"); // the storage's confirmation: Обновить
        // Android's part: the permission dialog, where the user grants the storage
        ShadowActivity.PermissionsRequest asked = shadowOf(remote.current()).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(asked.requestedPermissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        remote.current().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a24h-1001.apk");
        Viewer.until(remote, apk::exists, 5000);
        Intent[] installer = new Intent[1];
        Viewer.until(remote, () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (Intent.ACTION_VIEW.equals(i.getAction())) installer[0] = i;
            return installer[0] != null;
        }, 5000);
        // the installer, another app, reads the package through the content URI it is granted
        assertEquals("content", installer[0].getScheme());
        assertTrue((installer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        StubServer.offerUpdate(false);
    }

    /** A profile link on the running main screen switches the profile: the main screen stays, with the profile's rows. */
    @Test
    public void aProfileLinkKeepsTheMainScreen() throws Exception {
        assertTrue(remote.waitFor("10. Night Club", 5000));
        view("profile/2");
        Viewer.until(remote, () -> "2".equals(Profiles.current.id), 5000);
        remote.settle(1500);
        assertTrue(remote.current() instanceof MainActivity);
        assertFalse(remote.current().isFinishing());
        assertTrue(remote.waitFor("Live now", 3000));
        assertFalse(remote.texts().contains("10. Night Club"));
    }

    /** A launch action with its link (a path of content://ag.tv.a24h) and push, as a new start of InitAppActivity. */
    private void launch(String action, String path, String push) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InitAppActivity.class).setAction(action)
                .setData(path == null ? null : Uri.parse("content://ag.tv.a24h/" + path));
        if (push != null) intent.putExtra("notification", push);
        open(intent);
        assertTrue(remote.current().getClass().getName(), remote.current() instanceof MainActivity);
    }

    /** An intent that Android starts a new process of the app with: the last process's session gone, its preferences kept. */
    private void open(Intent intent) throws Exception {
        Session.end();
        remote = new Remote().open(intent);
        remote.settle(3000);
    }
}
