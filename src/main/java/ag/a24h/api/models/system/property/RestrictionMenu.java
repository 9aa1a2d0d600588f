package ag.a24h.api.models.system.property;

import ag.a24h.settings2.models.SettingsTypeMenu;

/**
 * Row of the parental restrictions menu; an inactive row is shown dimmed and takes no focus.
 */
public class RestrictionMenu extends SettingsTypeMenu {

    public final boolean isActive;

    public RestrictionMenu(int id, String key, String name, String description, MenuType type, boolean isActive) {
        super(id, key, name, description, type);
        this.isActive = isActive;
    }
}
