package ag.tv.a24h.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsActivity;

import com.google.gson.Gson;

/**
 * Issue 21: on a Sber device (its maker as such a device reports it) a packet's purchase goes through the device's
 * store pay system (Billing.sberPay → SberWrapper → the Sber SDK's messaging), which answers unpaid: the dialog
 * closes and the packet stays unbought.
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

    @Test
    public void aPacketsPurchaseGoesToSberPayAndEndsUnpaid() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        // the pay dialog hands the activity's pay flow the purchase of the Premium packet
        Purchase premium = new Gson().fromJson("{\"id\": 2, \"name\": \"Premium\"}", Purchase.class);
        ((EventsActivity) remote.current()).call("pay_can_subscribe", 0, premium);
        assertTrue(remote.waitFor("SberPay", 5000));
        Dialog sberPay = ShadowDialog.getLatestDialog();
        sberPay.findViewById(R.id.button_ok).performClick(); // pay: the invoice goes to the device's Sber services
        for (long end = System.currentTimeMillis() + 5000; sberPay.isShowing() && System.currentTimeMillis() < end; ) remote.settle(50);
        assertFalse(sberPay.isShowing());
        String subscriptions = Viewer.call("GET", "users/self/subscriptions", Auth.getCurrentToken().access_token, null);
        assertFalse(subscriptions.contains("\"packet_id\":2"));
    }
}
