package ag.tv.a24h;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name under this app's package, kept as a string constant.
         */
        public static final String C2D_MESSAGE = "ag.tv.a24h.permission.C2D_MESSAGE";
        /**
         * Signature permission that keeps the app's own broadcast receivers closed to other apps
         * below API 33, where a receiver cannot be registered as not exported.
         */
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "ag.tv.a24h.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
