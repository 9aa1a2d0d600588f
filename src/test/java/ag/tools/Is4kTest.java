/*
 * Runs with a plain Application, so the app's own application class is not started. It checks that
 * app_name resolves from the app's resources and that Is4k.isSupport() answers false in the
 * sandbox.
 */
package ag.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Is4kTest {
    @Test
    public void noHevcDecoderMeansNo4k() {
        assertEquals("24h TV", RuntimeEnvironment.getApplication().getString(ag.tv.a24h.R.string.app_name));
        assertFalse(Is4k.isSupport());
    }
}
