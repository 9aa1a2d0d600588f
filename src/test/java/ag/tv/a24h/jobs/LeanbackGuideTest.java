package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h.api.Auth;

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
        remote.press("wait 1500", "OK", "wait 2000", "UP", "wait 1500", "RIGHT", "UP", "wait 1000", "OK", "wait 1500");
        long now = start("channels/1/schedules/current?");
        long before = start("channels/1/schedules/current?ts=" + (now - 1) + "&");
        assertEquals("http://127.0.0.1:18080/hls/live/1.m3u8?ts=" + before, playerUri());
    }

    /** The start of the programme the stub's guide answers for the query. */
    private static long start(String query) throws Exception {
        String json = Viewer.call("GET", query + "access_token=" + Auth.getCurrentToken().access_token, null, null);
        return JsonParser.parseString(json).getAsJsonObject().get("timestamp").getAsLong();
    }
}
