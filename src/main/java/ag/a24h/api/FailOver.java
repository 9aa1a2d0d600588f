package ag.a24h.api;

/**
 * Fail-over playback mode: while it is on, the player offers no seek bar.
 */
public class FailOver {
    public static boolean isFailOver = false;
}
