package ag.a24h.api.models.sber;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Server action sent to the Sber assistant: the action id and its parameters.
 */
public class ServerAction extends DataObject {

    @SerializedName("action_id")
    public String actionId;

    @SerializedName("parameters")
    public Object parameters;

    public ServerAction(String actionId, Object parameters) {
        this.actionId = actionId;
        this.parameters = parameters;
    }
}
