package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Video;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.tv.a24h.host.AppTest;
import ag.tv.a24h.host.Remote;

/** OK on "watch" of a video's archive screen plays it in VodActivity, when the viewer's packets open its source. */
public class VodPlayTest extends AppTest {
    private final Remote remote = new Remote();

    @Before
    public void signIn() throws Exception {
        Viewer.signIn(remote);
    }

    /** The archive screen of a video as a home card opens it (AtvFragment.playVideo): Single for one episode or none, else Multi. */
    private void openArchive(long videoId) throws Exception {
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
        Class<?> screen = video.get().episodes.length <= 1 ? SingleActivity.class : MultiActivity.class;
        remote.open(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("video", video.get()).putExtra("episode_id", 0L));
        remote.settle(1000);
    }

    @Test
    public void watchPlaysTheStubsStream() throws Exception {
        openArchive(1);
        remote.press("OK");
        Viewer.until(remote, () -> remote.current() instanceof VodActivity, 5000);
        PlayerView view = remote.current().findViewById(R.id.Video);
        Viewer.until(remote, () -> view.getPlayer() != null && view.getPlayer().getCurrentMediaItem() != null, 5000);
        assertEquals("http://127.0.0.1:18080/hls/vod/1.m3u8", String.valueOf(view.getPlayer().getCurrentMediaItem().localConfiguration.uri));
        assertTrue(remote.texts().contains("The Long Road"));
    }

    /** A series in a source that only Premium opens, which the viewer hasn't: no player; that packet is offered. */
    @Test
    public void aVideoOutsideThePacketsOffersItsPacket() throws Exception {
        openArchive(2);
        remote.press("OK");
        assertTrue(remote.waitFor("Пакет «Premium»", 5000));
        assertTrue(remote.current() instanceof Settings2Activity);
        assertTrue(remote.texts().contains("Premium films"));
    }
}
