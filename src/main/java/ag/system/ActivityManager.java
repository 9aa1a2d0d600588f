package ag.system;

import ag.a24h.Login2Activity;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.settings2.Settings2Activity;

import android.app.Activity;
import android.util.Log;

/**
 * Holds the activity classes that the shared code opens without knowing the build: the start
 * (login) activity, the main screen, the profile picker and the payment pages.
 */
public class ActivityManager {
    private static final String TAG = ActivityManager.class.getSimpleName();

    /**
     * Activity that starts the application (restart, 401, logout). The TV build sets its own
     * login activity in ag.tv.a24h.a24hApplication before the base onCreate runs.
     */
    public static Class<?> startActivity = Login2Activity.class;

    public static Class<?> profileActivity = ProfileActivity.class;

    public static Class<?> paymentActivity = Settings2Activity.class;

    /**
     * Main screen that deep links open; set by the launcher activity of the build.
     */
    private static Class<? extends Activity> mainActivity = null;

    public static void setMainActivity(Class<? extends Activity> activity) {
        Log.i(TAG, "setMainActivity: " + (activity == null ? "null" : activity.getName()));
        mainActivity = activity;
    }

    public static Class<? extends Activity> getMainActivity() {
        return mainActivity;
    }
}
