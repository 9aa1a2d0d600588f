/*
 * Wraps the search, promotions and recommendation endpoints, each built from a path array and a
 * map of query fields handed to DataSource. The Direct methods use DataSource.callSync and return
 * its text or its parsed result to the caller. promotions and search go through DataSource.call
 * and pass Gson-parsed arrays to the loader they were given.
 */
package ag.a24h.api;

import ag.a24h.api.models.Program;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.SearchResult;
import ag.common.data.DataSource;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

public class Api {
    public static String searchDirect(String search) {
        HashMap<String, String> f = new HashMap<>();
        // A literal plus is escaped as %2B and spaces are left as they are, so "a+b c" is sent as
        // "a%2Bb c".
        f.put("text", search.replace("+", "%2B"));
        f.put("limit", String.valueOf(20));
        return DataSource.callSync(new String[]{"search"}, f);
    }

    /**
     * Same as searchDirect for contents: the answer is a row of contents ({"contents": [...]}).
     */
    public static String searchDirectV3(String search) {
        HashMap<String, String> f = new HashMap<>();
        f.put("text", search.replace("+", "%2B"));
        f.put("limit", String.valueOf(20));
        return DataSource.callSync(new String[]{"search", "contents"}, f);
    }

    /**
     * The promotions shown at the top of the main screen.
     */
    public static void promotions(final Promotion.Loader loader) {
        DataSource.call(new String[]{"promotions"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {
                try {
                    // A body that is not a JSON array of promotions throws here and reaches the
                    // loader as onError with code -1 instead of onLoad.
                    Promotion[] promotions = new Gson().fromJson(result, Promotion[].class);
                    if (loader != null) loader.onLoad(promotions);
                } catch (JsonSyntaxException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    public static DataSource.dataClient search(String search, SearchResult.Loader loader) {
        HashMap<String, String> f = new HashMap<>();
        // Escaping the plus before turning spaces into plus keeps the two apart: "a+b c" becomes
        // "a%2Bb+c".
        f.put("text", search.replace("+", "%2B").replace(" ","+"));
        f.put("limit", String.valueOf(20));

        return DataSource.call(new String[]{"search"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {
                Gson gson = new Gson();
                // Unlike promotions there is no catch here, so a body Gson cannot parse throws out
                // of onLoad.
                SearchResult[] result1 = gson.fromJson(result, SearchResult[].class);
                if (loader != null) loader.onLoad(result1);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, f);
    }

    /**
     * Return programs that user needed watch
     *
     * @return Program[]
     */
    public static Program[] programsRecommendedDirect() {

        // Without a stored token no request is made and an empty array is returned.
        if (HTTPTransport.tokenExist()) {
            String result = DataSource.callSync(new String[]{"users", "self", "programs", "recommended"}, null);
            Gson gson = new Gson();
            // Stays the empty array when the body fails to parse, so the caller gets no programs
            // rather than an exception.
            Program[] programs = new Program[0];

            try {
                programs = gson.fromJson(result, Program[].class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            return programs;
        } else {
            return new Program[0];
        }
    }

}
