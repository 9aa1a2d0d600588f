/*
 * Checks DataMain after the load ApiSession runs at login: its catalog, packet and tariff lookups,
 * a subscription the stub server refuses with 402, and that the data reloaded afterwards still
 * lacks it, and that payment is offered.
 */
package ag.a24h.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ag.a24h.api.ApiSession;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;

import org.junit.Test;

/** DataMain's lookups after the load the app runs at login, for the demo user on the free Basic packet. */
public class DataMainTest extends ApiSession {
    @Test
    public void lookupsAfterLoad() {
        DataMain data = DataMain.instance();
        assertEquals(0, data.getCatalogs()[0].getId());
        assertEquals("Movies", data.getCatalog(2).name);
        assertEquals(1, data.getBase().packet.getId());
        assertEquals(2, data.getAvailablePackets().length);
        assertTrue(data.isTariffs(1));
        assertEquals(0, data.getTrifs());
        assertNull(data.getSubscription(2));
    }

    /** Premium costs 299 and the balance is 0: the subscription is refused and nothing opens. */
    @Test
    public void unpaidSubscriptionChangesNothing() throws Exception {
        // Stays 0 until a callback runs; onLoad writes -1, so an unexpected success also ends the
        // wait but then fails the 402 check.
        int[] error = new int[1];
        Users.subscribe(2, new Subscription.Loader() {
            public void onLoad(Subscription[] subscriptions) { error[0] = -1; }
            public void onError(int code, Message message) { error[0] = code; }
        });
        await(() -> error[0] != 0);
        assertEquals(402, error[0]);
        boolean[] done = new boolean[1];
        // Reloads through loadLightData, so the checks below see data fetched after the refused
        // request rather than the login load.
        DataMain.instance().loadLightData(new DataMain.Loader() {
            public void onLoad() { done[0] = true; }
            public void onInfo(String info) { }
            public void onError(int code, Message message) { }
        });
        await(() -> done[0]);
        assertNull(DataMain.instance().getSubscription(2));
        assertFalse(DataMain.instance().isTariffs(2));
        assertNull(DataMain.instance().get(5));
    }

    @Test
    public void paymentIsOfferedToAUserWithAnAccount() {
        assertTrue(Users.allowPayment());
        assertTrue(Users.payAvailable);
    }
}
