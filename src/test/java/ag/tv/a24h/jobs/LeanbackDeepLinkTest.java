package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Deep links to the running leanback main screen (search and settings: LeanbackSearchTest), and the start by a link it doesn't know. */
public class LeanbackDeepLinkTest extends LeanbackSession {
    @Test
    public void channelVideoAndRowLinks() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        remote.settle(2500); // the preview of the card the rows select first
        // a channel of the TV's channel list, by its number
        view("channel/0?display_number=3");
        remote.settle(2000);
        assertEquals("http://127.0.0.1:18080/hls/live/3.m3u8", playerUri());

        // a video of the older catalogue: where it lives now (external/videos), its card over the player
        view("video/1");
        assertTrue(String.join("|", remote.texts()), remote.waitFor("A family drives across the country.", 4000));

        // one row of the home rows alone, in place of the card
        view("row/2");
        remote.settle(1000);
        assertTrue(String.join("|", remote.texts()), remote.waitFor("Films and series", 3000) && !remote.texts().contains("Live now"));
    }

    @Test
    public void unknownLinkStartsTheHomeRows() throws Exception {
        remote.open(new Intent(Intent.ACTION_VIEW, Uri.parse("content://ag.tv.a24h/nowhere/5"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(remote.current() instanceof MainActivity);
        assertTrue(String.join("|", remote.texts()), remote.waitFor("Live now", 5000));
    }
}
