package ag.a24h.api.models.contents;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * A showing of a content on a channel that can be played from the archive.
 */
public class CatchUp extends DataObject {

    @SerializedName("channel_id")
    public long channel_id;

    /**
     * Start of the showing, Unix seconds.
     */
    @SerializedName("start_at")
    public long start_at;

    @SerializedName("content")
    public Content content;

    @Override
    public long getId() {
        return channel_id * 10000000000L + start_at;
    }
}
