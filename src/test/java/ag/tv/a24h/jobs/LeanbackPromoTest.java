package ag.tv.a24h.jobs;

import static org.junit.Assert.assertTrue;

import ag.a24h.settings2.Settings2Activity;

import org.junit.Test;

/** A promo card of the home rows runs its destination: the Offers card of a packet opens that packet's page. */
public class LeanbackPromoTest extends LeanbackSession {
    @Test
    public void offerCardOpensItsPacket() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        view("row/4");
        assertTrue(String.join("|", remote.texts()), remote.waitFor("Offers", 3000));
        remote.press("wait 1000", "OK", "wait 2000");
        assertTrue(remote.current().getClass().getName(), remote.current() instanceof Settings2Activity);
        assertTrue(String.join("|", remote.texts()), remote.waitFor("Premium", 3000));
    }
}
