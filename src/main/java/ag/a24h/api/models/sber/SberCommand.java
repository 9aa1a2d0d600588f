package ag.a24h.api.models.sber;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Command the Sber assistant sends to the app ("settings", "search", "buy_success" ...).
 */
public class SberCommand extends DataObject {

    @SerializedName("command")
    public String command;

    @SerializedName("data")
    public Object data;
}
