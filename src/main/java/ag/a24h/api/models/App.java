package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The newest build of the TV application on the server: its version number (compared with
 * R.integer.ver), whether it must be installed, and the package to download.
 */
public class App extends DataObject {

    private static final String TAG = App.class.getSimpleName();

    @SerializedName("version")
    public int version;

    @SerializedName("version_name")
    public String versionName;

    @SerializedName("description")
    public String description;

    @SerializedName("required")
    public boolean required;

    @SerializedName("url")
    public String url;

    public interface AppLoader extends ResponseObject.LoaderResult {
        void onLoad(App app);
    }

    public interface AppUpdate {
        void onComplete(boolean success);
    }

    /**
     * Asks the server for the newest build of the application; the installed version goes along.
     */
    public static void checkUpdate(final AppLoader loader) {
        Map<String, String> params = new HashMap<>();
        params.put("application_type", "android-tv");
        params.put("version", String.valueOf(WinTools.getContext().getResources().getInteger(R.integer.ver)));
        DataSource.call(new String[]{"app"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    App app = new Gson().fromJson(data, App.class);
                    Log.i(TAG, "version:" + (app == null ? 0 : app.version));
                    if (loader != null) loader.onLoad(app);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, params);
    }

    /**
     * True when there is nothing to install again: the build is not newer than the installed one
     * and not required.
     */
    public boolean restartUpdate() {
        return version <= WinTools.getContext().getResources().getInteger(R.integer.ver) && !required;
    }

    /**
     * Downloads the package into the downloads folder and opens the installer; the callback gets
     * false when the download or the installer fails.
     */
    public void update(final AppUpdate result) {
        if (url == null || url.isEmpty()) {
            result.onComplete(false);
            return;
        }
        final Context context = WinTools.getContext();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final File file = new File(dir, "a24h-" + version + ".apk");
        Log.i(TAG, "update:" + url + " -> " + file);
        new AsyncHttpClient().get(url, new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // From API 24 another app may read the package only through a content URI.
                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", response)
                        : Uri.fromFile(response);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(intent);
                    result.onComplete(true);
                } catch (ActivityNotFoundException | android.os.FileUriExposedException e) {
                    Log.i(TAG, "install:" + e.getMessage());
                    result.onComplete(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response) {
                Log.i(TAG, "download error:" + statusCode);
                result.onComplete(false);
            }
        });
    }
}
