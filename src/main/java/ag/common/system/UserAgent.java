package ag.common.system;

import ag.a24h.R;
import ag.common.tools.WinTools;

import com.jaredrummler.android.device.DeviceName;

/**
 * User agent of the application's HTTP clients: the device name and the build version, as
 * HTTPTransport and Metrics send it.
 */
public class UserAgent {

    public static String getUserAgent() {
        return DeviceName.getDeviceName() + " v:" + WinTools.getContext().getResources().getInteger(R.integer.ver);
    }
}
