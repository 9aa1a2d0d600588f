package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.History;
import ag.a24h.api.models.system.Image;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.TimeFunc;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * One programme of a channel's TV guide. Times are Unix seconds.
 */
public class Schedule extends DataObject {

    private static final String TAG = Schedule.class.getSimpleName();

    /**
     * Each distinct string id gets a number in the order getId() first sees it, as in Content.
     */
    private static final HashMap<String, Integer> idMap = new HashMap<>();

    @SerializedName("id")
    public String id;

    @SerializedName("channel_id")
    public int channel_id;

    @SerializedName("channel")
    public Channel channel;

    @SerializedName("program")
    public Program program;

    @SerializedName("episode")
    public Episode episode;

    @SerializedName("img")
    public Image img;

    @SerializedName("history")
    public History history;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("duration")
    public long duration;

    /**
     * Start time as the server formats it (HH:mm).
     */
    @SerializedName("time")
    public String time;

    /**
     * Day of the programme as the server formats it; the guide shows it as a header.
     */
    @SerializedName("date")
    public String date;

    /**
     * Set by the guide screens on the first programme of a day.
     */
    public boolean showDate;

    @Override
    public long getId() {
        if (idMap.get(id) == null) {
            idMap.put(id, idMap.size());
        }
        return idMap.get(id) + 1;
    }

    public String getStrId() {
        return id;
    }

    /**
     * Stable list id: the channel and the start second, unique within a guide.
     */
    public long getScheduleId() {
        return channel_id * 10000000000L + timestamp;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * End of the programme (Unix seconds).
     */
    public long etm() {
        return timestamp + duration;
    }

    /**
     * Start time as shown in the guide.
     */
    public String time() {
        return TimeFunc.dataShort().format((timestamp - TimeFunc.gmt()) * 1000L);
    }

    /**
     * End time as shown in the guide.
     */
    public String timeEnd() {
        return TimeFunc.dataShort().format((etm() - TimeFunc.gmt()) * 1000L);
    }

    private Channel channel() {
        Channel ch = DataMain.instance().get(channel_id);
        return ch != null ? ch : channel;
    }

    /**
     * The programme can be played from the archive: it has started and its start lies within the
     * channel's archive depth (Channel.NotAvailable). A programme on air counts as available.
     */
    public boolean isAvailable() {
        Channel ch = channel();
        if (ch == null)
            return false;
        return !ch.NotAvailable(timestamp);
    }

    public boolean isAvaible() {
        return isAvailable();
    }

    /**
     * Plays the programme from its start on its channel. The callers set it as the guide point
     * of DataMain first.
     */
    public void playBack() {
        Channel ch = channel();
        Log.i(TAG, "playBack:" + id + " channel:" + channel_id + " timestamp:" + timestamp);
        if (ch != null)
            ch.playBack(timestamp, true, true);
    }

    /**
     * Loads one programme by its id.
     */
    public static void load(String id, final LoaderOne loader) {
        DataSource.call(new String[]{"schedules", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Schedule schedule = new Gson().fromJson(data, Schedule.class);
                    if (loader != null) loader.onLoad(schedule);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Episode of a series shown in the slot.
     */
    public static class Episode extends DataObject {
        @SerializedName("id")
        public long id;

        @SerializedName("name")
        public String name;

        @SerializedName("description")
        public String description;

        @SerializedName("series")
        public int series;

        @Override
        public long getId() {
            return id;
        }
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Schedule[] schedules);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Schedule schedule);
    }
}
