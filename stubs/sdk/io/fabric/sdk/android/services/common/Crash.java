// Stand-in for Fabric (io.fabric.sdk.android:fabric, legacy Fabric repository, not served here).
// Only the member the app calls.
package io.fabric.sdk.android.services.common;

public abstract class Crash {

    public static class FatalException extends RuntimeException {
        public FatalException(String message) {
            super(message);
        }
    }
}
