/*
 * On BOOT_COMPLETED, schedules an inexact hourly alarm that starts UpdateRecommendationsService,
 * first triggering five seconds after boot on the elapsed-realtime clock.
 */
package ag.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RunOnInstallReceiver extends BroadcastReceiver {
    private static final String TAG = "RunOnInstallReceiver ";
    private static final long INITIAL_DELAY = 1000 * 5;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            scheduleRecommendationUpdate(context);
        }
    }

    /**
     * Schedules a recommendation update {@link UpdateRecommendationsService}.
     */
    private void scheduleRecommendationUpdate(Context context) {
        Log.i(TAG, "UpdateRecommendationsService:UpdateRecommendationsService");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same request code and intent as RecommendationReceiver, so both resolve to one
        // PendingIntent, and whichever receiver schedules last replaces the other's alarm and
        // interval.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0,
                new Intent(context, UpdateRecommendationsService.class), 0);
        // Without an AlarmManager nothing is scheduled.
        if (alarmManager != null) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    INITIAL_DELAY,
                    AlarmManager.INTERVAL_HOUR,
                    alarmIntent);
        }
    }
}
