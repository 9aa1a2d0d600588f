package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ag.a24h.R;
import ag.a24h.search.SearchActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.TvLoginActivity;
import ag.tv.a24h.host.AppTest;
import ag.tv.a24h.host.Remote;

/** A TV that signed in before, launched with the SEARCH action, comes past the profile choice to the search screen. */
public class SearchTest extends AppTest {
    @After
    public void endProcess() {
        Session.end();
    }

    /** The search screen, on the key sets' first tab. */
    private static Remote search() throws Exception {
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", Session.registerDevice());
        Application app = RuntimeEnvironment.getApplication();
        Intent search = new Intent("SEARCH").addCategory(Intent.CATEGORY_DEFAULT).setPackage(app.getPackageName());
        assertTrue(app.getPackageManager().queryIntentActivities(search, 0).stream().anyMatch(r -> r.activityInfo.name.equals(TvLoginActivity.class.getName())));
        Remote remote = new Remote().open(search.setClass(app, TvLoginActivity.class));
        assertTrue(remote.waitFor("Dad", 5000));
        remote.press("OK");
        assertTrue(remote.waitFor("АБВ", 5000));
        assertEquals(SearchActivity.class, remote.current().getClass());
        return remote;
    }

    @Test
    public void aTypedWordFindsAFilmAndAProgrammeThatOkOpens() throws Exception {
        Remote remote = search();
        // two letters ask nothing; the third finds the film and the programmes whose names hold "the"
        remote.press("text th").settle(1000);
        assertFalse(remote.texts().contains("The Long Road"));
        remote.press("text e");
        assertTrue(String.join("|", remote.texts()), remote.waitFor("Premiere of the Week", 3000) && remote.texts().contains("The Long Road"));
        // up from the key sets to the voice key, right to the results; OK on the film opens its card
        remote.press("UP", "RIGHT", "OK");
        assertTrue(remote.waitFor("Смотреть", 3000));
        assertEquals(SingleActivity.class, remote.current().getClass());
        remote.press("BACK", "RIGHT", "OK").settle(1000);
        assertEquals(ProgramActivity.class, remote.current().getClass());
    }

    @Test
    public void theKeySetsTypeTheirNamesAndTheSpaceAndDeleteKeysWork() throws Exception {
        Remote remote = search();
        remote.press("RIGHT");
        assertEquals("АБВ|123|ABC|0|1|2|3|4|5|6|7|8|9|_|<", String.join("|", remote.texts()));
        remote.press("RIGHT");
        assertEquals("АБВ|123|ABC|A|B|C|D|E|F|G|H|I|J|K|L|M|N|O|P|Q|R|S|T|U|V|W|X|Y|Z|_|<", String.join("|", remote.texts()));
        // on the keys, six a row: Y, Z, "<" (Z gone), "_" (a space), C: "Y C" finds the programme
        remote.press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "OK", "RIGHT", "OK");
        assertTrue(remote.texts().contains("YZ"));
        remote.press("RIGHT", "RIGHT", "OK", "LEFT", "OK", "UP", "UP", "UP", "UP", "OK");
        assertTrue(String.join("|", remote.texts()), remote.waitFor("Comedy Club", 3000) && remote.texts().contains("Y C"));
        // up from the keys' top row, and down from the voice key: the tab of the set shown
        remote.press("UP");
        assertEquals("ABC", ((TextView) remote.current().getCurrentFocus().findViewById(R.id.name)).getText().toString());
        remote.press("UP", "DOWN");
        assertEquals("ABC", ((TextView) remote.current().getCurrentFocus().findViewById(R.id.name)).getText().toString());
    }
}
