package ag.a24h.api.models.sber;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Plain message from the Sber assistant (a payload without a command).
 */
public class SberMessage extends DataObject {

    @SerializedName("message")
    public String message;

    @SerializedName("type")
    public String type;
}
