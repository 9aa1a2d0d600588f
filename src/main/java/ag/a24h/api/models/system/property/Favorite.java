/*
 * Gson-mapped favourite record that keeps its string id and creation time as the server sends
 * them; LoaderOne is the callback through which one loaded favourite is delivered.
 */
package ag.a24h.api.models.system.property;

import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * The user's favourite record of a content.
 */
public class Favorite extends DataObject {

    @SerializedName("id")
    public String id;

    @SerializedName("created_at")
    public String createdAt;

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Favorite favorite);
    }
}
