/*
 * Base response type that declares the loader callbacks through which HTTPTransport and DataSource
 * deliver results; its getId returns 0.
 */
package ag.common.data;

import ag.a24h.api.Message;
import ag.common.models.JObject;

public class ResponseObject  extends JObject  {

    public interface  LoaderResult {
        void onError(int status, Message error);
    }
    public interface  LoaderAll extends ResponseObject.LoaderResult {
        void onLoad(String json);
    }

    @Override
    public long getId() {
        return 0;
    }
}
