package ag.common.wrapper;

import ag.a24h.R;
import ag.common.tools.WinTools;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase start and analytics events. Every call does nothing while Firebase could not be
 * initialised (no Google Play services or no Firebase configuration in the build).
 */
public class FirebaseWrapper {
    private static final String TAG = FirebaseWrapper.class.getSimpleName();

    private static FirebaseAnalytics analytics = null;

    public static void initFireBase() {
        Context context = WinTools.getContext();
        if (context == null || !GMSWrapper.gmsServer())
            return;
        FirebaseApp app = FirebaseApp.initializeApp(context);
        Log.i(TAG, "initFireBase: " + (app == null ? "no configuration" : app.getName()));
        if (app != null)
            analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * User properties of the build: application id and version.
     */
    public static void initProperty() {
        if (analytics == null)
            return;
        Context context = WinTools.getContext();
        analytics.setUserProperty("app", context.getString(R.string.app_id));
        analytics.setUserProperty("version", String.valueOf(context.getResources().getInteger(R.integer.ver)));
        Log.i(TAG, "initProperty");
    }

    public static void logEvent(String name) {
        if (analytics == null)
            return;
        Log.i(TAG, "logEvent: " + name);
        analytics.logEvent(name, new Bundle());
    }
}
