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
        assertTrue(remote.texts().contains("The Long Road"));
        assertTrue(remote.texts().contains("A family drives across the country."));
        assertTrue(remote.focused().contains(string(R.string.icon_menu_title_play)));

        remote.press("OK", "wait 1000");
        assertTrue(ScreenState.isFullScreen());
        // the stub's segments don't decode, so the player restarts the stream over and over: it holds the address at times
        long end = System.currentTimeMillis() + 5000;
        while (!"http://127.0.0.1:18080/hls/vod/1.m3u8".equals(playerUri()) && System.currentTimeMillis() < end) remote.settle(50);
        assertEquals("http://127.0.0.1:18080/hls/vod/1.m3u8", playerUri());
    }

    @Test
    public void guestBuyingAnEpisodeIsAskedToSignIn() throws Exception {
        AuthManager.guestAuth("guest", null, null); // the app's own guest sign-in of this TV
        remote.settle(1500);
        assertTrue(Users.isGuest());
        openCard(1);
        remote.press("DOWN", "wait 1500", "OK", "wait 1500"); // Seasons: the episodes of the series
        assertTrue(remote.texts().contains("The Pier"));
        remote.press("OK", "wait 2500");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog);

        remote.press("OK", "wait 1500");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof AuthDialog && dialog.isShowing());
        assertTrue(remote.texts().contains(string(R.string.settings_pay_auth_phone)));
    }

    @Test
    public void wrongPinRefusesToPay() throws Exception {
        // parental control guards the purchases, as its settings store it
        GlobalVar.GlobalVars().setPrefBoolean("settings_restrictions_parent_controls", true);
        GlobalVar.GlobalVars().setPrefBoolean("settingsAccess", true);
        openCard(2);
        remote.press("OK", "wait 2500"); // watch a film outside the packets: its packet is offered
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog);

        remote.press("OK", "wait 1500", "text 0000", "OK", "wait 1500");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof NumbersDialog && dialog.isShowing());
        assertEquals("", ((TextView) dialog.findViewById(R.id.t1)).getText().toString());
    }

    /** From the channels row down to the films and series row, right to the card, and OK on it. */
    private void openCard(int index) throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        remote.press("wait 1500", "DOWN", "wait 500");
        for (int i = 0; i < index; i++) remote.press("RIGHT");
        remote.press("wait 500", "OK", "wait 2500");
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
