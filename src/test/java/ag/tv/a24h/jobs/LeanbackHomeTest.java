package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.playback.utils.ScreenState;

import org.junit.Test;

/** The leanback main screen shows the stub's start row set; a channel of its rows plays in the player and the remote's digits switch channels. */
public class LeanbackHomeTest extends LeanbackSession {
    @Test
    public void channelFromTheRowsPlaysAndDigitsSwitchIt() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        assertTrue(remote.current() instanceof MainActivity);
        assertTrue(remote.texts().contains("1. First News"));

        remote.press("wait 1500", "OK", "wait 2000");
        assertTrue(ScreenState.isFullScreen());
        assertEquals("http://127.0.0.1:18080/hls/live/1.m3u8", playerUri());

        remote.press("2", "wait 3500");
        assertEquals("http://127.0.0.1:18080/hls/live/2.m3u8", playerUri());
    }
}
