package ag.a24h._leanback;

/**
 * Delays of the leanback home screen.
 */
public class TimingManager {
    /**
     * Milliseconds the focus must rest on a card before its preview starts to play.
     */
    private static final long TIMER_PLAYBACK = 1500;

    public static long getTimerPlayback() {
        return TIMER_PLAYBACK;
    }
}
