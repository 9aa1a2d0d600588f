package ag.a24h.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.a24h.common.EventsActivity;
import ag.a24h.tools.DataMain;
import ag.tv.a24h.host.AppTest;

import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Base of the API rule tests: the demo user signed in with login and password, and DataMain loaded, as the app does after login. */
public abstract class ApiSession extends AppTest {
    protected EventsActivity activity;

    @Before
    public void signIn() throws Exception {
        activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
        Auth.setToken(null); // signed out: a token of an earlier server is unknown to this one
        boolean[] done = new boolean[1];
        Users.network(new Users.NetworkLoad() {
            public void onLoad(Users.Network network) { Users.network = network; done[0] = true; }
            public void onError(int code, Message message) { }
        });
        await(() -> done[0]);
        done[0] = false;
        Auth.login("15550102000", "demo1234", new Auth.accessToken() {
            public void onLoad(Auth.Token token) { Auth.setToken(token); done[0] = true; }
            public void onError(int code, Message message) { }
        });
        await(() -> done[0]);
        done[0] = false;
        Users.self(new Users.UserLoad() {
            public void onLoad(Users user) { done[0] = true; }
            public void onError(int code, Message message) { }
        });
        await(() -> done[0]);
        done[0] = false;
        DataMain.instance().load(new DataMain.Loader() {
            public void onLoad() { done[0] = true; }
            public void onInfo(String info) { }
            public void onError(int code, Message message) { }
        });
        await(() -> done[0]);
    }

    /** Runs the main looper until the condition holds (answers of the stub server arrive on it). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
