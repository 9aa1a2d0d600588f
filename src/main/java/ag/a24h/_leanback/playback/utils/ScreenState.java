package ag.a24h._leanback.playback.utils;

import android.util.Log;

/**
 * Whether the player fills the screen (full-screen playback) or runs as the preview behind the
 * home screen.
 */
public class ScreenState {
    private static final String TAG = "ScreenState";

    private static boolean fullScreen = false;

    public static boolean isFullScreen() {
        return fullScreen;
    }

    public static void setFullScreen(boolean value) {
        if (fullScreen != value)
            Log.i(TAG, "setFullScreen: " + value);
        fullScreen = value;
    }
}
