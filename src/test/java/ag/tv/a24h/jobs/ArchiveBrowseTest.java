package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ag.a24h.api.models.Video;
import ag.a24h.home.HomeActivity;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.a24h.v5.program.ProgramBrowserActivity;
import ag.tv.a24h.host.AppTest;
import ag.tv.a24h.host.Remote;

/** From the home cards, a series' seasons and episodes, and the programme browser of the programme filter card. */
public class ArchiveBrowseTest extends AppTest {
    private final Remote remote = new Remote();

    /** The user took the Premium promo key, which opens the series (the stub's video 2). */
    @BeforeClass
    public static void premium() throws Exception {
        Viewer.promoKey("FREEMONTH");
    }

    @Before
    public void home() throws Exception {
        Viewer.signIn(remote);
        remote.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        assertTrue(remote.waitFor("Films and series", 5000));
        remote.settle(1500);
    }

    /** The series' card lists both seasons with all their episodes, UP from the first goes back to play; OK on the second episode of season 2 plays it. */
    @Test
    public void seriesEpisodesPlay() throws Exception {
        remote.press("DOWN", "DOWN", "RIGHT", "OK");
        Viewer.until(remote, () -> remote.current() instanceof MultiActivity, 5000);
        assertTrue(remote.waitFor("Storm", 5000));
        assertTrue(remote.texts().containsAll(List.of("1 сезон", "The Pier", "Low Tide", "Lighthouse", "2 сезон", "Return")));
        // into the first season's episodes and UP back to the play button
        remote.press("DOWN", "wait 300");
        assertFalse(remote.focused().contains("#playButton"));
        remote.press("UP", "wait 300");
        assertTrue(remote.focused().contains("#playButton"));
        remote.press("DOWN", "DOWN", "RIGHT", "OK");
        Viewer.until(remote, () -> remote.current() instanceof VodActivity, 5000);
        Video video = (Video) remote.current().getIntent().getSerializableExtra("video");
        assertEquals("Storm", video.get(remote.current().getIntent().getLongExtra("episode_id", 0)).title);
    }

    /** OK on the programme filter card (the last of the picks): its browser, the filter's genres beside the grid. */
    private void openProgrammeFilter() throws Exception {
        remote.press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "RIGHT", "RIGHT", "RIGHT", "OK");
        Viewer.until(remote, () -> remote.current() instanceof ProgramBrowserActivity, 5000);
        assertTrue(remote.waitFor("Thriller", 5000));
    }

    /** A genre of the programme filter lists its programmes, OK opens one. */
    @Test
    public void programmeBrowserGenreOpensAProgramme() throws Exception {
        openProgrammeFilter();
        // down past the filter itself and News to Drama
        remote.press("DOWN", "DOWN", "wait 500");
        assertTrue(remote.waitFor("Classic Film Hour", 3000));
        assertFalse(remote.texts().contains("Morning News"));
        remote.press("RIGHT", "wait 300", "OK");
        Viewer.until(remote, () -> remote.current() instanceof ProgramActivity, 5000);
        assertEquals(4, remote.current().getIntent().getIntExtra("program_id", 0));
        assertTrue(remote.waitFor("Classic Film Hour", 3000));
    }

    /** The card opens on the grid of the top programme filter itself, the programmes of all its genres; OK opens one. */
    @Test
    public void theTopFilterItselfListsAllItsProgrammes() throws Exception {
        openProgrammeFilter();
        assertTrue(remote.waitFor("Classic Film Hour", 3000));
        assertTrue(remote.texts().contains("Morning News"));
        remote.press("RIGHT", "wait 300", "OK");
        Viewer.until(remote, () -> remote.current() instanceof ProgramActivity, 5000);
        assertEquals(1, remote.current().getIntent().getIntExtra("program_id", 0));
    }
}
