package ag.a24h._leanback.system.audio;

import ag.common.tools.WinTools;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * The device's audio streams around the app's playback.
 */
public class AudioSystem {
    private static final String TAG = AudioSystem.class.getSimpleName();
    private static final AudioSystem instance = new AudioSystem();

    public static AudioSystem getInstance() {
        return instance;
    }

    /**
     * Mutes the other sound streams (system, notification, ring) while a playback runs, so only
     * the player is heard.
     */
    public void muteAll() {
        Context context = WinTools.getContext();
        if (context == null) return;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        Log.i(TAG, "muteAll");
        for (int stream : new int[]{AudioManager.STREAM_SYSTEM, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING}) {
            try {
                audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, 0);
            } catch (SecurityException e) {
                // do-not-disturb forbids changing these streams
                Log.i(TAG, "muteAll: " + e.getMessage());
            }
        }
    }

    /**
     * Gives the streams that muteAll silenced their sound back, when the playback pauses or stops
     * or its screen closes.
     */
    public void unmuteAll() {
        Context context = WinTools.getContext();
        if (context == null) return;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        Log.i(TAG, "unmuteAll");
        for (int stream : new int[]{AudioManager.STREAM_SYSTEM, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING}) {
            try {
                audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0);
            } catch (SecurityException e) {
                Log.i(TAG, "unmuteAll: " + e.getMessage());
            }
        }
    }
}
