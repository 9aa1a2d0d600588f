/*
 * Loads the native "receive" library on first use, only logging a load failure, and exposes
 * startMainThread.
 */
package ag.receive;

public class Receive {
    static {
        try {
            System.loadLibrary("receive");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
    public static native void startMainThread();
}
