/*
 * Describes one archive day of a channel, identified by an id and a timestamp, with its display
 * label and day string computed once in the constructor.
 */
package ag.a24h.api.models.system;

import ag.a24h.api.models.Channel;
import ag.common.data.DataObject;
import ag.common.tools.TimeFunc;

import com.google.gson.annotations.SerializedName;

public class DayArchive extends DataObject {

    @SerializedName("id")
    private final long id;

    @Override
    public long getId() {
        return id;
    }

    @SerializedName("timestamp")
    public final long timestamp;

    @SerializedName("name")
    public final String name;

    @SerializedName("day")
    public final String day;

    @SerializedName("channel_id")
    public final Channel channel;

    public DayArchive(long id, long timestamp, Channel channel) {
        this.id = id;
        this.timestamp = timestamp;
        this.channel = channel;
        // TimeFunc.gmt() is subtracted in the same unit as timestamp, then the result is
        // multiplied by 1000 to give milliseconds for the formatter; day formats the same instant
        // with a second format.
        this.name = TimeFunc.dayHumanFormat().format((timestamp - TimeFunc.gmt()) * 1000);
        this.day = TimeFunc.sysDayFormat().format((timestamp - TimeFunc.gmt()) * 1000);
    }

}
