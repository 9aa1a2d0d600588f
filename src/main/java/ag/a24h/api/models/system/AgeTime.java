/*
 * Holds four time limits in minutes, keeps the user's choice as a preference id, and decides
 * whether access granted at the last setAccessTime call has lapsed. current reads the saved id,
 * and next_value advances it and saves it through setAgeTime, which also calls
 * Auth.updateSettings. notAccess measures the seconds since setAccessTime, but only while the
 * ageAccess preference is on.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.annotations.SerializedName;

public class AgeTime extends DataObject {

    private static final String AgeTime = "ageTimeMain";
    private static AgeTime[] list;

    @SerializedName("id")
    private final int id;

    @SerializedName("name")
    public final String name;

    @SerializedName("min")
    private final int min;

    @Override
    public long getId() {
        return id;
    }

    private AgeTime(int id, String name, int min) {
        this.id = id;
        this.name = name;
        this.min = min;
    }

    /**
     * The array is built on the first call and reused, so the labels are the string resources as
     * resolved at that first call.
     */
    public static AgeTime[] getList() {
        if (list == null) {
            list = new AgeTime[]{
                    new AgeTime(1, WinTools.getString(R.string.age_time_15), 15),
                    new AgeTime(2, WinTools.getString(R.string.age_time_30), 30),
                    new AgeTime(3, WinTools.getString(R.string.age_time_1h), 60),
                    new AgeTime(4, WinTools.getString(R.string.age_time_8h), 60 * 8),
            };
        }
        return list;
    }

    /**
     * Reads the saved id, defaulting to 1, and falls back to the first entry when no entry has
     * that id.
     */
    static public AgeTime current() {
        int value = GlobalVar.GlobalVars().getPrefInt(AgeTime, 1);
        for(AgeTime i : getList()){
            if(i.getId()==value)
                return i;
        }
        return getList()[0];
    }

    static public int next_value() {
        // Ids run 1 to 4 and the modulo wraps them: 1 gives 2, 2 gives 3, 3 gives 4%4=0 which
        // becomes 4, and 4 gives 5%4=1.
        int value = (1 + current().id) % getList().length;
        if(value==0) value = getList().length;
        setAgeTime(value);
        return value;
    }

    static public void setAgeTime(int value) {
        GlobalVar.GlobalVars().setPrefInt(AgeTime, value);
        Auth.updateSettings();
    }

    private static long nLoginTime = 0;

    public static boolean notAccess(){
        if(GlobalVar.GlobalVars().getPrefBoolean("ageAccess")) {
            long nTime =System.currentTimeMillis() / 1000;
            // nLoginTime starts at 0, so until setAccessTime runs the elapsed time is the whole
            // epoch and access is denied; with the 15-minute entry the limit is 900 seconds.
            if(nTime - nLoginTime > current().min * 60)
                return true;
        }
        return false;
    }
    public static boolean access() {
        return !notAccess();
    }

    public static void setAccessTime(){
        nLoginTime = System.currentTimeMillis() / 1000;
    }

}
