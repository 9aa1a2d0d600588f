package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Auth;
import ag.common.tools.WinTools;

import android.util.Log;

import com.google.firebase.FirebaseApp;

/**
 * Subscribes the device to the push topics of the build: the application id for everybody, and
 * "new_user" until a user has logged in (Login2Activity removes it through removeNewUser).
 */
public class MessagingWrapper {
    private static final String TAG = MessagingWrapper.class.getSimpleName();

    public static void initTopics() {
        if (!GMSWrapper.gmsServer() || FirebaseApp.getApps(WinTools.getContext()).isEmpty()) {
            Log.i(TAG, "initTopics: no Firebase");
            return;
        }
        a24hApplication app = a24hApplication.getApplication();
        app.initTopic(WinTools.getContext().getString(R.string.app_id));
        if (!Auth.isAuth())
            app.initTopic("new_user");
    }
}
