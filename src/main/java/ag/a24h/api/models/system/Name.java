/*
 * Pairs a numeric id with a display name, and toString returns the name, so the object can be
 * shown where text is expected.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

// просто список строк с id
public class Name extends DataObject {

    @SerializedName("id")
    private final long id;

    @Override
    public long getId() {
        return id;
    }

    @SerializedName("name")
    public String name;

    public Name(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Ids follow the array positions from 0: {"a","b"} gives (0,"a") and (1,"b"), and an empty
     * array gives an empty result.
     */
    static public Name[] fromStrings(String[] strings){
        Name[] result = new Name[strings.length];
        int id = 0;
        for(String s : strings){
            result[id] = new Name(id ,s);
            id ++;
        }
        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
