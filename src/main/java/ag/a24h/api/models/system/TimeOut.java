/*
 * Models video timeout choices, where a TimeOut's id is a number of minutes and its name a
 * formatted label. The "timeout" preference stores an index into the settings_video_timeout_array
 * resource (default 3), and next_value cycles through it.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.annotations.SerializedName;

public class TimeOut extends DataObject {

    @SerializedName("id")
    private final int id;

    @Override
    public long getId() {
        return id;
    }

    @SerializedName("name")
    public final String name;

    @SerializedName("key")
    public String key;

    /**
     * Zero minutes uses the label for an empty timeout; any other value is put into the format
     * string.
     */
    public TimeOut(int minutes) {
        id = minutes;
        if(minutes == 0)
            name = WinTools.getContext().getResources().getString(R.string.settings_video_timeout_format_empty);
        else
            name = WinTools.getContext().getResources().getString(R.string.settings_video_timeout_format, minutes);
    }

    /**
     * One item per value of an integer array resource (settings_video_timeout_array), in order.
     */
    public static TimeOut[] convert(int[] values) {
        TimeOut[] items = new TimeOut[values.length];
        for (int i = 0; i < values.length; i++)
            items[i] = new TimeOut(values[i]);
        return items;
    }

    /**
     * The value read and written here is an array index, not minutes, even though a TimeOut id
     * holds minutes.
     */
    static public int next_value() {
        int current = GlobalVar.GlobalVars().getPrefInt("timeout", 3);
        int numMinutes = WinTools.getContext().getResources().getIntArray(R.array.settings_video_timeout_array).length;
        // The index wraps at the array length: with five entries, index 4 goes to 0.
        current = (current + 1) % numMinutes;
        setValue(current);
        return current;
    }

    public static int current(){
        // Returns the default index 3 before GlobalVars is available, so callers always get a
        // value.
        if(GlobalVar.GlobalVars() == null) return 3;
        return GlobalVar.GlobalVars().getPrefInt("timeout",3);
    }

    static public void setValue(int ind){
        GlobalVar.GlobalVars().setPrefInt("timeout",ind);
    }


}
