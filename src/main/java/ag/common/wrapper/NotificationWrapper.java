package ag.common.wrapper;

import ag.a24h.a24hApplication;
import ag.a24h.api.models.system.PushNotification;
import ag.common.tools.GlobalVar;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

/**
 * Push notifications opened from the launcher or the notification shade.
 */
public class NotificationWrapper {
    private static final String TAG = NotificationWrapper.class.getSimpleName();

    /**
     * Hands the push to the application, which shows it on the next screen, and records when it
     * arrived.
     */
    public static void setPushNotification(PushNotification push) {
        Log.i(TAG, "setPushNotification: " + push.id);
        GlobalVar.GlobalVars().setPrefLong("notification_time", System.currentTimeMillis());
        a24hApplication.getApplication().setPushNotification(push);
    }

    /**
     * The push was opened: its notification (id 0, see a24hFirebaseMassagingService) is removed
     * and the arrival time cleared.
     */
    public static void clearNotificationTime() {
        GlobalVar.GlobalVars().setPrefLong("notification_time", 0);
        NotificationManager manager = (NotificationManager) a24hApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(0);
    }
}
