/*
 * Logs heap usage and forces a garbage collection, then reports a low-memory event. Every call
 * goes to Firebase, but Metrics gets the event only when its last recorded event was something
 * else. Any failure is caught and printed.
 */
package ag.system;

import ag.common.wrapper.FirebaseWrapper;
import ag.counters.Metrics;

import android.util.Log;

public class MemoryChecker {
    private static final String TAG = MemoryChecker.class.getSimpleName();
    /**
     * Running count sent as the Metrics event value; the post-increment makes the first value 0.
     */
    private static int low_memory = 0;

    public static void memory(String state) {
        try {
            final Runtime runtime = Runtime.getRuntime();
            // Value is in bytes despite the name: heap allocated so far minus the part still free.
            final long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory());
            Log.i(TAG, "usedMemory(" + state + "):" + usedMemInMB);
        } catch (Exception | OutOfMemoryError ignored) {
            ignored.printStackTrace();
        }
    }

    public static void freeMemory() {
        freeMemory(true);
    }

    public static void freeMemory(boolean send_analytics) {
        try {
            MemoryChecker.memory("start freeMemory");
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();
            MemoryChecker.memory("stop freeMemory");

            // отправка статистики
            if (send_analytics) {
                FirebaseWrapper.logEvent("low_memory");

                // Stops only the Metrics report; the Firebase event above has already been sent.
                if (Metrics.getLastEvent().equals("low_memory"))
                    // метрика уже была
                    return;

                Metrics.event("low_memory", low_memory++);
            }

        } catch (Exception | AssertionError | NoSuchMethodError | NoSuchFieldError | NoClassDefFoundError | OutOfMemoryError | IllegalAccessError | ClassCircularityError ignored) {
            ignored.printStackTrace();
        }
    }
}
