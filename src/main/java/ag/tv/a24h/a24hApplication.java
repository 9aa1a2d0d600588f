/*
 * Application subclass whose startup points the shared start, main and preview-login activity
 * settings at the TV login and leanback activities.
 */
package ag.tv.a24h;

import ag.a24h.PreviewActivity;

public class a24hApplication extends ag.a24h.a24hApplication {


    @Override
    public void onCreate() {
        ag.system.ActivityManager.startActivity = TvLoginActivity.class;
        ag.system.ActivityManager.setMainActivity(ag.a24h._leanback.activities.MainActivity.class);
        // The start and main activities are set before the parent onCreate runs, and the preview
        // login activity is set after it.
        super.onCreate();
        PreviewActivity.ActivityLogin = TvLoginActivity.class;
    }


}
