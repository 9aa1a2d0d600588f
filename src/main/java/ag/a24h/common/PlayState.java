/*
 * Numbered player states; fromString maps a number back to its state, and any unknown number, such
 * as 7, to NONE.
 */
package ag.a24h.common;

public enum PlayState {
    NONE(0), OPENING(1), PLAYING(2), PAUSED(3), BUFFERING(4), ENDOFSTREAM(5), ERRROR(6);

    private final long text;

    PlayState(final long text) {
        this.text = text;
    }

    public long getText() {
        return text;
    }

    public static PlayState fromString(final long text) {
        for (PlayState b : PlayState.values()) {
            if (text == b.text) {
                return b;
            }
        }
        return NONE;
    }
}
