package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.dialog.LanguageDialog;
import ag.a24h._leanback.playback.dialog.PlaySourcesDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.models.contents.Content;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;

import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The leanback player's own choices: the audio language of a channel, a showing from the archive, and a film that goes on where it was left. */
public class LeanbackPlayerTest extends LeanbackSession {
    /** The first channel has two audio languages (the stub's playlist lists them): its button row's language choice asks the player for the second. */
    @Test
    public void theSecondAudioLanguageIsChosenFromTheButtonRow() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        remote.press("wait 1500", "OK", "wait 3000", "OK", "RIGHT", "RIGHT", "OK");
        assertTrue(ShadowDialog.getLatestDialog() instanceof LanguageDialog);
        assertTrue(remote.texts().containsAll(Arrays.asList("English", "German")));

        remote.press("DOWN", "OK");
        TrackSelectionOverride chosen = exoPlayer().getTrackSelectionParameters().overrides.values().iterator().next();
        assertEquals("de", chosen.mediaTrackGroup.getFormat(0).language);
    }

    /** DOWN on the seek bar opens the showings of the programme on now in the channels' archive; the one chosen plays from its start. */
    @Test
    public void aShowingOfTheProgrammeIsChosenFromThePlayList() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        remote.press("wait 1500", "OK", "wait 3000", "DOWN", "wait 500", "DOWN", "wait 1500");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PlaySourcesDialog && dialog.isShowing());
        assertTrue(remote.texts().contains("First News"));

        remote.press("OK", "wait 2000");
        assertFalse(dialog.isShowing());
        String uri = playerUri();
        assertTrue(uri, uri.startsWith("http://127.0.0.1:18080/hls/live/1.m3u8?ts="));
        // a showing that has ended, not the live edge
        assertTrue(Long.parseLong(uri.substring(uri.indexOf("ts=") + 3)) <= System.currentTimeMillis() / 1000 - 3600);
    }

    /** A film watched past 2:30 and left: played again, the player starts it where the player's reports to the stub left it; paused, the device's other sounds come back. */
    @Test
    public void aFilmPlaysOnFromWhereItWasLeft() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        remote.press("wait 2000"); // the preview of the focused channel starts before the viewer goes on to a film
        assertEquals(0, playFilm());
        assertTrue(ScreenState.isFullScreen());
        assertEquals("http://127.0.0.1:18080/hls/vod/1.m3u8", playerUri());
        exoPlayer().seekTo(150_000); // the viewer has watched two and a half minutes
        long end = System.currentTimeMillis() + 20000;
        while (metadata().history == null && System.currentTimeMillis() < end) remote.settle(1000);
        remote.press("BACK", "wait 1000");
        assertFalse(ScreenState.isFullScreen());

        long saved = playFilm();
        assertTrue(String.valueOf(saved), saved >= 150 && saved < 170);
        assertEquals("http://127.0.0.1:18080/hls/vod/1.m3u8", playerUri());
        long position = exoPlayer().getCurrentPosition() / 1000;
        assertTrue(saved + " " + position, position >= saved && position <= saved + 5);

        remote.press("OK", "wait 1000", "OK", "wait 500"); // the controls, then their pause button
        assertFalse(exoPlayer().getPlayWhenReady());
        // the system, notification and ring sounds, muted while the film played, are back
        assertFalse(((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_RING));
    }

    /** Plays the film as its card's play button does (ContentFragment.playMetaData): from the history of its metadata, which it answers. */
    private long playFilm() throws Exception {
        Content.Metadata metadata = metadata();
        long seconds = metadata.history == null ? 0 : metadata.history.seconds;
        PlaybackManager.getPlaybackManager().playbackMetadata("content", seconds, metadata, film, true, () -> { }, () -> { });
        remote.settle(3000);
        return seconds;
    }

    private Content film;

    /** The film's metadata as the card loads it. */
    private Content.Metadata metadata() throws Exception {
        Content.Metadata[] metadata = new Content.Metadata[1];
        Content.one("1", new Content.LoaderOne() {
            public void onLoad(Content content) {
                film = content;
                content.metadata(new Content.Metadata.Loader() {
                    public void onLoad(Content.Metadata loaded) { metadata[0] = loaded; }
                    public void onError(int code, Message message) { }
                });
            }
            public void onError(int code, Message message) { }
        });
        long end = System.currentTimeMillis() + 5000;
        while (metadata[0] == null && System.currentTimeMillis() < end) remote.settle(50);
        return metadata[0];
    }
}
