/*
 * Logs the class held in ActivityManager.startActivity once LoginActivity's onCreate has finished.
 */
package ag.tv.a24h;

import ag.system.ActivityManager;

import android.os.Bundle;
import android.util.Log;

public class TvLoginActivity  extends LoginActivity {
    /**
     * The tag reuses LoginActivity's name, so these lines appear under the same tag.
     */
    private static final String TAG = LoginActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, " class:" + ActivityManager.startActivity.getName());
    }
}
