package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.Profiles;
import ag.a24h.dialog.NotificationDialog;
import ag.tv.a24h.host.Remote;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launch actions of the leanback start screen as the launcher sends them, each as at a fresh start (the profile
 * not chosen yet: the saved one is restored); the session's own start is the cold start of HOME.
 */
public class LeanbackLaunchTest extends LeanbackSession {
    @Test
    public void launchActionsLandWhereTheyAsk() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));

        launch("CHANNEL", "channel/3", null);
        assertEquals("http://127.0.0.1:18080/hls/live/3.m3u8", playerUri());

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
    }

    /** A launch action with its link (a path of content://ag.tv.a24h) and push, as a new start of InitAppActivity. */
    private void launch(String action, String path, String push) throws Exception {
        Profiles.current = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InitAppActivity.class).setAction(action)
                .setData(path == null ? null : Uri.parse("content://ag.tv.a24h/" + path));
        if (push != null) intent.putExtra("notification", push);
        remote = new Remote().open(intent);
        remote.settle(3000);
        assertTrue(remote.current().getClass().getName(), remote.current() instanceof MainActivity);
    }
}
