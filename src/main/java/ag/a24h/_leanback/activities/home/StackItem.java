package ag.a24h._leanback.activities.home;

/**
 * A screen of the home stack (content card, search) that MainActivity shows over the rows and
 * returns to.
 */
public interface StackItem {
    /**
     * Gives the focus back to the screen when it is on top again.
     */
    void restoreFocus();

    /**
     * Whether the screen takes the keys.
     */
    void setActive(boolean active);
}
