package ag.a24h.system;

import ag.tools.Is4k;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import java.util.Set;
import java.util.TreeSet;

/**
 * What the device can decode, read once at application start and shown in the playback info
 * line: the video formats with a decoder and whether 4K HEVC is supported.
 */
public class MediaState {
    private static final String TAG = MediaState.class.getSimpleName();

    private static String property = "";

    public static void init() {
        Set<String> types = new TreeSet<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder())
                continue;
            for (String type : info.getSupportedTypes()) {
                if (type.startsWith("video/"))
                    types.add(type.substring("video/".length()));
            }
        }
        property = "decoders:" + String.join(",", types) + " 4k:" + Is4k.isSupport();
        Log.i(TAG, property);
    }

    public static String getProperty() {
        return property;
    }
}
