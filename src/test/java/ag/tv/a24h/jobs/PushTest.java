/*
 * Sends a data push the way the platform hands it over: first a broadcast to the app's receiver,
 * then the messaging service that receiver starts, which the test builds and runs itself because
 * Robolectric only records service starts. With the session signed in and home open, the test
 * checks the push's three outputs in turn: the dialog text on home, the posted notification and
 * the launcher preview row. OK on the dialog should then open the programme.
 */
package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import androidx.tvprovider.media.tv.TvContractCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import ag.a24h.home.HomeActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.tv.a24h.host.AppTest;
import ag.tv.a24h.host.Remote;

/**
 * A data push, handed over as Google Play services and Android do (the c2dm broadcast to the manifest's
 * receiver, then the messaging service it starts), posts its notification and its launcher row and offers its dialog
 * on home, whose action opens the programme.
 */
public class PushTest extends AppTest {
    @Test
    public void aDataPushIsShownAndItsActionOpensTheItem() throws Exception {
        Session.signIn();
        Remote remote = new Remote().open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("from", "100000000000").putExtra("google.message_id", "0:1")
                .putExtra("type", "program").putExtra("value", "4").putExtra("notification_title", "Tonight")
                .putExtra("description", "The match starts at nine").putExtra("action", "Open"));
        Intent started = null;
        // Each settle lets the receiver run, and getNextStartedService takes the next recorded
        // start. Other services are skipped until the messaging event appears, for at most 100 ×
        // 50 ms = 5 s.
        for (int i = 0; i < 100 && (started == null || !"com.google.firebase.MESSAGING_EVENT".equals(started.getAction())); i++) {
            remote.settle(50);
            started = shadowOf(app).getNextStartedService();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
        // The class comes from the intent's component, so the test never names the service.
        // startCommand hands it the same intent with start id 1.
        Robolectric.buildService(service, started).create().startCommand(0, 1);

        assertTrue(remote.waitFor("The match starts at nine", 5000));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // get(0) is the first notification posted, so this holds only while the push posts the
        // test's first one.
        assertEquals("Tonight", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        boolean row = false;
        // The launcher row is seen only as an insert through the content resolver. Once any insert
        // into PreviewPrograms has the expected title, the flag stays true.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements())
            row |= insert.getUri().equals(TvContractCompat.PreviewPrograms.CONTENT_URI) && "Tonight id:20000".equals(insert.getContentValues().getAsString("title"));
        assertTrue(row);

        remote.press("OK");
        assertTrue(remote.waitFor("Classic Film Hour", 5000));
        assertTrue(remote.current() instanceof ProgramActivity);
    }
}
