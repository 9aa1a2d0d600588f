package ag.common.tools;

/**
 * Receives the raw answer of a ModelMan API call: the body text on success, or the error text on
 * the failure callback.
 */
public interface DataCallback {
    void callbackCall(String data);
}
