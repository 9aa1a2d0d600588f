/*
 * Requests the audio focus for media playback when switched on and gives it up when switched off,
 * through one static switch shared by the whole app. setEnable keeps the last state in a static
 * flag, so repeated calls with the same value do nothing. On Android O and later it builds an
 * AudioFocusRequest and keeps it until it abandons it; older releases use the listener-based
 * calls.
 */
package ag.a24h._leanback.system.audio;

import ag.common.tools.WinTools;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/**
 * Holds the audio focus while the player plays and gives it back when it stops.
 */
public class AudioFocusManager {
    private static final String TAG = AudioFocusManager.class.getSimpleName();

    private static boolean enabled = false;
    private static AudioFocusRequest request;
    private static final AudioManager.OnAudioFocusChangeListener listener =
            focusChange -> Log.i(TAG, "focusChange: " + focusChange);

    public static void setEnable(boolean enable) {
        // A second call with the same value returns here, so the focus is requested at most once
        // per switch-on.
        if (enabled == enable) return;
        Context context = WinTools.getContext();
        if (context == null) return;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        // The flag changes only after a context and an audio manager are found, so a call made
        // without them leaves the state as it was and a later call can try again.
        enabled = enable;
        Log.i(TAG, "setEnable: " + enable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (enable) {
                request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                .build())
                        .setOnAudioFocusChangeListener(listener)
                        .build();
                // The request object is kept in the static field because abandonAudioFocusRequest
                // must get the same object that requested the focus.
                audioManager.requestAudioFocus(request);
            } else if (request != null) {
                audioManager.abandonAudioFocusRequest(request);
                request = null;
            }
        } else {
            if (enable)
                audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            else
                audioManager.abandonAudioFocus(listener);
        }
    }
}
