/*
 * Downloads one image in the background and, on success, sets it on one image view of a shared
 * RemoteViews and pushes that RemoteViews to one widget. The caller supplies the views, view id,
 * widget id and manager in the constructor, then calls execute with the URL. doInBackground
 * returns the decoded Bitmap or null, and onPostExecute does nothing when the result is null.
 */
package ag.tv.a24h.widget;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.MissingResourceException;

/**
 * Картинка
 */
class ImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Shared with the code that created the task, so the pushed update also carries everything set
     * on it by then.
     */
    protected final RemoteViews remoteViews;
    final protected int resID;
    final protected int WidgetID;
    protected AppWidgetManager appWidgetManager;

    private final static String TAG = "ImageAsyncTask";

    ImageAsyncTask(final RemoteViews remoteViews, final int id, final int widgetID, AppWidgetManager manager) {
        super();
        Log.i(TAG, "ImageAsyncTask");
        this.remoteViews = remoteViews;
        this.WidgetID = widgetID;
        this.appWidgetManager = manager;
        this.resID = id;
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        HttpURLConnection connection = null;
        try {
            // Only the first parameter is used; the connection is wrapped by Firebase Performance
            // Monitoring so the request is recorded there.
            final URL url = new URL(params[0]);
            Log.i(TAG, "ImageAsyncTask:" + url);
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setDoInput(true);
            connection.connect();
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode, which onPostExecute treats
                // like a failed download.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException |
                OutOfMemoryError |
                NullPointerException |
                MissingResourceException |
                NoClassDefFoundError |
                NoSuchFieldError |
                NoSuchMethodError |
                ArrayIndexOutOfBoundsException e) {
            // Network, decoding and linkage errors all end in a log line and a null result.
            Log.i(TAG, "ImageAsyncTask: IOException" + e);
        } catch (RuntimeException | AbstractMethodError e) {
            Log.i(TAG, "ImageAsyncTask: IOException" + e);
        } finally {
            // The connection is closed after every attempt, whether it succeeded or not.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {

        // The image is set and the widget pushed only for a decoded bitmap.
        if (result != null) {
            try {
                Log.i(TAG, "ImageAsyncTask: setImageViewBitma:" + this.resID);
                remoteViews.setImageViewBitmap(this.resID, result);
                appWidgetManager.updateAppWidget(WidgetID, remoteViews);
            } catch (RuntimeException |
                    IllegalAccessError |
                    NoSuchMethodError |
                    NoSuchFieldError |
                    AbstractMethodError e) {
                Log.i(TAG, "ImageAsyncTask: setImageViewBitmap RuntimeException " + e);
                e.printStackTrace();
            }
        }
    }
}
