package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.v5.program.ProgramActivity;
import ag.tv.a24h.host.AppTest;
import ag.tv.a24h.host.Remote;

/** The programme card (ProgramActivity, "program_id" as its callers put it) with the programme's airings. */
public class ProgramCardTest extends AppTest {
    private final Remote remote = new Remote();
    private RecyclerView airings;

    @Before
    public void signIn() throws Exception {
        Viewer.signIn(remote);
    }

    private void openCard(int programId) throws Exception {
        remote.open(new Intent(RuntimeEnvironment.getApplication(), ProgramActivity.class).putExtra("program_id", programId));
        Viewer.run(remote, 1000);
        airings = remote.current().findViewById(R.id.scheduleList);
    }

    /** The start (Unix seconds) of the focused airing: its list id is channel * 10^10 + start (Schedule.getScheduleId). */
    private long focusedStart() {
        View view = remote.current().getWindow().getDecorView().findFocus();
        return airings.getChildItemId(view) % 10_000_000_000L;
    }

    /** LEFT on the remote: the app's keys first, then the view system's focus step to the airing before. */
    private void left() throws Exception {
        View before = remote.current().getWindow().getDecorView().findFocus();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            remote.current().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_DPAD_LEFT));
        View now = remote.current().getWindow().getDecorView().findFocus();
        if (now == before && now != null && now.focusSearch(View.FOCUS_LEFT) != null) now.focusSearch(View.FOCUS_LEFT).requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void okOnAPastAiringPlaysItFromTheArchive() throws Exception {
        // Programme 1 ("Morning News") is on channel 1, which the viewer's packet holds with 3 days of archive.
        openCard(1);
        assertTrue(remote.texts().containsAll(java.util.List.of("Morning News", "News, 2024", "Morning News: News, 2024")));
        left();
        long start = focusedStart();
        assertTrue(start > 0 && start < System.currentTimeMillis() / 1000 - 30 * 60);
        remote.press("OK");
        Viewer.run(remote, 500);
        assertTrue(remote.current() instanceof PlayActivity);
        Intent intent = remote.current().getIntent();
        assertEquals("PLAYBACK", intent.getAction());
        // The stub's schedule ids are channel * 10^9 + start minute.
        assertEquals(String.valueOf(1_000_000_000L + start / 60), intent.getStringExtra("schedule"));
    }

    /** The first airing of channel 1 on the oldest day of its archive started at midnight, before the archive's depth (3 days). */
    @Test
    public void anAiringBeyondTheArchiveDepthIsRefused() throws Exception {
        String day = LocalDate.now().minusDays(3).toString();
        JsonObject first = JsonParser.parseString(Viewer.call("GET", "channels/1/schedule?date=" + day + "&access_token="
                + Auth.currentToken.access_token, null, null)).getAsJsonArray().get(0).getAsJsonObject();
        openCard(first.getAsJsonObject("program").get("id").getAsInt());
        long start = first.get("timestamp").getAsLong();
        for (int i = 0; i < 100 && focusedStart() != start; i++) left();
        assertEquals(start, focusedStart());
        remote.press("OK");
        Viewer.run(remote, 300);
        assertTrue(remote.current() instanceof ProgramActivity);
        assertTrue(remote.waitFor("нет в архиве", 1000));
    }
}
