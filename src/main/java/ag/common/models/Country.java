/*
 * Country record; Gson maps name by annotation and id by field name.
 */
package ag.common.models;

import com.google.gson.annotations.SerializedName;

public class Country extends  JObject {
    @SerializedName("name")
    public String name;

    public  long   id;
    @Override
    public long getId() { return id;};

}
