package ag.tv.a24h.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import ag.a24h.R;
import ag.a24h.api.Auth;

/**
 * Issue 21: on a Sber device (its maker as such a device reports it) a purchase goes through the device's store pay
 * system (Billing.sberPay → SberWrapper → the Sber SDK's messaging), which answers unpaid: the dialog closes and the
 * packet stays unbought. The TV is signed in as the user of the provider that sells purchases (data.json).
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SberPurchaseTest extends LeanbackSession {
    /** The host's part: the TV reports its maker before the app starts. */
    @Rule
    public final TestRule sberDevice = (base, description) -> new Statement() {
        @Override
        public void evaluate() throws Throwable {
            ShadowBuild.setManufacturer("SberDevice");
            base.evaluate();
        }
    };

    {
        phone = "15550103000";
        profile = "5";
    }

    @Test
    public void aPacketsPurchaseGoesToSberPayAndEndsUnpaid() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        // the films row, its third card (Mountain Echo, of the Premium purchase the user hasn't bought), watch it
        remote.press("wait 1500", "DOWN", "wait 500", "RIGHT", "RIGHT", "wait 500", "OK");
        assertTrue(remote.waitFor(RuntimeEnvironment.getApplication().getString(R.string.icon_menu_title_description), 5000));
        remote.press("OK");
        assertTrue(remote.waitFor("Premiere HD and the film library", 5000)); // the pay dialog lists the purchase
        remote.press("OK"); // buy it: its agreement, accepted
        assertTrue(remote.waitFor(RuntimeEnvironment.getApplication().getString(R.string.settings_support_agreement), 5000));
        remote.press("OK");
        assertTrue(remote.waitFor("SberPay", 5000));
        Dialog sberPay = ShadowDialog.getLatestDialog();
        // the host's dialog takes its first focus as on a touch screen, on the first button (Close): a person moves to Pay
        if (sberPay.getCurrentFocus().getId() == R.id.button_close) remote.press("RIGHT");
        remote.press("OK"); // pay: the invoice goes to the device's Sber services
        for (long end = System.currentTimeMillis() + 5000; sberPay.isShowing() && System.currentTimeMillis() < end; ) remote.settle(50);
        assertFalse(sberPay.isShowing());
        String subscriptions = Viewer.call("GET", "users/self/subscriptions", Auth.getCurrentToken().access_token, null);
        assertFalse(subscriptions.contains("\"packet_id\":2"));
    }
}
