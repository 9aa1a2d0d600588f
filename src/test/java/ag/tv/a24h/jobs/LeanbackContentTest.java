package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.Managers.AuthManager;
import ag.a24h.R;
import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Users;
import ag.a24h.dialog.NumbersDialog;
import ag.common.tools.GlobalVar;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The content card of the leanback main screen: a film of the rows opens its card and plays from it; buying what the
 * user's packets don't hold offers the packet, and the pay gates (CommonV3Activity.payCheck) turn a guest to sign-in
 * and refuse a wrong parental PIN.
 */
public class LeanbackContentTest extends LeanbackSession {
    @Test
    public void filmCardShowsItsDetailsAndWatchPlaysIt() throws Exception {
        openCard(0);
        assertTrue(remote.waitFor("The Long Road", 3000)); // the preview behind the card
        assertTrue(remote.texts().contains("A family drives across the country."));
        assertTrue(remote.focused().contains(string(R.string.icon_menu_title_play)));

        remote.press("OK");
        for (long end = System.currentTimeMillis() + 5000; !ScreenState.isFullScreen() && System.currentTimeMillis() < end; ) remote.settle(50);
        assertTrue(ScreenState.isFullScreen());
        // the stub's segments don't decode, so the player restarts the stream over and over: it holds the address at times
        long end = System.currentTimeMillis() + 5000;
        while (!"http://127.0.0.1:18080/hls/vod/1.m3u8".equals(playerUri()) && System.currentTimeMillis() < end) remote.settle(50);
        assertEquals("http://127.0.0.1:18080/hls/vod/1.m3u8", playerUri());
    }

    @Test
    public void guestBuyingAnEpisodeIsAskedToSignIn() throws Exception {
        boolean[] guest = new boolean[1];
        AuthManager.guestAuth("guest", () -> guest[0] = true, null); // the app's own guest sign-in of this TV
        for (long end = System.currentTimeMillis() + 5000; !guest[0] && System.currentTimeMillis() < end; ) remote.settle(50);
        assertTrue(Users.isGuest());
        openCard(1);
        remote.press("DOWN", "wait 1100", "OK"); // Seasons: the episodes of the series
        assertTrue(remote.waitFor("The Pier", 3000));
        remote.press("wait 500", "OK");
        assertTrue(awaitDialog(PayDialog.class));

        remote.press("OK");
        assertTrue(awaitDialog(AuthDialog.class));
        assertTrue(remote.texts().contains(string(R.string.settings_pay_auth_phone)));
    }

    /** Seasons chosen on the series' card: RIGHT opens its episodes, as OK does. */
    @Test
    public void rightOnSeasonsOpensTheEpisodes() throws Exception {
        openCard(1);
        remote.press("DOWN", "wait 1100", "RIGHT");
        assertTrue(remote.waitFor("The Pier", 3000));
    }

    @Test
    public void wrongPinRefusesToPay() throws Exception {
        // parental control guards the purchases, as its settings store it
        GlobalVar.GlobalVars().setPrefBoolean("settings_restrictions_parent_controls", true);
        GlobalVar.GlobalVars().setPrefBoolean("settingsAccess", true);
        openCard(2);
        remote.press("OK"); // watch a film outside the packets: its packet is offered
        assertTrue(awaitDialog(PayDialog.class));

        remote.press("OK");
        assertTrue(awaitDialog(NumbersDialog.class));
        remote.press("text 0000", "OK", "wait 1000");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof NumbersDialog && dialog.isShowing());
        assertEquals("", ((TextView) dialog.findViewById(R.id.t1)).getText().toString());
    }

    /** From the channels row down to the films and series row, right to the card, and OK on it. */
    private void openCard(int index) throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        remote.press("wait 1500", "DOWN", "wait 500");
        for (int i = 0; i < index; i++) remote.press("RIGHT");
        remote.press("wait 500", "OK");
        assertTrue(remote.waitFor(string(R.string.icon_menu_title_description), 5000));
    }

    /** Settles until a dialog of the type shows (at most 5 s); true if it does. */
    private boolean awaitDialog(Class<? extends Dialog> type) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; remote.settle(50)) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (type.isInstance(dialog) && dialog.isShowing()) return true;
        }
        return false;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
