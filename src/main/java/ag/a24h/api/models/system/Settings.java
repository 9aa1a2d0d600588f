/*
 * Data model for a group of settings and its properties, each with an id, name and key, the
 * properties also carrying a task string; int ids are widened to long by getId().
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class Settings extends DataObject {

    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("key")
    public String key;
    /**
     * With no SerializedName, Gson matches this array by its field name.
     */
    public SettingsProperty[] settingsProperty;

    /**
     * The key is not set here and stays null.
     */
    public Settings(int id, String name, SettingsProperty[] settingsProperty) {
        this.id = id;
        this.name = name;
        setProperty(settingsProperty);
    }

    public void setProperty(SettingsProperty[] settingsProperty) {
        this.settingsProperty = settingsProperty;
    }

    @Override
    public long getId() {
        return this.id;
    }


    public static class SettingsProperty extends DataObject {
        @SerializedName("id")
        public int id;
        @SerializedName("name")
        public String name;
        @SerializedName("key")
        public String key;
        @SerializedName("task")
        public String task;


        public SettingsProperty(int id, String name, String key, String task) {
            this.id = id;
            this.name = name;
            this.key = key;
            this.task = task;
        }

        @Override
        public long getId() {
            return this.id;
        }

    }

}
