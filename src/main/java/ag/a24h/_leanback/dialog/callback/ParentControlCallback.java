package ag.a24h._leanback.dialog.callback;

/**
 * Outcome of a parental code request: the right code was entered, or the request was dismissed.
 */
public interface ParentControlCallback {
    void success();

    void cancel();
}
