package ag.a24h.api.models;

import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Entry of the viewing history: a content (or an episode of it) watched from a library, or a
 * programme watched from a channel's archive, with the position reached.
 */
public class History extends DataObject {

    @SerializedName("id")
    public String id;

    @SerializedName("content")
    public Content content;

    @SerializedName("content_episode")
    public Content contentEpisode;

    @SerializedName("library")
    public Library library;

    @SerializedName("schedule")
    public ScheduleContent schedule;

    /**
     * Position reached, in seconds.
     */
    @SerializedName("seconds")
    public long seconds;

    @SerializedName("watch_percentage")
    public int watchPercentage;

    @Override
    public long getId() {
        return id == null ? 0 : id.hashCode();
    }
}
