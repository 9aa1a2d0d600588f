package ag.tv.a24h.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import androidx.tvprovider.media.tv.TvContractCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import ag.a24h.api.models.contents.ScheduleContent;

/**
 * After the TV boots (BOOT_COMPLETED to the manifest's receivers), the alarm they set starts the
 * recommendations service, which writes the app's launcher channel with its logo and a programme row; a live channel
 * that plays is kept in Watch Next at its position within the programme.
 */
public class LauncherRowsTest extends LeanbackSession {
    @Test
    public void bootWritesTheChannelAndRowsAndPlaybackWatchNext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        remote.settle(100);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        Intent run = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(run.getComponent().getClassName());
        Robolectric.buildService(service, run).create().startCommand(0, 1);
        for (int i = 0; i < 100 && inserted(TvContractCompat.PreviewPrograms.CONTENT_URI, "type", "4") == null; i++) remote.settle(50);
        // the row goes into the channel that the service wrote, after its logo (ic_round decoded)
        assertTrue(inserted(TvContractCompat.PreviewPrograms.CONTENT_URI, "type", "4") != null);

        // the home rows' first card plays its channel beside the rows: once the player has the stream's live window, its
        // next progress tick keeps the channel in Watch Next (an OK before that restarts the player, whose position in
        // this host then stays unknown)
        Viewer.until(remote, () -> inserted(TvContractCompat.WatchNextPrograms.CONTENT_URI, "type", "6") != null, 60000);
        ContentValues watchNext = inserted(TvContractCompat.WatchNextPrograms.CONTENT_URI, "type", "6");
        long position = watchNext.getAsLong("last_playback_position_millis");
        ScheduleContent programme = ScheduleContent.getScheduleContentCurrent();
        assertTrue(String.valueOf(position), position >= 0 && position <= (programme.endTime() - programme.startTime()) * 1000L);
    }

    /** The last row written to the TV provider at the uri with the value, or null. */
    private static ContentValues inserted(Uri uri, String key, String value) {
        ContentValues found = null;
        for (ShadowContentResolver.InsertStatement insert : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements())
            if (insert.getUri().equals(uri) && value.equals(insert.getContentValues().getAsString(key))) found = insert.getContentValues();
        return found;
    }
}
