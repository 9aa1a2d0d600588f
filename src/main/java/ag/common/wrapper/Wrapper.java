package ag.common.wrapper;

/**
 * Base of the SDK wrappers: remembers whether the SDK was initialised.
 */
public class Wrapper {

    protected static boolean init = false;

    protected static void setInit(boolean value) {
        init = value;
    }
}
