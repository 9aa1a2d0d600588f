package ag.a24h.api.models.interfaces;

/**
 * Settings row with its name only (one line).
 */
public class SettingsSelectSingleLineMenu extends SettingsMenu {

    public SettingsSelectSingleLineMenu(int id, String key, String name, String description, MenuType type) {
        super(id, key, name, description, type);
    }
}
