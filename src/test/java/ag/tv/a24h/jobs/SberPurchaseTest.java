package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import ag.a24h.R;
import ag.a24h._leanback.dialog.OfferDialog;
import ag.a24h.api.Auth;
import stubs.server.StubServer;

/**
 * On a Sber device (its maker as such a device reports it) a purchase goes through the device's store pay
 * system (Billing.sberPay → SberWrapper → the Sber SDK's messaging), which answers unpaid: the dialog closes and the
 * packet stays unbought. On an ordinary TV the offer dialog lists the provider's pay systems; the one chosen shows the
 * transaction's QR code and its instructions while the payment waits. The TV is signed in as the user of the provider
 * that sells purchases (data.json).
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SberPurchaseTest extends LeanbackSession {
    /**
     * The host's part: the TV reports its maker before the app starts (a Sber device for the SberPay job); each job is
     * a TV of its own on a fresh backend, the user's devices and purchases as data.json has them.
     */
    @Rule
    public final TestRule tv = (base, description) -> new Statement() {
        @Override
        public void evaluate() throws Throwable {
            StubServer.start(StubServer.port());
            if (description.getMethodName().contains("SberPay")) ShadowBuild.setManufacturer("SberDevice");
            base.evaluate();
        }
    };

    {
        phone = "15550103000";
        profile = "5";
    }

    @Test
    public void aPacketsPurchaseGoesToSberPayAndEndsUnpaid() throws Exception {
        buyTheFilm();
        assertTrue(remote.waitFor("SberPay", 5000));
        Dialog sberPay = ShadowDialog.getLatestDialog();
        // the host's dialog takes its first focus as on a touch screen, on the first button (Close): a person moves to Pay
        if (sberPay.getCurrentFocus().getId() == R.id.button_close) remote.press("RIGHT");
        remote.press("OK"); // pay: the invoice goes to the device's Sber services
        for (long end = System.currentTimeMillis() + 5000; sberPay.isShowing() && System.currentTimeMillis() < end; ) remote.settle(50);
        assertFalse(sberPay.isShowing());
        assertFalse(subscriptions().contains("\"packet_id\":2"));
    }

    @Test
    public void onAnOrdinaryTvTheChosenPaySystemShowsItsQrCodeUntilPaid() throws Exception {
        buyTheFilm();
        assertTrue(remote.waitFor("Pay by card", 5000));
        assertTrue(remote.texts().contains("Send request"));
        OfferDialog offer = (OfferDialog) ShadowDialog.getLatestDialog();
        remote.press("OK"); // the card: the transaction's QR code and how to pay while it waits
        assertTrue(remote.waitFor("Open the camera of your phone and point it at the code", 5000));
        ImageView qrCode = offer.findViewById(R.id.qrcode);
        Viewer.until(remote, () -> qrCode.getVisibility() == View.VISIBLE && qrCode.getDrawable() != null, 5000);
        assertTrue(offer.isShowing());
        assertEquals("in_progress", offer.getTransactionInfo().status);

        assertTrue(StubServer.markPaid(StubServer.lastTransaction()));
        Viewer.until(remote, () -> !offer.isShowing(), 15000); // the next look at the status
        assertTrue(offer.getPaymentSuccess());
        assertTrue(subscriptions().contains("\"packet_id\":2"));
    }

    /** The films row, its third card (Mountain Echo, of the Premium purchase the user hasn't bought): watch it, buy it. */
    private void buyTheFilm() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        remote.press("wait 1500", "DOWN", "wait 500", "RIGHT", "RIGHT", "wait 500", "OK");
        assertTrue(remote.waitFor(RuntimeEnvironment.getApplication().getString(R.string.icon_menu_title_description), 5000));
        remote.press("OK");
        assertTrue(remote.waitFor("Premiere HD and the film library", 5000)); // the pay dialog lists the purchase
        remote.press("OK"); // buy it: its agreement, accepted
        assertTrue(remote.waitFor(RuntimeEnvironment.getApplication().getString(R.string.settings_support_agreement), 5000));
        remote.press("OK");
    }

    private static String subscriptions() throws Exception {
        return Viewer.call("GET", "users/self/subscriptions", Auth.getCurrentToken().access_token, null);
    }
}
