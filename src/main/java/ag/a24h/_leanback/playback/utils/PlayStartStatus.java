package ag.a24h._leanback.playback.utils;

import android.util.Log;

/**
 * Where the running playback was started from: the home screen preview, the EPG or the play list
 * of the sources dialog.
 */
public enum PlayStartStatus {
    home, epg, playlist;

    private static final String TAG = "PlayStartStatus";

    private static PlayStartStatus status = home;

    public static void setStatus(PlayStartStatus value) {
        Log.i(TAG, "setStatus: " + value);
        status = value;
    }

    public static PlayStartStatus getStatus() {
        return status;
    }
}
