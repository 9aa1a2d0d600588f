package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ag.a24h.R;
import ag.a24h._leanback.activities.MainActivity;
import ag.tv.a24h.host.AppTest;
import ag.tv.a24h.host.Remote;

/**
 * The launcher places the app's widget and asks it to update (APPWIDGET_UPDATE to the manifest's receiver);
 * it shows the banners of the signed-in user's promo filter with their pictures, and a click on one starts the app with the banner's link.
 */
public class WidgetTest extends AppTest {
    @Test
    public void updateShowsTheBannersAndAClickOpensOne() throws Exception {
        Session.signIn();
        Application app = RuntimeEnvironment.getApplication();
        new Remote();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        widgets.bindAppWidgetIdIfAllowed(7, new ComponentName(app.getPackageName(), "ag.tv.a24h.widget.A24hWidget"));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7}));
        View view = null;
        // the texts come first, then each banner's picture as the stub sends it
        for (int i = 0; i < 100 && (view == null || picture(view, R.id.image1) == null || picture(view, R.id.image2) == null); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            view = shadowOf(widgets).getViewFor(7);
        }
        // the banners of the stub's filter 9802: the film "Mountain Echo", then the channel "First News"
        assertEquals("Mountain Echo", ((TextView) view.findViewById(R.id.text1)).getText().toString());
        assertEquals("First News", ((TextView) view.findViewById(R.id.text2)).getText().toString());
        assertNotNull(picture(view, R.id.image1));
        assertNotNull(picture(view, R.id.image2));
        // no debt: its block is hidden, with its lines
        assertEquals(View.GONE, view.findViewById(R.id.debt).getVisibility());
        assertNotNull(view.findViewById(R.id.debt).findViewById(R.id.debt_description));
        view.findViewById(R.id.button1).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("content://ag.tv.a24h/videos/3", String.valueOf(opened.getData()));
        assertEquals("ag.tv.a24h.TvLoginActivity", opened.getComponent().getClassName());

        // the app's start by that link: the signed-in device, a profile chosen, then the banner's film on the main screen
        Remote remote = new Remote().open(opened);
        assertTrue(remote.waitFor("Dad", 3000));
        remote.press("OK");
        assertTrue(String.join("|", remote.texts()), remote.waitFor("Climbers caught by a winter storm.", 8000));
        assertTrue(remote.current() instanceof MainActivity);
    }

    private static Object picture(View widget, int id) {
        return ((ImageView) widget.findViewById(id)).getDrawable();
    }
}
