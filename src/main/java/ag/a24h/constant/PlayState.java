/*
 * Maps numeric player state codes to named constants; fromString returns the first constant whose
 * code matches and falls back to NONE for any unknown code.
 */
package ag.a24h.constant;

public enum PlayState {
    NONE(0),
    OPENING(1),
    PLAYING(2),
    PAUSED(3),
    BUFFERING(4),
    ENDOFSTREAM(5),
    ERRROR(6);

    private long text;

    PlayState(final long text) { this.text = text; }

    public long getText() { return text; }

    public static PlayState fromString(long text) {
        for (PlayState state : PlayState.values()) {
            if (text == state.text) {
                return state;
            }
        }
        return NONE;
    }
}
