package ag.a24h.api.models;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Picture a profile can take as its avatar; id 0 is an empty tile.
 */
public class Avatar extends DataObject {

    @SerializedName("id")
    public long id;

    @SerializedName("src")
    public String src;

    @Override
    public long getId() {
        return id;
    }
}
