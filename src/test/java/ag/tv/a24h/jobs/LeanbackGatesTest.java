package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.playback.dialog.ChannelNumberDialog;
import ag.a24h.dialog.NumbersDialog;
import ag.common.tools.GlobalVar;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The player's own gates: a channel outside the user's packets offers its packet, paid by a pay system's QR code; an 18+
 * channel asks for the parental PIN.
 */
public class LeanbackGatesTest extends LeanbackSession {
    @Test
    public void channelWithoutAccessOffersItsPacket() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        remote.press("wait 1500", "OK", "wait 2000", "2", "0");
        Dialog dialog = dialogAfterNumberEntry();
        assertTrue(dialog instanceof PayDialog && dialog.isShowing());
        assertTrue(remote.texts().contains("Premium"));
        assertEquals("http://127.0.0.1:18080/hls/live/1.m3u8", playerUri());

        // subscribe it: the balance is short, so a pay system is chosen; the bank card shows the payment's QR code
        remote.press("OK", "wait 1000", "RIGHT", "OK"); // the confirmation's Подключить
        assertTrue(remote.waitFor("Выберите способ оплаты", 5000));
        remote.press("OK"); // Bank card
        assertTrue(remote.waitFor("Open the camera of your phone and point it at the code", 5000));
        ImageView qrCode = ShadowDialog.getLatestDialog().findViewById(R.id.qrcode);
        Viewer.until(remote, () -> qrCode.getDrawable() instanceof BitmapDrawable, 5000);
    }

    @Test
    public void adultChannelAsksForThePin() throws Exception {
        GlobalVar.GlobalVars().setPrefBoolean("ageAccess", true); // parental control on, as its setting stores it
        assertTrue(remote.waitFor("Live now", 5000));
        remote.press("wait 1500", "OK", "wait 2000", "1", "0");
        Dialog dialog = dialogAfterNumberEntry();
        assertTrue(String.valueOf(dialog), dialog instanceof NumbersDialog && dialog.isShowing());
        assertEquals("http://127.0.0.1:18080/hls/live/1.m3u8", playerUri());
    }

    /** The dialog that opens once the channel number entry has timed out (its own 3 s timer). */
    private Dialog dialogAfterNumberEntry() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (ShadowDialog.getLatestDialog() instanceof ChannelNumberDialog && System.currentTimeMillis() < end) {
            remote.settle(200);
        }
        remote.settle(1000);
        return ShadowDialog.getLatestDialog();
    }
}
