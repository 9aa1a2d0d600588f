package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.playback.dialog.EpgPlayDialog;

import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** The guide beside the leanback player (up from the picture): its channel column switches channels. */
public class LeanbackGuideTest extends LeanbackSession {
    /** The user took the Premium promo key, so that both channels of the Movies category play. */
    @BeforeClass
    public static void premium() throws Exception {
        Viewer.call("POST", "otps", null, "phone=15550102000");
        String token = JsonParser.parseString(Viewer.call("POST", "auth/otp", null, "phone=15550102000&token=" + StubServer.lastOtp("15550102000")))
                .getAsJsonObject().get("access_token").getAsString();
        Viewer.call("POST", "users/self/promokeys", token, "key=FREEMONTH");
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
}
