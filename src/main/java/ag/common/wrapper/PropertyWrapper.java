package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Auth;
import ag.common.tools.GlobalVar;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.util.Log;

/**
 * Properties of the build that the code reads at run time (static domain, stream defaults) and
 * the ways out of the application (logout, exit).
 */
public class PropertyWrapper {
    private static final String TAG = PropertyWrapper.class.getSimpleName();

    private static String staticDomain = null;

    /**
     * Reads the build's properties from the resources; the static domain always ends in "/".
     */
    public static void init() {
        String domain = WinTools.getContext().getString(R.string.static_domain);
        staticDomain = domain.endsWith("/") ? domain : domain + "/";
        Log.i(TAG, "init: static_domain:" + staticDomain);
    }

    public static String staticDomain() {
        if (staticDomain == null)
            init();
        return staticDomain;
    }

    /**
     * Default stream type (preference "stream_type", 1 = hls), written only while the user has not
     * chosen one. videoMode is the mode it stands for; GlobalVar.videoMode() derives the mode from
     * the preference.
     */
    public static void initStreams(int streamType, VideoMods videoMode) {
        if (GlobalVar.GlobalVars().getPrefInt("stream_type", 0) <= 0)
            GlobalVar.GlobalVars().setPrefInt("stream_type", streamType);
        Log.i(TAG, "initStreams: default:" + videoMode + " stream_type:" + GlobalVar.GlobalVars().getPrefInt("stream_type", 0)
                + " mode:" + GlobalVar.GlobalVars().videoMode());
    }

    public static void logout() {
        logout(false);
    }

    /**
     * Forgets the session: token, device and phone of the login. With restart the application
     * then starts again from its start activity.
     */
    public static void logout(boolean restart) {
        Log.i(TAG, "logout restart:" + restart);
        Auth.setToken(null);
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
        GlobalVar.GlobalVars().setPrefStr("phone24h", "");
        if (restart)
            a24hApplication.getApplication().restartApplication();
    }

    /**
     * Closes every screen of the application; with logOutOnExit the session is forgotten too.
     */
    public static void exit() {
        Log.i(TAG, "exit");
        if (a24hApplication.logOutOnExit)
            logout(false);
        a24hApplication.getApplication().onExitApp();
        Activity activity = WinTools.CurrentActivity();
        if (activity != null)
            activity.finishAffinity();
    }
}
