package ag.a24h.api.models.system;

import ag.a24h.api.models.contents.ScheduleContent;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

/**
 * Interval (Unix seconds) of a programme that may not be played from the archive; the player
 * shows a placeholder clip instead. The intervals come with the current schedule item.
 */
public class BlackOut extends DataObject {

    private static final String TAG = BlackOut.class.getSimpleName();

    private static boolean isBlackOut = false;

    @SerializedName("start")
    public long start;

    @SerializedName("end")
    public long end;

    public static boolean getIsBlackOut() {
        return isBlackOut;
    }

    public static void setIsBlackOut(boolean value) {
        isBlackOut = value;
    }

    /**
     * True when the second falls into a blackout of the current schedule item.
     */
    public static boolean isBlackOutNow(long time) {
        ScheduleContent current = ScheduleContent.getScheduleContentCurrent();
        if (current == null || current.blackouts == null)
            return false;
        for (BlackOut blackOut : current.blackouts) {
            if (blackOut.start <= time && time < blackOut.end)
                return true;
        }
        return false;
    }

    /**
     * Called with the playback position (milliseconds) while a channel plays; entering a
     * blackout starts the placeholder.
     */
    public static void checkBlackOut(long position) {
        if (isBlackOut)
            return;
        if (isBlackOutNow(position / 1000)) {
            Log.i(TAG, "startBlackOut:" + position);
            isBlackOut = true;
            GlobalVar.GlobalVars().action("startBlackOut", 0);
        }
    }
}
