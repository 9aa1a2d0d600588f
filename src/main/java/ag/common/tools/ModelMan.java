package ag.common.tools;

import ag.a24h.api.Message;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import java.util.Map;

/**
 * Request helper of the older models (ag.common.models): a GET through DataSource whose reply body
 * goes to one callback and whose failure text goes to another.
 */
public class ModelMan {
    private static final String TAG = ModelMan.class.getSimpleName();
    private static ModelMan instance = null;

    private ModelMan() {
    }

    public static ModelMan getInstance() {
        if (instance == null)
            instance = new ModelMan();
        return instance;
    }

    /**
     * GET method (a path such as "epg/category") with the query. onData gets the body; onError,
     * when given, gets the error message (or the status as text when the body had none).
     */
    public void api(final String method, Map<String, String> query, final DataCallback onData, final DataCallback onError) {
        DataSource.call(method.split("/"), new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                if (onData != null)
                    onData.callbackCall(json);
            }

            @Override
            public void onError(int status, Message error) {
                Log.i(TAG, "error:" + method + " status:" + status);
                if (onError != null)
                    onError.callbackCall(error != null && error.error != null ? error.error.message : String.valueOf(status));
            }
        }, query);
    }
}
