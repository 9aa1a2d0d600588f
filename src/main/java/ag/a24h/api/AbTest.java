package ag.a24h.api;

import ag.common.tools.GlobalVar;

import android.util.Log;

/**
 * Feature switches of A/B tests. A feature is on when the preference "ab_<name>" is set; every
 * feature is off until then.
 */
public class AbTest {
    private static final String TAG = AbTest.class.getSimpleName();

    public static boolean useFuture(String name) {
        boolean use = GlobalVar.GlobalVars().getPrefBoolean("ab_" + name, false);
        Log.i(TAG, "useFuture:" + name + " " + use);
        return use;
    }
}
