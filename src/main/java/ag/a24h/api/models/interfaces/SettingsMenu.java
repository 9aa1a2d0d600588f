package ag.a24h.api.models.interfaces;

import ag.a24h.settings2.models.SettingsTypeMenu;

/**
 * Settings row that shows a value under its name (two lines).
 */
public class SettingsMenu extends SettingsTypeMenu {

    public SettingsMenu(int id, String key, String name, String description, MenuType type, String value) {
        super(id, key, name, description, type);
        this.value = value;
    }

    public SettingsMenu(int id, String key, String name, String description, MenuType type) {
        super(id, key, name, description, type);
    }
}
