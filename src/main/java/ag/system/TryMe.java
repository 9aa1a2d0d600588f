package ag.system;

import android.util.Log;

/**
 * Catches what escapes the threads of the application: the exception is logged and reported to
 * Sentry before the previous handler (the system one, which ends the process) gets it.
 */
public class TryMe {
    private static final String TAG = TryMe.class.getSimpleName();
    private static boolean init = false;

    public static void init() {
        if (init)
            return;
        init = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Log.i(TAG, "uncaught in " + thread.getName(), throwable);
            try {
                ag.common.wrapper.SentryWrapper.capture(throwable);
            } catch (RuntimeException | LinkageError e) {
                e.printStackTrace();
            }
            if (previous != null)
                previous.uncaughtException(thread, throwable);
        });
        Log.i(TAG, "init");
    }
}
