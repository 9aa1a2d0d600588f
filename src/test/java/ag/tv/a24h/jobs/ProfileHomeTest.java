package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ag.a24h.home.HomeActivity;
import ag.a24h.home.wraper.PromoChannel;
import ag.a24h.home.wraper.PromoVideo;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.R;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.views.InputActivity;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.host.AppTest;
import ag.tv.a24h.host.Remote;

/**
 * Issue 8: after login the profile screen (ProfileActivity, as Login2Activity opens it), the choice of a profile
 * leading to the home rows (HomeActivity), a new profile and its rename, a home card, the parental PIN before settings.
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

    @Test
    public void aNewProfileOfATypeIsListedAndRenamed() throws Exception {
        remote.press("RIGHT", "RIGHT", "OK");
        assertTrue(remote.waitFor("Child", 5000));
        remote.press("OK");
        assertTrue(remote.waitFor("Adult 3", 5000));
        // OK held down on the focused profile (Dad) offers its actions; Remote's keys don't reach a dialog's list,
        // so "rename" is chosen on the list itself
        remote.current().getCurrentFocus().performLongClick();
        remote.settle(300);
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        actions.performItemClick(actions.getChildAt(2), 2, 2);
        remote.settle(1000);
        assertTrue(remote.current() instanceof InputActivity);
        remote.press("OK");
        // the on-screen keyboard keeps the D-pad to itself: its "next" button is pressed directly
        remote.current().findViewById(R.id.btnNext).performClick();
        remote.settle(1000);
        assertTrue(remote.waitFor("Dad1", 5000));
        assertTrue(remote.current() instanceof ProfileActivity);
    }

    @Test
    public void aHomeCardOpensWhatItNames() throws Exception {
        toHome();
        // the first card, the wide promo of the stub's video 1 (no episodes)
        remote.press("OK");
        remote.settle(2000);
        assertTrue(remote.current() instanceof SingleActivity);
        assertTrue(remote.texts().contains("The Long Road"));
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
