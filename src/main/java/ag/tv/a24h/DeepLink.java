/*
 * Sets bFirstStart before the parent's onCreate runs, so that setup can see it.
 */
package ag.tv.a24h;

import android.os.Bundle;

 public class DeepLink extends TvLoginActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        bFirstStart = true;
        super.onCreate(savedInstanceState);
    }
}
