package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Country of production as the API lists it on a program or a video.
 */
public class Countrie extends DataObject {

    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;

    @Override
    public long getId() {
        return id;
    }
}
