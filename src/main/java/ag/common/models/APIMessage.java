/*
 * Gson-mapped generic server reply: an error code plus result, message and data strings, each read
 * from its JSON key.
 */
package ag.common.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class APIMessage implements Serializable {
    @SerializedName("err_code")
    public int    err_code;
    @SerializedName("res")
    public String res;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public String data;


}
