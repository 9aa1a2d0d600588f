/*
 * Static front end to one lazily created DataSource instance, whose HTTPTransport sends the
 * requests and whose map keeps reply bodies for reuse. Each public static method calls init()
 * first, then forwards the path parts, loader and data to a private instance method that hands
 * them to the transport. GET calls return a dataClient that can cancel the request; post, patch
 * and delete return nothing and report only through the loader. Caching happens only on request:
 * call(..., true) stores each successful body under a key built from the path and query, and
 * callCache answers from that store before making any request.
 */
package ag.common.data;

import ag.a24h.api.Message;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

public class DataSource {
    private final HTTPTransport mTransport = new HTTPTransport();
    /**
     * Created on first use by init() and not replaced afterwards.
     */
    private static DataSource dataSource = null;

    /**
     * Reply bodies kept by call(..., true), by path and query.
     */
    private final Map<String, String> mCache = new HashMap<>();

    private DataSource() {
    }

    private static void init() {
        if (dataSource == null)
            dataSource = new DataSource();
    }

    /**
     * Blocks the calling thread until the whole reply is read; see HTTPTransport.apiSync.
     */
    public static String callSync(String[] method, Map<String, String> query) {
        init();
        return dataSource.callApiSync(method, query);
    }


    private String callApiSync(String[] method, Map<String, String> query) {
        return mTransport.apiSync(method, query);
    }

    /* Запросы с ответом
     */
    public static dataClient call(String[] method, ResponseObject.LoaderAll loader, Map<String, String> query) {
        init();
        return dataSource.callApi(method, loader, query);
    }


    /**
     * GET like call(); with cache set a successful reply body is also kept, for callCache.
     */
    public static dataClient call(String[] method, final ResponseObject.LoaderAll loader, Map<String, String> query, boolean cache) {
        init();
        if (!cache)
            return dataSource.callApi(method, loader, query);
        // The key is computed before the request, so the wrapper below stores the reply under the
        // path and query the caller asked for.
        final String key = cacheKey(method, query);
        return dataSource.callApi(method, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                // Only successful replies are stored; errors pass through and leave the cache
                // unchanged. Nothing in this class removes entries, so a kept body is reused for
                // the life of the process.
                dataSource.mCache.put(key, json);
                if (loader != null)
                    loader.onLoad(json);
            }

            @Override
            public void onError(int status, Message error) {
                if (loader != null)
                    loader.onError(status, error);
            }
        }, query);
    }

    /**
     * Answers from the kept reply of the same path and query when there is one, without a
     * request (returns null then); otherwise does call(method, loader, query, cache).
     */
    public static dataClient callCache(String[] method, ResponseObject.LoaderAll loader, Map<String, String> query, boolean cache) {
        init();
        String json = dataSource.mCache.get(cacheKey(method, query));
        // On a hit the loader runs right away on the calling thread and null is returned, so
        // callers must check for null before calling cancel().
        if (json != null) {
            if (loader != null)
                loader.onLoad(json);
            return null;
        }
        // With cache false the reply is not kept, so the next callCache for the same key makes a
        // request again.
        return call(method, loader, query, cache);
    }

    private static String cacheKey(String[] method, Map<String, String> query) {
        // Example: method {"a","b"} with query {y=2, x=1} gives "a/b?{x=1, y=2}". The TreeMap
        // sorts entries by key, so the order of entries in the query does not change the key.
        StringBuilder key = new StringBuilder(String.join("/", method));
        if (query != null)
            key.append("?").append(new java.util.TreeMap<>(query));
        return key.toString();
    }

    /**
     * With json set the object goes out as a JSON body, as post(method, loader, object); without,
     * the entries of the object (a Map) go out as form fields.
     */
    public static void post(String[] method, ResponseObject.LoaderAll loader, Object object, boolean json) {
        init();
        if (json) {
            dataSource.postApi(method, loader, object);
        } else {
            // Here object must be a Map, or the cast throws ClassCastException. String.valueOf
            // turns a null key or value into the text "null".
            Map<String, String> form = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet())
                form.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            dataSource.postApi(method, loader, form);
        }
    }

    public static void post(String[] method, ResponseObject.LoaderAll loader, Map<String, String> query) {
        init();
        dataSource.postApi(method, loader, query);
    }

    /**
     * The declared type of the argument picks the overload: a Map<String, String> selects the form
     * post above, while anything typed Object is sent as a JSON body.
     */
    public static void post(String[] method, ResponseObject.LoaderAll loader, Object object) {
        init();
        dataSource.postApi(method, loader, object);
    }

    public static void post(String[] method, ResponseObject.LoaderAll loader, Object object, Map<String, String> query) {
        init();
        dataSource.postApi(method, loader, object, query);
    }



    public static void patch(String[] method, ResponseObject.LoaderAll loader, Object object) {
        init();
        dataSource.patchApi(method, loader, object);
    }

    public static void patch(String[] method, ResponseObject.LoaderAll loader, Map<String, String> query) {
        init();
        dataSource.patchApi(method, loader, query);
    }

    public static void delete(String[] method, ResponseObject.LoaderAll loader) {
        init();
        dataSource.deleteApi(method, loader);
    }


   /* Модификация данных */
    private void patchApi(String[] method, ResponseObject.LoaderAll loader, Map<String, String> query) {
        // Wrapping the map in RequestParams selects the form-field patch in HTTPTransport instead
        // of the JSON one.
        mTransport.patch(method, new RequestParams(query), loader);
    }

    private void patchApi(String[] method, ResponseObject.LoaderAll loader, Object object) {
        mTransport.patch(method, object, loader);
    }

    /* Запросы с ответом
    * */
    public class dataClient {
        /**
         * Handle for one GET. cancel() forwards to the transport's client wrapper.
         */
        final HTTPTransport.client client;
        dataClient(HTTPTransport.client client) {
            this.client = client;
        }
        public void cancel() {
            client.cancel();
        }
    }

    private dataClient callApi(String[] method, ResponseObject.LoaderAll loader,  Map<String, String> query) {
        return new dataClient(mTransport.api(method, loader, query));
    }

    private void postApi(String[] method, ResponseObject.LoaderAll loader,   Map<String, String> query) {
        mTransport.post(method, loader, query);
    }

    private void postApi(String[] method, ResponseObject.LoaderAll loader, Object object,  Map<String, String> query) {
        mTransport.post(method, loader, object, query);
    }

    private void postApi(String[] method, ResponseObject.LoaderAll loader,  Object object) {
        mTransport.post(method, loader, object);
    }

    private void deleteApi(String[] method, ResponseObject.LoaderAll loader) {
        mTransport.delete(method, loader);
    }

}
