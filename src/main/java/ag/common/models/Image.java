/*
 * Gson-mapped image metadata: name, size, extension, storage, dimensions, url and a numeric v,
 * with an optional nested Image in file.
 */
package ag.common.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Image  implements Serializable {
    @SerializedName("name")
    public String name;
    @SerializedName("size")
    public int size;
    @SerializedName("ext")
    public String ext;
    @SerializedName("storage")
    public String storage;
    @SerializedName("h")
    public int    h;
    @SerializedName("w")
    public int    w;
    @SerializedName("url")
    public String url;
    @SerializedName("v")
    public int    v;
    @SerializedName("file")
    public Image file;
}
