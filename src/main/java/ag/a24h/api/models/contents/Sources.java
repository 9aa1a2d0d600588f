package ag.a24h.api.models.contents;

import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * Where a content can be played from: its showings in the channels' archives.
 */
public class Sources extends DataObject {

    @SerializedName("catchups")
    public CatchUp[] catchups;

    public boolean isEmpty() {
        return catchups == null || catchups.length == 0;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Sources sources);
    }
}
