/*
 * Gson-mapped search hit that carries program and video references, either of which may be null,
 * beside its numeric id; callers receive whole result arrays through Loader.onLoad.
 */
package ag.a24h.api.models;

import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * One hit of the search: a program or a video.
 */
public class SearchResult extends DataObject {

    @SerializedName("id")
    public long id;

    @SerializedName("program")
    public Program program;

    @SerializedName("video")
    public Video video;

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(SearchResult[] results);
    }
}
