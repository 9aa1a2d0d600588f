package ag.common.utils;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.App;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Updates the application from the server's package: checks the version, downloads the package
 * and hands it to the system installer (PackageInstaller session), which asks the user.
 */
public class SelfUpdate {
    private static final String TAG = SelfUpdate.class.getSimpleName();

    public interface versionCheck {
        /**
         * ver is true when a newer version was found (its download was offered).
         */
        void checkComplete(boolean ver);
    }

    private final Activity activity;

    public SelfUpdate(Activity activity) {
        this.activity = activity;
    }

    /**
     * ask: a newer version is offered in a dialog (otherwise it is downloaded at once), and "no
     * update" is told too.
     */
    public void check(boolean ask, versionCheck callback) {
        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App app) {
                int current = activity.getResources().getInteger(R.integer.ver);
                Log.i(TAG, "version: " + app.version + " current:" + current);
                if (app.version <= current) {
                    if (ask)
                        WinTools.alert2(activity.getString(R.string.updateApp), activity.getString(R.string.updateAppNo), null);
                    callback.checkComplete(false);
                    return;
                }
                if (ask)
                    WinTools.confirm3(activity, activity.getString(R.string.app_update_title),
                            activity.getString(R.string.app_update_message, app.version, current),
                            activity.getString(R.string.app_update), activity.getString(R.string.NO),
                            (dialog, which) -> {
                                if (which == DialogInterface.BUTTON_NEGATIVE)
                                    download(app.url);
                            });
                else
                    download(app.url);
                callback.checkComplete(true);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "checkUpdate error: " + code);
                callback.checkComplete(false);
            }
        });
    }

    /**
     * Streams the package into an installer session on a background thread and commits it; the
     * installer's answer (or a failed download's) comes back to this activity.
     */
    public void download(String url) {
        new Thread(() -> {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(activity.getPackageName());
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                int sessionId = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(sessionId);
                     InputStream in = connection.getInputStream();
                     OutputStream out = session.openWrite("update.apk", 0, connection.getContentLength())) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) >= 0)
                        out.write(buffer, 0, n);
                    session.fsync(out);
                    out.close();
                    Intent intent = new Intent(activity, activity.getClass());
                    PendingIntent status = PendingIntent.getActivity(activity, sessionId, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    session.commit(status.getIntentSender());
                    Log.i(TAG, "download: committed " + url);
                }
            } catch (IOException | SecurityException e) {
                Log.i(TAG, "download: " + url, e);
                // handed to the screen as the installer's answer is, a failure status
                new Handler(Looper.getMainLooper()).post(() -> activity.startActivity(new Intent(activity, activity.getClass())
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)));
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }).start();
    }
}
