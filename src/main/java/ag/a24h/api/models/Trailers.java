package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * Trailer of a content.
 */
public class Trailers extends DataObject {

    /**
     * Stream of the trailer that was loaded last; the seek bar takes its screenshots from it.
     */
    public static Stream currentTrailerStream;

    @SerializedName("id")
    public String id;

    @SerializedName("title")
    public String title;

    @Override
    public long getId() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Loads the stream of the trailer; its url is the hls address.
     */
    public void stream(final Stream.LoaderOne loader) {
        DataSource.call(new String[]{"trailers", id, "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Stream stream = new Gson().fromJson(data, Stream.class);
                    if (stream.hls_mbr != null) stream.hls = stream.hls_mbr;
                    stream.url = stream.hls;
                    currentTrailerStream = stream;
                    if (loader != null) loader.onLoad(stream);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }
}
