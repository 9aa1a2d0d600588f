package ag.common.wrapper;

import ag.common.tools.GlobalVar;

import android.util.Log;

/**
 * Remembers a provider that the device is bound to (a partner device, e.g. "wildred"), so the
 * network request of the next start asks for it again.
 */
public class FixProviderWrapper {
    private static final String TAG = FixProviderWrapper.class.getSimpleName();

    public static void setFixProvider(String provider) {
        Log.i(TAG, "setFixProvider: " + provider);
        GlobalVar.GlobalVars().setPrefStr("fix_provider", provider);
    }
}
