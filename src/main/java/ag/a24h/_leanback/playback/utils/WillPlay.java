package ag.a24h._leanback.playback.utils;

import android.util.Log;

/**
 * Set while a playback start has been asked for and is expected to come, cleared when the start
 * was refused or the selection moved on. The playback screen keeps its loader up only while it is
 * set.
 */
public class WillPlay {
    private static final String TAG = "WillPlay";

    private static boolean willPlay = false;

    public static void set(boolean value) {
        Log.i(TAG, "set: " + value);
        willPlay = value;
    }

    public static boolean get() {
        return willPlay;
    }
}
