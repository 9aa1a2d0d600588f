/*
 * Builds API URLs and sends GET, POST, PATCH and DELETE requests with the async HTTP client; it
 * also offers one blocking GET. Every request goes through url(), which starts from the configured
 * base address, joins the path parts, and adds the access token and then the query. The static api
 * base is filled once and shared. Each asynchronous sender sets up a fresh AsyncHttpClient with
 * timeout, user agent and language headers, and attaches a handler built by callBack. That handler
 * turns the reply bytes into a string for onLoad, or parses an error body into a Message, raises
 * the app's network error notices and calls onError.
 */
package ag.common.data;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.common.MessageFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.jaredrummler.android.device.DeviceName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

/*
Класс обработки запросов к API
 */

public class HTTPTransport {
    private static final String TAG = HTTPTransport.class.getSimpleName();
    /**
     * Base address. It is loaded from the apiUrl string resource on the first url() call and then
     * shared by every instance; onFailure also reads it to mask the host in error text.
     */
    public static String api;
    /**
     * Request timeout in milliseconds, handed to each AsyncHttpClient.
     */
    private final int timeOut;

    public HTTPTransport() {
        timeOut = 10000;
    }

    /* Скрывает access_token в url перед выводом в лог */
    private static String hideToken(String url) {
        if (url == null)
            return null;
        // Example: "list?access_token=abc&page=2" is logged as "list?access_token=***&page=2",
        // because the match stops at the next &.
        return url.replaceAll("access_token=[^&]*", "access_token=***");
    }

    /**
     * True when a token is held in memory. Otherwise the saved "token" preference counts only
     * while no activity exists; with an activity present and no token in memory the result is
     * false.
     */
    public static boolean tokenExist() {
        if (Auth.currentToken != null) {
            return true;
        }
        boolean exist = false;
        if (WinTools.getActivity() == null) {
            String token = GlobalVar.GlobalVars().getPrefStr("token");
            exist = ( !token.equals(""));
        }
        return exist;
    }
    private String url(String[] method, Map<String, String> query) {
        // Read on first use from the app resources through the WinTools context.
        if (api==null)
            api = WinTools.getContext().getResources().getString(R.string.apiUrl);
        StringBuilder bBody = new StringBuilder(api);
        // Path parts follow the base directly, joined by "/", with no separator before the first
        // part or after the last. Example: the base plus {"channels", "3"} gives base +
        // "channels/3".
        for (int i = 0; i< method.length; i++) {
            bBody.append(method[i]);
            if (i < (method.length-1))
                bBody.append("/");
        }

        // The in-memory token goes into the URL and is also saved to the "token" preference. The
        // saved value is used when there is none in memory, as in a process the search starts.
        if (Auth.currentToken !=null && Auth.currentToken.access_token != null) {
            bBody.append("?access_token=");
            bBody.append(Auth.currentToken.access_token);
            GlobalVar.GlobalVars().setPrefStr("token", Auth.currentToken.access_token);
        } else {
            String token = GlobalVar.GlobalVars().getPrefStr("token");
            if (token != null && !token.isEmpty()) {
                bBody.append("?access_token=");
                bBody.append(token);
            }
        }


        // Each entry is joined with "?" only while the URL has no "?" yet, and with "&" otherwise,
        // so a token already in the URL makes the first query entry use "&". Example with a token
        // and {page=2}: ...?access_token=T&page=2. Keys and values are appended as given, without
        // encoding.
        if (query != null) {
            String delim = "?";
            for (Map.Entry<String, String> entry : query.entrySet()) {

                if (bBody.indexOf("?")!= -1)
                    delim= "&";
                bBody.append(delim);
                bBody.append(entry.getKey());
                bBody.append("=");
                bBody.append(entry.getValue());
            }
        }
        return bBody.toString();
    }

    /**
     * Blocking GET on the calling thread through HttpURLConnection. Body lines are joined without
     * newlines. Any of the caught errors ends reading and returns what was read so far, which may
     * be an empty string.
     */
    String apiSync(String[] method, Map<String, String> query) {
        String url = url(method, query);
        Log.i(TAG, "apiSync:" + hideToken(url));
        StringBuilder answer = new StringBuilder();
        try {
            HttpURLConnection connection =  (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String temp;
            while ((temp = reader.readLine()) != null) {
                answer.append(temp);
            }

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return answer.toString();
    }

    /*
    Загрузка url
     */
    public client api(String[] method, ResponseObject.LoaderAll response, Map<String, String> query )
    {
        // Returns at once; the result arrives later through the loader.
        String url = url(method, query);
        return get(url, response);
    }

    /**
     * Each call creates its own AsyncHttpClient, so cancel() on the returned wrapper stops only
     * this request.
     */
    public client get(String url, ResponseObject.LoaderAll loader) {
        Log.i(TAG, "url:" + hideToken(url));

        AsyncHttpClient client = null;
        try {
            client = new AsyncHttpClient();
            client.setLoggingEnabled(false);
            // The user agent is the device name plus the ver integer resource, and is set only
            // when an activity exists. A missing DeviceName class is printed and the default agent
            // is kept.
            if (WinTools.getActivity() != null) {
                try {
                    String userAgentStr = DeviceName.getDeviceName() + " v:" + WinTools.getActivity().getResources().getInteger(R.integer.ver);
                    client.setUserAgent(userAgentStr);
                } catch (NoClassDefFoundError ex) {
                    ex.printStackTrace();
                }
            }

            // Each flag that is set adds its own Accept-language header, checked in the order en,
            // ro, bg.
            if (WinTools.getContext().getResources().getBoolean(R.bool.use_eng_vod))
                client.addHeader("Accept-language","en");

            if (WinTools.getContext().getResources().getBoolean(R.bool.use_ro_vod))
                client.addHeader("Accept-language","ro");

            if (WinTools.getContext().getResources().getBoolean(R.bool.use_bg_vod))
                client.addHeader("Accept-language","bg");


            client.setTimeout(timeOut);
            // URL encoding is off, so the URL built by url() goes out exactly as it was built.
            client.setURLEncodingEnabled(false);
            client.get(url, callBack("get", url, loader));
        } catch (OutOfMemoryError | IllegalArgumentException ex) {
            if (loader != null) {
                loader.onError(-2, null );
            }
        }
        return new client(client);
    }

    /*
    отсылка запроса на удаление url
     */
    public void delete(String[] method, ResponseObject.LoaderAll response) {
        // A delete sends no query; only the path and the token go into the URL.
        String url = url(method, null);
        delete(url, response);
    }
    private void delete(String url, ResponseObject.LoaderAll response) {
        Log.i(TAG, "(delete)url:" + hideToken(url));
        // No user agent is set for deletes.
        AsyncHttpClient client = new AsyncHttpClient();
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_eng_vod))
            client.addHeader("Accept-language","en");

        if (WinTools.getContext().getResources().getBoolean(R.bool.use_ro_vod))
            client.addHeader("Accept-language","ro");

        if (WinTools.getContext().getResources().getBoolean(R.bool.use_bg_vod))
            client.addHeader("Accept-language","bg");


        client.setLoggingEnabled(false);
        client.setTimeout(timeOut);
        client.delete(url, callBack("delete", url, response));
    }


    /*  Post-запросы
     */

    void post(String[] method, ResponseObject.LoaderAll response,  Map<String, String> query) {
        // The map is sent as form fields in the body, not in the URL, because url() gets no query
        // here.
        String url = url(method, null);
        post(url, new RequestParams(query), response);
    }

    void post(String[] method, ResponseObject.LoaderAll response,  Object object, Map<String, String> query) {
        // Here the query goes into the URL, while the object is sent as a JSON body.
        String url = url(method, query);
        try {
            post(url, object, response);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    void post(String[] method, ResponseObject.LoaderAll response, Object object) {
        String url = url(method, null);
        try {
            post(url, object, response);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Serialises the object with a default Gson, which leaves out null fields, and posts it as
     * UTF-8 application/json.
     */
    private void post(String url, Object object, ResponseObject.LoaderAll response)  throws UnsupportedEncodingException {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(timeOut);

        Gson gSon = new Gson();
        HttpEntity dataJson = new StringEntity(gSon.toJson(object), "UTF-8");
        Log.i(TAG, "post:" + hideToken(url) + "entry:" + gSon.toJson(object)
                + "  len:" + dataJson.getContentLength()
                );
        if (WinTools.getActivity() != null) {
            try {
                String userAgentStr = DeviceName.getDeviceName() + " v:" + WinTools.getActivity().getResources().getInteger(R.integer.ver);
                client.setUserAgent(userAgentStr);
            } catch (NoClassDefFoundError ex) {
                ex.printStackTrace();
            }
        }

        if (WinTools.getContext().getResources().getBoolean(R.bool.use_eng_vod))
            client.addHeader("Accept-language","en");

        if (WinTools.getContext().getResources().getBoolean(R.bool.use_ro_vod))
            client.addHeader("Accept-language","ro");

        if (WinTools.getContext().getResources().getBoolean(R.bool.use_bg_vod))
            client.addHeader("Accept-language","bg");



        // The activity may be null here; it is passed as the context of the request.
        client.post(WinTools.getActivity(), url, dataJson, "application/json",
                callBack("post", url, response)
        );
    }






    /**
     * Sends the object as a JSON body; DataSource reaches this overload for data that is not a
     * map.
     */
    public void patch(String[] method, Object nameValuePairs, ResponseObject.LoaderAll response) {
        String url = url(method, null);
        try {
            patchInner(url, nameValuePairs, response);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    private void patchInner(String url, Object data, ResponseObject.LoaderAll response)  throws UnsupportedEncodingException {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(timeOut);
        // serializeNulls makes null fields go out as JSON null, whereas the POST body leaves them
        // out.
        Gson gSon = new GsonBuilder().serializeNulls().create();
        StringEntity dataJson = new StringEntity(gSon.toJson(data), "UTF-8");
        Log.i(TAG, "json:" + gSon.toJson(data));
        if (WinTools.getActivity() != null) {
            try {
                String userAgentStr = DeviceName.getDeviceName() + " v:" + WinTools.getActivity().getResources().getInteger(R.integer.ver);
                client.setUserAgent(userAgentStr);
            } catch (NoClassDefFoundError ex) {
                ex.printStackTrace();
            }
        }
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_eng_vod))
            client.addHeader("Accept-language","en");

        if (WinTools.getContext().getResources().getBoolean(R.bool.use_ro_vod))
            client.addHeader("Accept-language","ro");

        if (WinTools.getContext().getResources().getBoolean(R.bool.use_bg_vod))
            client.addHeader("Accept-language","bg");


        client.setTimeout(timeOut);
        client.patch(WinTools.getActivity(), url, dataJson, "application/json",
                callBack("patch", url, response)
        );
    }

    /**
     * Form POST: the RequestParams entries are sent as fields in the body, with UTF-8 set as their
     * content encoding.
     */
    private void post(String url, RequestParams nameValuePairs, ResponseObject.LoaderAll response) {
        Log.i(TAG, "url: (post):" + hideToken(url) + " entry:" + nameValuePairs );
        AsyncHttpClient client = new AsyncHttpClient();
        if (WinTools.getActivity() != null) {
            try {
                String userAgentStr = DeviceName.getDeviceName() + " v:" + WinTools.getActivity().getResources().getInteger(R.integer.ver);
                client.setUserAgent(userAgentStr);
            } catch (NoClassDefFoundError ex) {
                ex.printStackTrace();
            }
        }
        client.setLoggingEnabled(false);
        client.setTimeout(timeOut);

        if (WinTools.getContext().getResources().getBoolean(R.bool.use_eng_vod))
            client.addHeader("Accept-language","en");

        if (WinTools.getContext().getResources().getBoolean(R.bool.use_ro_vod))
            client.addHeader("Accept-language","ro");

        if (WinTools.getContext().getResources().getBoolean(R.bool.use_bg_vod))
            client.addHeader("Accept-language","bg");


        nameValuePairs.setContentEncoding("UTF-8");
        client.post(url, nameValuePairs, callBack("post", url, response));
    }

    /*  Patch-запросы
     */

    public void patch(String[] method, RequestParams nameValuePairs, ResponseObject.LoaderAll response) {
        // Form-field PATCH, which adds no Accept-language header. DataSource reaches it by
        // wrapping a Map in RequestParams.
        String url = url(method, null);
        Log.i(TAG, "(patch)url:" + hideToken(url) + " data:" + nameValuePairs.toString());
        AsyncHttpClient client = new AsyncHttpClient();
        if (WinTools.getActivity() != null) {
            try {
                String userAgentStr = DeviceName.getDeviceName() + " v:" + WinTools.getActivity().getResources().getInteger(R.integer.ver);
                client.setUserAgent(userAgentStr);
            } catch (NoClassDefFoundError ex) {
                ex.printStackTrace();
            }
        }
        client.setLoggingEnabled(false);
        client.setTimeout(timeOut);
        client.patch( url, nameValuePairs, callBack("patch", url, response));
    }


    /**
     * Handle returned by get(). cancel() stops every request of the wrapped client and allows
     * running requests to be interrupted.
     */
    public class client {
         final AsyncHttpClient  client;
        client(AsyncHttpClient  client) {
            this.client=client;
        }
        public void cancel() {
            client.cancelAllRequests(true);
        }
    }

    /**
     * Builds the handler that reports the outcome of one request to the loader. method and url are
     * used only for logging and for the patch checks in onFailure. tmStart is taken when the
     * handler is built, just before the request is sent, so the logged load time covers the whole
     * request.
     */
    private AsyncHttpResponseHandler callBack(final String method, final String url, final ResponseObject.LoaderAll response) {

        final long tmStart = new Date().getTime();
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String strResponce = "";
                long tmFinish = new Date().getTime();
                Log.i(TAG,"FINISH:" + hideToken(url) + " status:" + statusCode + " loadTime:" + ( tmFinish - tmStart));
                try {
                    // A null body becomes "". From API 19 the bytes are decoded as UTF-8; below
                    // that, with the platform default charset.
                    if (responseBody == null) {
                        strResponce = "";
                    } else if (android.os.Build.VERSION.SDK_INT >= 19) {
                        strResponce = new String(responseBody, StandardCharsets.UTF_8);
                    } else {
                        strResponce = new String(responseBody);
                    }

                } catch (OutOfMemoryError| NoClassDefFoundError ex) {
                    ex.printStackTrace();
                    if (response != null) response.onError(-1,null);
                    return;
                }
                // When MessageFragment.isErrorApi() is true, a successful reply calls
                // hideError(2L) before the loader runs.
                if (MessageFragment.isErrorApi())
                    GlobalVar.GlobalVars().hideError(2L);
                if (response != null) response.onLoad(strResponce);
            }




            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.i(TAG, "ERROR:" + hideToken(url) + " method: " + method + " status:" + statusCode + "error:" + (e == null?"":e.getMessage()));
                // A PATCH that failed with status 0 skips the networkError action; every other
                // failure fires it.
                if (method.equals("patch") && statusCode == 0) {
                    Log.i(TAG, "patch error");
                } else {
                    GlobalVar.GlobalVars().action("networkError",0L);
                }
                Message message = null;
                Gson gSon = new Gson();
                String response_str = "";
                // The error body is decoded like a success body and parsed into a Message; invalid
                // JSON leaves message null.
                if (errorResponse != null) {
                    try {
                        if (android.os.Build.VERSION.SDK_INT >= 19) {
                            response_str = new String(errorResponse, StandardCharsets.UTF_8);
                        } else {
                            response_str = new String(errorResponse);
                        }
                        message = gSon.fromJson(response_str, Message.class);
                    } catch (IllegalStateException | JsonSyntaxException | NoClassDefFoundError ex) {
                        ex.printStackTrace();
                    }
                }
                // Status 0 means no HTTP status was received. If no Message came from the body, a
                // new one is built, carrying the network error text when an activity exists.
                if (statusCode == 0) {
                    if (message == null) {
                        message = new Message();
                        if (WinTools.getActivity() != null) {
                            message.error = new Message.Error(WinTools.getActivity().getResources().getString(R.string.error_network));
                        }
                    }
                    String msg="";
                    if (WinTools.getActivity() != null) {
                        msg  = WinTools.getActivity().getResources().getString(R.string.error_network);
                    }
                    if (e != null) {
                        msg = msg + "\n" + e.getMessage();
                    }
                    // The API host in the text is replaced by "{api}", so an exception message
                    // that names the host shows "{api}" instead.
                    String host = Uri.parse(api).getHost();
                    if (host!= null)
                        msg = msg.replace(host, "{api}");

                    // For a PATCH the error is only logged; other methods show it through
                    // GlobalVar.error with 2L.
                    if (method.equals("patch"))
                        Log.i(TAG, "patch error");
                    else
                        GlobalVar.GlobalVars().error(new Message(msg),2L);
                }
                // A non-null loader gets onError in every case, after the notices above, with the
                // original status and the parsed or built message, which can be null.
                if (response != null) response.onError(statusCode,message);
            }
         };
    }

}
