/*
 * Reports whether Google Play services are usable, asking GoogleApiAvailabilityLight with the
 * application context; without a context it returns false.
 */
package ag.common.wrapper;

import ag.common.tools.WinTools;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

/**
 * Tells whether Google Play services can be used on this device (push, Firebase).
 */
public class GMSWrapper {
    private static final String TAG = GMSWrapper.class.getSimpleName();

    public static boolean gmsServer() {
        Context context = WinTools.getContext();
        if (context == null)
            return false;
        int result = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
        Log.i(TAG, "isGooglePlayServicesAvailable: " + result);
        // Any other code, such as services missing or outdated, counts as unavailable.
        return result == ConnectionResult.SUCCESS;
    }
}
