package ag.a24h.api.models.settings;

import ag.a24h.api.models.system.AgeTime;
import ag.common.tools.GlobalVar;

/**
 * Parental-control switches of the restrictions menu, stored as preferences under the row keys.
 */
public class ParentalSettings {

    /**
     * The switch stored under the key; off when never set.
     */
    public static boolean get(String key) {
        return GlobalVar.GlobalVars().getPrefBoolean(key, false);
    }

    /**
     * Payments need the parental code: parental control is on and it guards the settings and
     * purchases (the same test as Channel.accessMessage).
     */
    public static boolean payAccess() {
        return get("settings_restrictions_parent_controls") && get("settingsAccess");
    }

    /**
     * A programme for grown-ups needs the parental code: the age restriction is on and the last
     * code entry is older than the chosen access time.
     */
    public static boolean checkProgramAccess() {
        return AgeTime.notAccess();
    }
}
