package ag.common.models;

/**
 * id has no SerializedName; Gson still maps it from the field name.
 */
public class Country extends  JObject {
    public  long   id;
    @Override
    public long getId() { return id;};

}
