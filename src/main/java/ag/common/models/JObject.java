package ag.common.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Base of the API models: an id, a display name and the loader callbacks of the older models.
 */
public abstract class JObject implements Serializable {

    @SerializedName("name")
    public String name;

    public abstract long getId();

    /**
     * The id as the server sends it. Models whose "id" field is a string (contents, rows) give that
     * string; the others give getId() as text.
     */
    public String getStringId() {
        try {
            Field field = getClass().getField("id");
            if (field.getType() == String.class)
                return (String) field.get(this);
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
        return String.valueOf(getId());
    }

    /**
     * Receives a list of models.
     */
    public interface Loader {
        void onLoad(JObject[] list);
    }

    /**
     * Receives a single reply object.
     */
    public interface LoaderOne {
        void onLoad(Serializable obj);
    }
}
