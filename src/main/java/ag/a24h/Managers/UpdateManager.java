/*
 * Decides whether a newer app build is offered and walks the user through installing it. check
 * asks App.checkUpdate for the app record, keeps it in the shared static app and compares
 * app.version with the R.integer.ver resource. When an update applies, needUpdate shows a dialog
 * whose choice leads to a self update, the market page or carrying on. A self update first needs
 * WRITE_EXTERNAL_STORAGE: checkAndRequestPermissions asks for it, and the permission result must
 * be handed to onRequestPermissionsResult, which calls restart to pick the update up again. The
 * next callback is how control returns to the caller's start sequence.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h.api.Message;
import ag.a24h.api.models.App;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.NetworkConnectionErrorDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

public class UpdateManager extends Manager {
    private static final String TAG = UpdateManager.class.getSimpleName();

    /**
     * The last record loaded by check, or null before any load or after onLoad received null.
     * While it is null, the needUpdate overload and selfUpdateStart run a check first instead of
     * reading it.
     */
    protected static App app = null;

    /**
     * Request code for the permission request in checkAndRequestPermissions; the result carrying
     * this code is the one to pass to onRequestPermissionsResult.
     */
    public static int UPDATE_CODE = 1111;

    /**
     * Value reported through Metrics.backPage when the update error alert is closed.
     */
    protected static int update_error;

    /**
     * Records the last dialog choice: true after self update is picked, false after the market.
     */
    protected static boolean isUpdate = false;


    /**
     * Start-up entry: it uses the "need_update" tag and turns the version test on, so the dialog
     * appears only when the server version is newer than the installed one.
     */
    public static void check(Activity initAppActivity, Runnable next) {
        check("need_update", initAppActivity, true,  next);
    }

    /**
     * Has the same shape as check but only continues the flow.
     */
    public static void checkGoogle(EventsActivity initAppActivity, Runnable next) {
        next.run();
    }

    /**
     * This overload ignores the version and permission arguments and always uses the "need_update"
     * tag; the app record is loaded first when no check has run yet.
     */
    protected static  void needUpdate(
            Activity initAppActivity,
            long mandatoryNewVersion,
            List<String> checkPermissions,
            Runnable next
    ) {
        if (app == null)
            check("need_update", initAppActivity, false, next);
        else
            needUpdate("need_update", initAppActivity, next);
    }

    /**
     * Loads the app record asynchronously, then either offers the update or runs next. With
     * checkVes false, any loaded record leads to the dialog. With it true, Build.MODEL must not
     * contain "MiTV-" and app.version must exceed R.integer.ver: server 120 against installed 118
     * offers it, 118 against 118 continues. A load error also continues, so a failed check does
     * not hold up the start sequence.
     */
    public static void check(String tag, Activity initAppActivity, boolean checkVes, Runnable
            next)
    {
        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App value) {
                app = value;
                String brand = Build.MODEL;
                Log.i(TAG, "Start Update model:"+brand);
                if(value != null && (!checkVes || (!brand.contains("MiTV-") && app.version > WinTools.getContext().getResources().getInteger(R.integer.ver)))) {
                    needUpdate(tag, initAppActivity, next);
                    return;
                }
                if(next != null) next.run();
            }
            @Override
            public void onError(int error, Message message) {
                if(next != null) next.run();
            }
        });
    }

    /**
     * Builds the choice dialog on WinTools.getActivity(), the current window, rather than on the
     * passed activity; the passed activity is kept for the self-update choice. A RuntimeException
     * while building it, such as app being null, is only logged, and next is not run on that path.
     */
    protected static void needUpdate(String tag, Activity activity, Runnable next) {
        try {

            int version = app.version;
            int current = activity.getResources().getInteger(R.integer.ver);

            NetworkConnectionErrorDialog dialog = new NetworkConnectionErrorDialog (WinTools.getActivity());

            // Cancelling the dialog counts as carrying on without an update.
            dialog.setOnCancelListener(dlg -> {
                next.run();
            });

            // Choice 0 starts the self update without running next. Choice 1 runs next first, then
            // opens the market page and dismisses the dialog. Any other value runs next and returns
            // to the previous page.
            dialog.needUpdate(tag, app.version, (c) -> {
                switch ((int)c) {
                    case 0:
                        Metrics.event("self_update", 0);
                        isUpdate = true;
                        // reUpdate false selects the update wording, not the reinstall wording, if
                        // the permission dialog has to appear.
                        selfUpdateStart(false, activity, next);
                        break;
                    case 1:
                        Metrics.event("market_update", 0);
                        isUpdate = false;
                        // next runs before the market intent is sent, so the caller's flow goes on
                        // underneath the store page.
                        next.run();
                        // Passing null means a failed market launch runs nothing more, since next
                        // has already run.
                        marketUpdate(null);
                        dialog.dismiss();
                        Metrics.backPage();
                        break;
                    default:
                        Metrics.event("cancel", 0);
                        next.run();
                        Metrics.backPage(0);
                }
            });

        } catch (RuntimeException e) {
            Log.i(TAG, "RuntimeException", e);
        }
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted, and false otherwise. On
     * API 23 and later with a current window activity, it also shows a confirm dialog; accepting
     * it requests the permissions under UPDATE_CODE, so the update can only resume through
     * onRequestPermissionsResult. Below API 23, or with no current activity, it just returns
     * false.
     */
    protected static boolean checkAndRequestPermissions(boolean reUpdate, Activity initAppActivity) {
        boolean ret = ContextCompat.checkSelfPermission(initAppActivity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED;

        if(!ret) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Metrics.pageIndex("permission_update");
                if(WinTools.CurrentActivity() != null) {
                    // reUpdate switches the title, message and accept button to the reinstall
                    // texts.
                    ConfirmDialog confirm = BaseDialog.confirm(
                            WinTools.getContext().getString(
                                    reUpdate ? R.string.reinstall_title : R.string.update_title
                            ),
                            WinTools.getContext().getString(
                                    reUpdate ? R.string.reinstall_title_message : R.string.update_title_message
                            ),
                            WinTools.getContext().getString(
                                    reUpdate ? R.string.app_re_update : R.string.app_update
                            ),
                            WinTools.getContext().getString(R.string.NO_NOW),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    Metrics.event("permission_start", 0);

                                    // Activity.requestPermissions exists only from API 23, which
                                    // the SDK check above guards.
                                    initAppActivity.requestPermissions(new String[]{
                                            android.Manifest.permission.REQUEST_INSTALL_PACKAGES,
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            android.Manifest.permission.INSTALL_PACKAGES
                                    }, UPDATE_CODE);
                                }

                                @Override
                                public void onCancel() {
                                    Metrics.event("cancel", 0);
                                    Metrics.backPage(0);
                                }
                            }
                    );
                    confirm.show();
                    // The width is set after show() because that is when the dialog's views exist;
                    // scaleVal adapts 550 to the screen.
                    confirm.findViewById(R.id.dialog).getLayoutParams().width = GlobalVar.scaleVal(550);
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Starts the in-app install once storage permission is held, and returns at once without it.
     * With no loaded record it runs the version-testing check, whose dialog can lead back here.
     * app.update reports a boolean, and when that value is false the error alert is shown; closing
     * it either way reports update_error to metrics.
     */
    public static void selfUpdateStart(boolean reUpdate, Activity initAppActivity, Runnable next) {
        boolean permission = checkAndRequestPermissions(reUpdate, initAppActivity);
        if(!permission)
            return;

        if(app == null) {
            check(initAppActivity, next);
            return;
        }
        app.update((error) -> {
            if (!error) {
                Metrics.pageIndex("update_error");
                BaseDialog.alert(
                        WinTools.getString(R.string.title_error),
                        WinTools.getString(R.string.error_update),
                        initAppActivity.getString(R.string.dialog_ok),
                        new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                Metrics.backPage(update_error);
                            }
                            @Override
                            public void onCancel() {
                                Metrics.backPage(update_error);
                            }
                        }
                ).show();
            }
        });
    }

    protected static void marketUpdate(Runnable next){
        final String appPackageName = WinTools.getContext().getPackageName();
        try {
            Activity activity = WinTools.CurrentActivity();
            if(activity != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                // NEW_TASK and NEW_DOCUMENT open the store page in a task of its own rather than
                // on top of this app's screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                );
                activity.startActivityForResult(intent, 0);
            }
        } catch (android.content.ActivityNotFoundException | NullPointerException anfe) {
            Log.i(TAG, "android.content.ActivityNotFoundException | NullPointerException", anfe);
            if(next != null) next.run();
        }
    }

    /**
     * Walks the two result arrays in parallel. Each granted WRITE_EXTERNAL_STORAGE entry calls
     * restart; if no entry is granted, next runs instead. Empty arrays, as from an interrupted
     * request, take the next branch.
     */
    public static void onRequestPermissionsResult(String[] permissions, int[] grantResults, EventsActivity initAppActivity, Runnable next) {
        boolean find = false;
        for(int i = 0; i < permissions.length; i++) {
            if(permissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    find = true;
                    restart(initAppActivity, next);
                }
            }
        }
        if(!find)
            next.run();
    }

    /**
     * Resumes a self update after the permission is granted. With no record, or when
     * app.restartUpdate() returns true, it only continues. Otherwise reUpdate is true when the
     * server version is not newer: 118 against installed 118 gives the reinstall wording, while
     * 120 gives the update wording.
     */
    public static void restart(EventsActivity initAppActivity, Runnable next) {
        if((app == null || app.restartUpdate())) {
            if(next != null)
                next.run();
            return;
        }

        selfUpdateStart(app.version <= WinTools.getContext().getResources().getInteger(R.integer.ver), initAppActivity, next);
    }
}
