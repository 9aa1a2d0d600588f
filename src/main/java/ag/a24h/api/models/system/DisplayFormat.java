/*
 * Lists the four picture formats and stores the chosen one's id (1 to 4) in the "display_format"
 * preference. next_value and setDisplayFormat change the setting and notify Auth; parseDisplayType
 * stores a format found by key without notifying.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.annotations.SerializedName;

// список доступных форматов изображения
public class DisplayFormat extends DataObject {

    @SerializedName("id")
    public final long id;

    @Override
    public long getId() {
        return id;
    }

    @SerializedName("name")
    public final String name;

    @SerializedName("key")
    public final String key;

    @SerializedName("humanName")
    public final String humanName;

    private DisplayFormat(long id, String name, String key, String humanName){
        this.id = id;
        this.name = name;
        this.key = key;
        this.humanName = humanName;
    }


    /**
     * Built once by getList from string resources and reused after that.
     */
    private static DisplayFormat[] list = null;

    public static  DisplayFormat[] getList(){
        if(list==null){
            list = new DisplayFormat[]{
                new DisplayFormat(1, WinTools.getString(R.string.display_source), "original", WinTools.getString(R.string.display_source_human)),
                new DisplayFormat(2, WinTools.getString(R.string.display_increase), "zoom", WinTools.getString(R.string.display_increase_human)),
                new DisplayFormat(3, WinTools.getString(R.string.display_16_9), "wide", WinTools.getString(R.string.display_16_9_human)),
                new DisplayFormat(4, WinTools.getString(R.string.display_4_3), "4:3", WinTools.getString(R.string.display_4_3_human))
            };
        }
        return list;
    }

    // установить следующую в списке настройку
    public static int next_value(){
        int current = (int) displayType().id;
        // Ids are 1-based, so the modulo runs before adding one: 4 wraps to 1, and 1 moves to 2.
        int next = (current % DisplayFormat.getList().length) + 1;
        setDisplayFormat(next);
        return next;
    }

    /**
     * Choosing the format already in effect returns early, which skips both the preference write
     * and Auth.updateSettings.
     */
    public static void setDisplayFormat(long format){
        DisplayFormat df = displayType();
        if(df.id == format ) {
            // старый и новый формат не отличаются
            return;
        }
        // сохраним настройку
        GlobalVar.GlobalVars().setPrefInt("display_format", (int) format);
        Auth.updateSettings();
        displayType();
    }

    // сохраним формат, найденный по ключу
    public static void parseDisplayType(final String format)
    {
        // An unknown key leaves the stored preference unchanged. Unlike setDisplayFormat, this
        // does not call Auth.updateSettings.
        final DisplayFormat[] formatlist = getList();
        for (DisplayFormat vr : formatlist) {
            if (vr.key.equals(format)){
                GlobalVar.GlobalVars().setPrefInt("display_format", (int) vr.id);
            }
        }
    }


    public static DisplayFormat displayType() {
        // With no saved value, id 3 is used, which is the "wide" entry.
        final int id = GlobalVar.GlobalVars().getPrefInt("display_format", 3);
        final DisplayFormat[] formatlist = getList();
        for (DisplayFormat recent : formatlist) {
            if (recent.getId() == id) return recent;
        }
        // getList has already filled list here, so an unknown stored id falls back to the
        // "original" format.
        return list[0];
    }
}
