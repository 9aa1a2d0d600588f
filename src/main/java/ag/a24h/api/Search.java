/*
 * Loads the popular queries from search/top and hands them to the caller as an array of
 * SearchTopTitle. The response is parsed with Gson. A parse failure reaches the loader as onError
 * with code -1, and a server error passes on its own code and message.
 */
package ag.a24h.api;

import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * The search screen's list of popular queries.
 */
public class Search {

    public static class SearchTopTitle extends DataObject {
        @SerializedName("id")
        public long id;

        /**
         * The query to run; title is the text shown, and is searched when text is null.
         */
        @SerializedName("text")
        public String text;

        @SerializedName("title")
        public String title;

        @Override
        public long getId() {
            return id;
        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(SearchTopTitle[] items);
        }
    }

    public static void searchTop(final SearchTopTitle.Loader loader) {
        DataSource.call(new String[]{"search", "top"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    // Gson returns null for an empty body, and the array is handed on as it is, so
                    // the loader can get null rather than an empty array.
                    SearchTopTitle[] items = new Gson().fromJson(response, SearchTopTitle[].class);
                    if (loader != null)
                        loader.onLoad(items);
                } catch (JsonSyntaxException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                // Any error other than a parse failure keeps the code and message the server sent.
                if (loader != null)
                    loader.onError(code, message);
            }
        }, null);
    }
}
