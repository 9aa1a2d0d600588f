/*
 * Holds an image's source, type and ar value as strings, filled by Gson from the matching keys.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class Image extends DataObject {

    @SerializedName("src")
    public String src;

    @SerializedName("type")
    public String type;

    @SerializedName("ar")
    public String ar;

}
