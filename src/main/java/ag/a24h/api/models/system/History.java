package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Saved playback position of a video, an episode or a schedule, in seconds.
 */
public class History extends DataObject {

    @SerializedName("id")
    public long id;

    @SerializedName("seconds")
    public int seconds;

    public History() {
    }

    @Override
    public long getId() {
        return id;
    }
}
