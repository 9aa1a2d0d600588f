/*
 * Closes the given login activity once the device request it is passed to finishes, whether that
 * request loads or fails.
 */
package ag.a24h;

import ag.a24h.api.Message;
import ag.a24h.api.models.DeviceList;

class ExitCallback implements DeviceList.loadDevice {

    final private Login2Activity activity;

    ExitCallback(Login2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoad(DeviceList device) {
        activity.finish();
    }

    @Override
    public void onError(int code, Message msg) {
        activity.finish();
    }
}
