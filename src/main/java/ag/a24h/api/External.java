/*
 * Asks the server's "external" endpoint to map an id of one of three older kinds (programs,
 * videos, filters) and hands the parsed External to the caller's Load. Each public method only
 * picks the path segment and then calls load. load parses the response with Gson and turns a parse
 * failure into onError with code -1; server errors are passed on unchanged.
 */
package ag.a24h.api;

import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * Maps an id of the older API (program, video, filter) to the newer content, row or rowset. The
 * fields that have no counterpart stay null.
 */
public class External extends DataObject {
    private static final String TAG = External.class.getSimpleName();

    @SerializedName("content_id")
    public String content_id;

    @SerializedName("row_id")
    public String row_id;

    @SerializedName("rowset_id")
    public String rowset_id;

    public interface Load extends ResponseObject.LoaderResult {
        void onLoad(External result);
    }

    public static void fromProgram(String programId, final Load loader) {
        load("programs", programId, loader);
    }

    public static void fromVideo(String videoId, final Load loader) {
        load("videos", videoId, loader);
    }

    public static void fromFilter(String filterId, final Load loader) {
        load("filters", filterId, loader);
    }

    private static void load(String type, String id, final Load loader) {
        Log.i(TAG, "load:" + type + "/" + id);
        // The path is external/<type>/<id>; for example, fromVideo("42") asks external/videos/42,
        // and no query parameters are sent.
        DataSource.call(new String[]{"external", type, id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    // Gson returns null for a null or empty body, so onLoad can receive null here.
                    External external = new Gson().fromJson(response, External.class);
                    if (loader != null)
                        loader.onLoad(external);
                } catch (JsonSyntaxException e) {
                    // Code -1 marks a body that could not be parsed, so it differs from the
                    // server's own error codes.
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, null);
    }
}
