package ag.a24h.settings2.models;

import ag.common.data.DataObject;

/**
 * One row of a settings menu: its id (also the settings page it opens), the preference or metric
 * key, the name, the description shown beside the list, and how the row reacts.
 */
public class SettingsTypeMenu extends DataObject {

    /**
     * How a row looks and reacts: ATTENTION keeps its own colour, CHECKBOX toggles a boolean
     * preference, CLICK runs an action, MORE opens a page, SELECT steps through values.
     */
    public enum MenuType {
        ATTENTION,
        CHECKBOX,
        CLICK,
        MORE,
        SELECT
    }

    /**
     * Id of the row shown as selected in the settings menu presenter; -1 while none is.
     */
    public static long selectId = -1;

    public int id;
    public String key;
    public String description;
    public MenuType type;
    /**
     * Value shown under the name; null when the row shows none of its own.
     */
    public String value;

    /**
     * A row that opens a page.
     */
    public SettingsTypeMenu(int id, String key, String name, String description) {
        this(id, key, name, description, MenuType.MORE);
    }

    public SettingsTypeMenu(int id, String key, String name, String description, MenuType type) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
