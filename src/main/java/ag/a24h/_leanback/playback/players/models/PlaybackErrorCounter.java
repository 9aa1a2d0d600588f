package ag.a24h._leanback.playback.players.models;

import android.util.Log;

/**
 * Counts player errors that follow each other. An error more than RESET_TIME after the previous
 * one starts a new series; within a series the restart delay grows with every error.
 */
public class PlaybackErrorCounter {
    private static final String TAG = "PlaybackErrorCounter";

    /**
     * An error this long after the previous one is counted as a new error, in ms.
     */
    private static final long RESET_TIME = 60000;
    private static final long FIRST_DELAY = 1000;
    private static final long STEP_DELAY = 5000;
    private static final long MAX_DELAY = 30000;

    private static int counterCount = 0;
    private static long lastErrorTime = 0;

    public static int getCounterCount() {
        return counterCount;
    }

    /**
     * Registers an error and tells whether it opens a new series.
     */
    public static boolean isNewError() {
        long now = System.currentTimeMillis();
        if (now - lastErrorTime > RESET_TIME)
            counterCount = 0;
        lastErrorTime = now;
        counterCount++;
        Log.i(TAG, "isNewError: " + counterCount);
        return counterCount == 1;
    }

    /**
     * Delay before the next restart, in ms: 1 s after the first error, then 5 s more per error, at
     * most 30 s.
     */
    public static long nextStart() {
        if (counterCount <= 1)
            return FIRST_DELAY;
        return Math.min((counterCount - 1) * STEP_DELAY, MAX_DELAY);
    }
}
