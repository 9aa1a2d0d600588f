/*
 * Reads and cycles the auto-playback setting, stored as an index into the auto_play string array
 * under the "auto_playback" preference (default 0). It builds a display object from that index and
 * the matching array entry.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.annotations.SerializedName;

public class AutoPlayback extends  DataObject {
    // продолжить видео

    @SerializedName("id")
    private final int id;

    @Override
    public long getId() {
        return id;
    }

    @SerializedName("name")
    public final String name;

    private AutoPlayback(int id, String name){
        this.id = id;
        this.name = name;
    }

    /**
     * The stored value is an array index, not a server id.
     */
    private static int current() {
        return GlobalVar.GlobalVars().getPrefInt("auto_playback", 0);
    }

    private static void set(int id)
    {
        GlobalVar.GlobalVars().setPrefInt("auto_playback", id);
    }

    // установить следующую в списке настройку
    public static int next_value() {
        int num = WinTools.getActivity().getResources().getStringArray(R.array.auto_play).length;
        // The index wraps: with three entries, index 2 moves to 0.
        int next = (current()+1) % num;
        set(next);
        return next;
    }

    /**
     * The array entry at the stored index becomes the name; the index must lie within the array.
     */
    public static AutoPlayback currentObject() {
        final int current = GlobalVar.GlobalVars().getPrefInt("auto_playback", 0);
        final String[] applist = WinTools.getActivity().getResources().getStringArray(R.array.auto_play);
        return new AutoPlayback(current, applist[current]);
    }

}
