package ag.common.models;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Base of the API models: an id, a display name and the loader callbacks of the older models.
 */
public abstract class JObject implements Serializable {

    /**
     * Display name. Transient, so Gson leaves it to the subclasses that declare their own "name"
     * field (two fields with one JSON name make Gson refuse the class). It still travels in
     * intent extras: writeObject/readObject carry it.
     */
    public transient String name;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(name);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        name = (String) in.readObject();
    }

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
