package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.a24h.v4.vod.VodActivity;
import ag.tv.a24h.host.AppTest;
import ag.tv.a24h.host.Remote;

/** Issue 9: playing a video in VodActivity, opened as its callers open it (the "video" and "episode_id" extras). */
public class VodPlayTest extends AppTest {
    private final Remote remote = new Remote();

    @Before
    public void signIn() throws Exception {
        Viewer.signIn(remote);
    }

    /** The video as the callers load it (Video.one) and the intent they put it in. */
    private Intent play(long videoId, long episodeId) throws Exception {
        AtomicReference<Video> video = new AtomicReference<>();
        Video.one(videoId, new Video.LoaderOne() {
            @Override
            public void onLoad(Video v) {
                video.set(v);
            }

            @Override
            public void onError(int code, Message message) {
                throw new AssertionError("videos/" + videoId + ": " + code);
            }
        });
        Viewer.until(remote, () -> video.get() != null, 5000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodActivity.class);
        intent.putExtra("video", video.get());
        intent.putExtra("episode_id", episodeId);
        return intent;
    }

    @Test
    public void playHandsTheStubsStreamToThePlayer() throws Exception {
        remote.open(play(1, 0));
        PlayerView view = remote.current().findViewById(R.id.Video);
        Player player = view.getPlayer();
        MediaItem item = player.getCurrentMediaItem();
        assertEquals("http://127.0.0.1:18080/hls/vod/1.m3u8", String.valueOf(item.localConfiguration.uri));
        assertTrue(remote.texts().contains("The Long Road"));
    }

    /** An episode of a series the viewer's packets don't hold (a deep link opens it so): the server's refusal, then back. */
    @Test
    public void aVideoOutsideThePacketsIsRefused() throws Exception {
        remote.open(play(2, 2101));
        assertTrue(remote.waitFor("is not in your packets", 3000));
        remote.press("DOWN", "OK");
        Viewer.run(remote, 500);
        assertTrue(remote.current() instanceof EventsActivity && !(remote.current() instanceof VodActivity));
    }
}
