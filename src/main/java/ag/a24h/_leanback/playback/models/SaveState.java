package ag.a24h._leanback.playback.models;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * The live playback to go back to when a content card opened from the player is left: the
 * channel, the position (ms, 0 for the live edge) and whether it was at the live edge.
 */
public class SaveState extends DataObject {

    @SerializedName("channel_id")
    public final long channelId;

    @SerializedName("position")
    public final long position;

    @SerializedName("live")
    public final boolean live;

    public SaveState(long channelId, long position, boolean live) {
        this.channelId = channelId;
        this.position = position;
        this.live = live;
    }

    @Override
    public long getId() {
        return channelId;
    }
}
