package ag.a24h._leanback.playback.utils;

import android.util.Log;

/**
 * Flags of the last playback failure. error is raised when the player reported a stream error and
 * cleared by the player once it plays again; ad is raised when an advert failed to play and
 * cleared at the next start.
 */
public class PlaybackErrorManager {
    private static final String TAG = "PlaybackErrorManager";

    private static PlaybackErrorManager instance;

    public static PlaybackErrorManager getInstance() {
        if (instance == null)
            instance = new PlaybackErrorManager();
        return instance;
    }

    private boolean error = false;
    private boolean ad = false;

    private PlaybackErrorManager() {
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        Log.i(TAG, "setError: " + error);
        this.error = error;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        Log.i(TAG, "setAd: " + ad);
        this.ad = ad;
    }
}
