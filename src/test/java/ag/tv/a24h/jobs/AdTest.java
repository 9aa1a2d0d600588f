package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;


import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;

import ag.a24h.R;
import ag.advertising.AdPlayDialog;
import stubs.server.StubServer;

/**
 * The film with a pre-roll (the stub's ad server answers its VAST) plays its ad first, through AdStarter,
 * AdManager, VastLoader and AdPlay, with the ad's impression and tracking back at the ad server, then the film.
 * Android's part: the platform's media player of the ad's VideoView gets ready and reaches the end of the ad.
 */
public class AdTest extends LeanbackSession {
    /** The user took the Premium promo key, whose library holds the film. */
    @BeforeClass
    public static void premium() throws Exception {
        Viewer.promoKey("FREEMONTH");
    }

    @Test
    public void theFilmsPreRollPlaysThenTheFilm() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        remote.press("wait 1500", "DOWN", "wait 500", "RIGHT", "RIGHT", "wait 500", "OK");
        assertTrue(remote.waitFor("Climbers caught by a winter storm.", 5000)); // the film's card (Mountain Echo)
        remote.press("wait 1000", "OK");
        for (long end = System.currentTimeMillis() + 10000; !(ShadowDialog.getLatestDialog() instanceof AdPlayDialog) && System.currentTimeMillis() < end; )
            remote.settle(50);
        Dialog ad = ShadowDialog.getLatestDialog();
        ShadowVideoView video = shadowOf((android.widget.VideoView) ad.findViewById(R.id.adVideo));
        assertEquals("http://127.0.0.1:18080/hls/ad/3.m3u8", video.getVideoURIString());

        video.getOnPreparedListener().onPrepared(null);
        remote.settle(1000);
        video.getOnCompletionListener().onCompletion(null);
        for (long end = System.currentTimeMillis() + 10000; !"http://127.0.0.1:18080/hls/vod/3.m3u8".equals(playerUri()) && System.currentTimeMillis() < end; )
            remote.settle(50);
        assertEquals("http://127.0.0.1:18080/hls/vod/3.m3u8", playerUri());
        List<String> tracking = StubServer.adTracking();
        assertTrue(tracking.toString(), tracking.containsAll(List.of("3/impression", "3/start", "3/complete")));
    }
}
