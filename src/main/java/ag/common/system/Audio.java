package ag.common.system;

import ag.common.tools.WinTools;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/**
 * Looks up the audio outputs of the device (type and encodings, e.g. HDMI with AC3) once and
 * keeps the result.
 */
public class Audio {
    private static final String TAG = Audio.class.getSimpleName();

    private static String audioSystem = null;

    /**
     * Returns the outputs as "type:encodings" pairs, e.g. "9:[2, 5, 6];2:[]". The lookup runs on
     * the first call only; without an AudioManager or below API 23 the result is empty.
     */
    public static synchronized String getAudioSystem() {
        if (audioSystem != null)
            return audioSystem;
        StringBuilder sb = new StringBuilder();
        Context context = WinTools.getContext();
        AudioManager audioManager = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (sb.length() > 0) sb.append(';');
                sb.append(device.getType()).append(':').append(java.util.Arrays.toString(device.getEncodings()));
            }
        }
        audioSystem = sb.toString();
        Log.i(TAG, "audioSystem: " + audioSystem);
        return audioSystem;
    }
}
