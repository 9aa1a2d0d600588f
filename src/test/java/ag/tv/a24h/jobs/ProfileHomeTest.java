package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ag.a24h.home.HomeActivity;
import ag.a24h.home.wraper.PromoChannel;
import ag.a24h.home.wraper.PromoVideo;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.PlayActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.v5.archive.BrowserActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.a24h.views.InputActivity;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.host.AppTest;
import ag.tv.a24h.host.Remote;

/**
 * After login the profile screen (ProfileActivity, as Login2Activity opens it), the choice of a profile
 * leading to the home rows (HomeActivity), a new profile and its rename, the home cards of each kind, the parental PIN
 * before settings.
 */
public class ProfileHomeTest extends AppTest {
    private Remote remote;

    @Before
    public void signedIn() throws Exception {
        Session.signIn();
        remote = new Remote().open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("FirstStart", true));
        assertTrue(remote.waitFor("Kid", 5000));
    }

    @Test
    public void choosingAProfileOpensHomeWithTheChannelsAndVideos() throws Exception {
        toHome();
        assertTrue(remote.texts().contains("Live now"));
        assertTrue(remote.texts().contains("Films and series"));
        assertEquals(3, count(PromoChannel.class));
        assertEquals(3, count(PromoVideo.class));
    }

    /** A film link whose last part is no number, as Login2Activity forwards it to the profile choice: the start goes on to home. */
    @Test
    public void aVideoLinkWithoutANumberGoesOnToHome() throws Exception {
        remote.open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).setAction("VIDEO")
                .setData(Uri.parse("a24h://ag.tv.a24h/video/long-road")).putExtra("FirstStart", true));
        assertTrue(remote.waitFor("Kid", 5000));
        toHome();
    }

    @Test
    public void aNewProfileOfATypeIsListedAndRenamed() throws Exception {
        remote.press("RIGHT", "RIGHT", "OK");
        assertTrue(remote.waitFor("Child", 5000));
        remote.press("OK");
        assertTrue(remote.waitFor("Adult 3", 5000));
        // OK held down on the focused profile (Dad) offers its actions (Remote has no held key: a long press);
        // the third, "rename", is chosen with the remote
        remote.current().getCurrentFocus().performLongClick();
        remote.settle(300);
        remote.press("DOWN", "DOWN", "OK");
        remote.settle(1000);
        assertTrue(remote.current() instanceof InputActivity);
        // the focused key ("1"), then down the keyboard's rows to its buttons and right to "next"
        remote.press("OK", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "RIGHT", "OK");
        remote.settle(1000);
        assertTrue(remote.waitFor("Dad1", 5000));
        assertTrue(remote.current() instanceof ProfileActivity);
    }

    @Test
    public void homeCardsOpenWhatTheyName() throws Exception {
        toHome();
        // the wide promos: the stub's video 1 (no episodes), channel 2, packet 2
        opens(SingleActivity.class, "The Long Road");
        remote.press("RIGHT", "RIGHT");
        opens(Settings2Activity.class, "Пакет «Premium»");
        // down the rows to the TV shows (programmes), then to the picks: programme 4, filter 2, channel 1
        remote.press("DOWN", "DOWN", "DOWN", "DOWN");
        opens(ProgramActivity.class, "Morning News");
        remote.press("DOWN", "RIGHT");
        opens(BrowserActivity.class, "Films and series");
        remote.press("RIGHT", "OK");
        for (int i = 0; i < 30 && !(remote.current() instanceof PlayActivity); i++) remote.settle(100);
        assertTrue(remote.current() instanceof PlayActivity);
    }

    @Test
    public void aWrongParentalCodeKeepsSettingsClosed() throws Exception {
        GlobalVar.GlobalVars().setPrefBoolean("settings_restrictions_parent_controls", true);
        GlobalVar.GlobalVars().setPrefBoolean("settingsAccess", true);
        remote.press("DOWN", "OK");
        assertTrue(remote.waitFor("Введите ПИН-код", 5000));
        remote.press("0", "0", "0", "0", "OK");
        assertTrue(remote.waitFor("Неверный ПИН-код", 2000));
        assertTrue(remote.current() instanceof ProfileActivity);
        assertTrue(remote.texts().contains("Введите ПИН-код"));
    }

    @After
    public void processEnds() throws Exception {
        if (remote != null) remote.settle(1000);
        Session.end();
    }

    private void toHome() throws Exception {
        remote.press("OK");
        for (int i = 0; i < 50 && !(remote.current() instanceof HomeActivity); i++) remote.settle(100);
        assertTrue(remote.current() instanceof HomeActivity);
        remote.settle(2000);
    }

    /** OK on the focused card opens the screen with the text; BACK returns to the home rows. */
    private void opens(Class<?> screen, String text) throws Exception {
        remote.press("OK");
        for (int i = 0; i < 30 && !screen.isInstance(remote.current()); i++) remote.settle(100);
        assertTrue(remote.current().getClass().getName(), screen.isInstance(remote.current()));
        assertTrue(remote.waitFor(text, 3000));
        remote.press("BACK");
        assertTrue(remote.current() instanceof HomeActivity);
    }

    /** The items of the home row whose list has an adapter of the class. */
    private int count(Class<?> adapter) {
        List<RecyclerView> lists = new ArrayList<>();
        lists(remote.current().getWindow().getDecorView(), lists);
        for (RecyclerView list : lists)
            if (adapter.isInstance(list.getAdapter())) return list.getAdapter().getItemCount();
        return -1;
    }

    private static void lists(View view, List<RecyclerView> out) {
        if (view instanceof RecyclerView) out.add((RecyclerView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lists(((ViewGroup) view).getChildAt(i), out);
    }
}
