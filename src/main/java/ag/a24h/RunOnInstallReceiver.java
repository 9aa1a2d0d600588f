/*
 * On a boot-completed broadcast, schedules a repeating wake-up alarm that starts
 * UpdateRecommendationsService about every half hour; other actions are ignored.
 */
package ag.a24h;

import ag.service.UpdateRecommendationsService;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RunOnInstallReceiver extends BroadcastReceiver {
    private static final long INITIAL_DELAY = 5000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED))
            scheduleRecommendationUpdate(context);
    }

    private void scheduleRecommendationUpdate(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent recommendationIntent = new Intent(context, UpdateRecommendationsService.class);
        // Request code 0 and an equal intent give the same PendingIntent each time, so scheduling
        // again replaces the earlier alarm instead of adding one.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0, recommendationIntent, 0);

        // ELAPSED_REALTIME_WAKEUP counts from boot, so INITIAL_DELAY is a point 5 seconds after
        // boot; if that has passed, the first alarm fires soon. Being inexact, the system may
        // shift each firing.
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                INITIAL_DELAY,
                AlarmManager.INTERVAL_HALF_HOUR,
                alarmIntent);
    }
}
