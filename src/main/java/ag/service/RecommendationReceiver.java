/*
 * On BOOT_COMPLETED, schedules an inexact repeating alarm that starts UpdateRecommendationsService
 * about every half hour. Every broadcast is logged, but other actions schedule nothing.
 */
package ag.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RecommendationReceiver extends BroadcastReceiver {
    private static final String TAG = "RecommendationService";
    /**
     * Used as the absolute first trigger time on the elapsed-realtime clock, i.e. one second after
     * boot.
     */
    private static final long INITIAL_DELAY = 1000 /* ms */;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG,"RecommendationReceiver:onReceive");
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            scheduleRecommendationUpdate(context);
        }
    }

    /**
     * Schedules a recommendation update {@link UpdateRecommendationsService}.
     */
    private void scheduleRecommendationUpdate(Context context) {
        Log.i(TAG,"scheduleRecommendationUpdate");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with the same service intent yields the same PendingIntent each time, so
        // rescheduling replaces the previous alarm instead of adding one.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0,
                new Intent(context, UpdateRecommendationsService.class), 0);
        // Without an AlarmManager nothing is scheduled.
        if (alarmManager != null) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    INITIAL_DELAY,
                    AlarmManager.INTERVAL_HALF_HOUR,
                    alarmIntent);
        }
    }
}
