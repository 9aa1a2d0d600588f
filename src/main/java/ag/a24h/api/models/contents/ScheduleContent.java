package ag.a24h.api.models.contents;

import ag.a24h.api.models.History;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

/**
 * A programme of a channel's schedule with the content (and episode) it shows. Times are Unix
 * seconds.
 */
public class ScheduleContent extends DataObject {

    private static final String TAG = ScheduleContent.class.getSimpleName();

    /**
     * The programme that is playing now, or null.
     */
    private static ScheduleContent scheduleContentCurrent;

    @SerializedName("id")
    public String id;

    @SerializedName("channel_id")
    public long channel_id;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("duration")
    public long duration;

    @SerializedName("content")
    public Content content;

    @SerializedName("content_episode")
    public Content contentEpisode;

    /**
     * The user's viewing of this programme, the latest last.
     */
    @SerializedName("history")
    public History[] history;

    /**
     * Parts that may not be played from the archive.
     */
    @SerializedName("blackouts")
    public BlackOut[] blackouts;

    public ScheduleContent() {
    }

    /**
     * Programme-less wrapper of a content and its episode, for showing it.
     */
    public ScheduleContent(Content content, Content contentEpisode) {
        this.content = content;
        this.contentEpisode = contentEpisode;
    }

    @Override
    public long getId() {
        return id == null ? 0 : id.hashCode();
    }

    public static ScheduleContent getScheduleContentCurrent() {
        return scheduleContentCurrent;
    }

    public static void setScheduleContentCurrent(ScheduleContent scheduleContent) {
        scheduleContentCurrent = scheduleContent;
    }

    public long startTime() {
        return timestamp;
    }

    public long endTime() {
        return timestamp + duration;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * The latest viewing of the programme, or null.
     */
    public History getHistory() {
        if (history == null || history.length == 0) return null;
        return history[history.length - 1];
    }

    /**
     * Plays the programme from the archive on its channel, from the viewing position when there
     * is one.
     */
    public void playBackInternal(Start start) {
        ChannelList channel = ChannelList.get(channel_id);
        if (channel == null) {
            Log.i(TAG, "playBackInternal: no channel " + channel_id);
            start.result(StartType.error);
            return;
        }
        History last = getHistory();
        long ts = timestamp + (last == null ? 0 : last.seconds);
        channel.startPlayBack(ts, true, content, this, start);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(ScheduleContent scheduleContent);
    }
}
