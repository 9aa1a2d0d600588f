package ag.common.tools;

import ag.common.wrapper.SberWrapper;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Device maker checks, read from Build.MANUFACTURER and Build.MODEL.
 */
public class Vendor {
    public static final String TAG = Vendor.class.getSimpleName();

    public static String getManufactory() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /**
     * The device id used as the serial in reports: Settings.Secure.ANDROID_ID, the same value
     * Metrics sends as device_serials.
     */
    public static String getSerials() {
        return Settings.Secure.getString(WinTools.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isSony() {
        return getManufactory().equalsIgnoreCase("Sony");
    }

    /**
     * WildRed (Abox TV) set-top boxes.
     */
    public static boolean isWildRed() {
        return getManufactory().toLowerCase().contains("wildred")
                || (Build.BRAND != null && Build.BRAND.toLowerCase().contains("wildred"));
    }

    /**
     * Kvant boxes, which ship the VK launcher.
     */
    public static boolean isKvant() {
        return getManufactory().toLowerCase().contains("kvant") || getModel().toLowerCase().contains("kvant");
    }

    /**
     * Sber devices (SberBox, SaluteTV and the TV sets with Sber inside), as decided by
     * SberWrapper.isSber().
     */
    public static boolean isSberValue() {
        return SberWrapper.isSber();
    }

    /**
     * Xiaomi device class, which selects the partner promo period: 0 - not a Xiaomi device, 1 - a
     * Mi TV Stick or other Xiaomi box, 2 - a Mi Box ("MIBOX" models), 3 - a Mi TV set ("MiTV"
     * models).
     */
    public static int isXiaomi() {
        if (!getManufactory().equalsIgnoreCase("Xiaomi"))
            return 0;
        String model = getModel().toUpperCase();
        if (model.startsWith("MITV"))
            return 3;
        if (model.startsWith("MIBOX"))
            return 2;
        return 1;
    }

    /**
     * True when the device has no AC3 audio decoder, so AC3 tracks need a workaround (a track
     * with another codec or software decoding).
     */
    public static boolean fixAC3() {
        if (fixAC3 == null)
            fixAC3 = !hasAC3Decoder();
        return fixAC3;
    }

    /**
     * Computed once per process by fixAC3().
     */
    private static Boolean fixAC3 = null;

    private static boolean hasAC3Decoder() {
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo info : list.getCodecInfos()) {
            if (info.isEncoder())
                continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("audio/ac3")) {
                    Log.i(TAG, "ac3 decoder:" + info.getName());
                    return true;
                }
            }
        }
        return false;
    }
}
