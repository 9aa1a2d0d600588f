package ag.counters;

/**
 * Login statistics of the leanback screens; the Answers events are sent by
 * ag.a24h.common.FabricWrapper.
 */
public class FabricWrapper {

    /**
     * register: a new user signed up (otherwise a login); method: e.g. "phone".
     */
    public static void auth(boolean register, boolean success, String method) {
        ag.a24h.common.FabricWrapper.auth(register, success, method);
    }
}
