package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Auth;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


/**
 * The guide beside the leanback player (up from the picture): its channel column switches channels, its category column
 * reaches the other categories; right of it, the programmes of the channel, of which a past one plays from the archive.
 */
public class LeanbackGuideTest extends LeanbackSession {
    /** The user took the Premium promo key, so that both channels of the Movies category play. */
    @BeforeClass
    public static void premium() throws Exception {
        Viewer.promoKey("FREEMONTH");
    }

    @Test
    public void channelColumnSwitchesChannel() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        remote.press("wait 1500", "RIGHT", "OK", "wait 2000");
        assertEquals("http://127.0.0.1:18080/hls/live/2.m3u8", playerUri());

        remote.press("UP", "wait 1500");
        assertTrue(ShadowDialog.getLatestDialog() instanceof EpgPlayDialog && EpgPlayDialog.isShow);
        remote.press("DOWN");
        assertTrue(remote.texts().contains("20. Premiere HD"));

        remote.press("OK", "wait 2000");
        assertFalse(EpgPlayDialog.isShow);
        assertEquals("http://127.0.0.1:18080/hls/live/5.m3u8", playerUri());
    }

    @Test
    public void categoryColumnReachesOtherCategories() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        remote.press("wait 1500", "RIGHT", "OK", "wait 2000", "UP", "wait 1500");
        // left of the Movies channels, the categories: down to Kids, whose channels show beside it
        remote.press("LEFT", "DOWN", "wait 1000");
        assertTrue(String.join("|", remote.texts()), remote.texts().contains("3. Cartoon Land"));
        remote.press("RIGHT", "OK", "wait 2000");
        assertEquals("http://127.0.0.1:18080/hls/live/3.m3u8", playerUri());
    }

    @Test
    public void pastProgrammePlaysFromTheArchive() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        // the programme on now and the one before it, taken while the one on now has a minute left for the keys
        long left = end(schedule("")) - System.currentTimeMillis() / 1000;
        if (left < 60) Viewer.run(remote, (left + 1) * 1000);
        JsonObject now = schedule("");
        JsonObject before = schedule("ts=" + (now.get("timestamp").getAsLong() - 1) + "&");
        // the first card shows its preview and keys are taken again (blocked while a start is asked): OK opens it
        Viewer.until(remote, () -> previewShows() && !WinTools.isBlockKeyEvents(), 10000);
        remote.press("OK");
        Viewer.until(remote, ScreenState::isFullScreen, 5000);
        remote.press("UP");
        // the guide's programme panel shows the programme on now before it takes the keys, then the one before
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.schedule_time);
        Viewer.until(remote, () -> shown.getText().toString().equals(times(now)), 5000);
        remote.press("RIGHT", "UP");
        Viewer.until(remote, () -> shown.getText().toString().equals(times(before)), 5000);
        remote.press("OK", "wait 1500");
        assertEquals("http://127.0.0.1:18080/hls/live/1.m3u8?ts=" + before.get("timestamp").getAsLong(), playerUri());
    }

    private static boolean previewShows() {
        try {
            return !exoPlayer().getCurrentTimeline().isEmpty();
        } catch (Exception noPlayerYet) {
            return false;
        }
    }

    /** The programme of channel 1 the stub's guide answers for the query. */
    private static JsonObject schedule(String query) throws Exception {
        String json = Viewer.call("GET", "channels/1/schedules/current?" + query + "access_token=" + Auth.getCurrentToken().access_token, null, null);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static long end(JsonObject schedule) {
        return schedule.get("timestamp").getAsLong() + schedule.get("duration").getAsLong();
    }

    /** A programme's times as the guide shows them. */
    private static String times(JsonObject schedule) {
        return TimeFunc.dataShort().format(schedule.get("timestamp").getAsLong() * 1000) + " - " + TimeFunc.dataShort().format(end(schedule) * 1000);
    }
}
