// Stand-in for Fabric Crashlytics (com.crashlytics.sdk.android:crashlytics, legacy Fabric
// repository, not served here). Only the members the app calls; the user keys are logged.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "userIdentifier: " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "userEmail: " + email);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "userName: " + name);
    }
}
