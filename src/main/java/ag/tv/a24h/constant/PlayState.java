/*
 * Maps the numeric player state codes carried in broadcasts to enum constants, with getText
 * returning the code.
 */
package ag.tv.a24h.constant;

public enum PlayState {
    NONE(0),
    OPENING(1),
    PLAYING(2),
    PAUSED(3),
    BUFFERING(4),
    ENDOFSTREAM(5),
    ERRROR(6);

    private long text;

    PlayState(long text) {
        this.text = text;
    }


    public long getText() {
        return this.text;
    }

    /**
     * Scans values() in order; a code matching no constant, such as 9, falls back to NONE.
     */
    public static PlayState fromString(long text) {
        for (PlayState b : PlayState.values()) {
            if (text == b.text) {
                return b;
            }
        }
        return NONE;
    }

}
