package ag.common.models;

import com.google.gson.annotations.SerializedName;

/**
 * Genre referenced by GenreCategory through its hgenre field.
 */
public class Genre  extends  JObject {
    @SerializedName("name")
    public String name;

    @SerializedName("id")
    public long   id;

    @Override
    public long getId() { return id;};

}
