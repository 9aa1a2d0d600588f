package ag.a24h.api.models.system.property;

import ag.common.tools.GlobalVar;

/**
 * The "only TV" restriction: the app shows live channels only. Stored under the "onlyTV" key of
 * the restriction settings.
 */
public class OnlyTV {

    public static boolean isActive() {
        return GlobalVar.GlobalVars().getPrefBoolean("onlyTV", false);
    }
}
