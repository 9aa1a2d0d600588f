package ag.tv.a24h;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name under this app's package, kept as a string constant.
         */
        public static final String C2D_MESSAGE = "ag.tv.a24h.permission.C2D_MESSAGE";
    }
}
