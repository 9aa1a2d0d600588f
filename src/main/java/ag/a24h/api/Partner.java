package ag.a24h.api;

import ag.a24h.api.models.system.Period;

import android.util.Log;

/**
 * The distribution partner the app runs for (a vendor build or the plain demo), with the free
 * period it grants.
 */
public class Partner {
    private static final String TAG = Partner.class.getSimpleName();

    public enum PartnersType {
        unknown(0), wildred(1), xiaomi(2), sony(3);

        private final int index;

        PartnersType(int index) {
            this.index = index;
        }

        public int index() {
            return index;
        }
    }

    private static Partner activePartner;

    final int type;
    final String name;
    final Period period;

    public Partner(int type, String name, Period period) {
        this.type = type;
        this.name = name;
        this.period = period;
    }

    public static void setActivePartner(Partner partner) {
        Log.i(TAG, "setActivePartner:" + partner.name);
        activePartner = partner;
    }

    /**
     * Starts with the demo partner and its 7 free days; the login screen replaces it once the
     * vendor and the network's provider are known.
     */
    public static void init() {
        if (activePartner == null)
            setActivePartner(new Partner(PartnersType.unknown.index(), "unknown", new Period(7, 0, 0)));
    }
}
