/*
 * Reports whether the device can decode 4K video, caching the answer in a static Boolean after the
 * first call. On API 21 and up it scans every decoder's video MIME types and counts one as capable
 * only when its maximum width and height reach 3840x2160 and its name contains ".hevc.". Other
 * codecs that reach that size are only logged. Below API 21, or when the codec classes are
 * missing, support is assumed.
 */
package ag.tools;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

public class Is4k {
    protected static final String TAG = Is4k.class.getSimpleName();

    /**
     * Null until isSupport() runs once; after that the cached value is returned without
     * rescanning.
     */
    static Boolean isSupport = null;

    public static boolean isSupport() {
        if (isSupport == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // check 4k support

                isSupport = check4KVideoSupport();
            } else {
                // Below API 21 the codec-capability API used by the scan is not available, so no
                // check is made.
                isSupport = true;
            }
        }
        Log.i(TAG, "isSupport: " + isSupport);
        return isSupport;
    }

    // получить максимальное разрешение
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean check4KVideoSupport() {
        boolean is4kSupport = false;
        final int MAR_RES_WIDTH = 3840;
        final int MAR_RES_HEIGHT = 2160;

        try {
            int codecCount = MediaCodecList.getCodecCount();
            for (int i = 0; i < codecCount; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                // Only decoders matter, since playback needs decoding.
                if (!info.isEncoder()) {
                    String[] types = info.getSupportedTypes();
                    for (String type : types) {
                        // Matches MIME types such as "video/hevc" or "video/avc"; audio types are
                        // skipped.
                        if (type.toLowerCase().contains("video")) {
                            MediaCodecInfo.VideoCapabilities vc = info.getCapabilitiesForType(type).getVideoCapabilities();
                            // Width and height upper bounds are tested separately, as the largest
                            // value each range allows.
                            if (vc.getSupportedWidths().getUpper() >= MAR_RES_WIDTH &&
                                    vc.getSupportedHeights().getUpper() >= MAR_RES_HEIGHT) {
                                String name = info.getName();
                                Log.i(TAG, "Codec Name: " + info.getName() + " supports 4K video");
                                // A match only sets the flag and the loop goes on, so the result
                                // is true if any qualifying decoder exists.
                                if (name.contains(".hevc.")) {
                                    is4kSupport = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (NoClassDefFoundError e) {
            Log.i(TAG, "NoClassDefFoundError", e);
            // codec API unavailable: assume support
            is4kSupport = true;
        }

        return is4kSupport;
    }
}
