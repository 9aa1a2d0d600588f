/*
 * Drives a full-screen dialog with a short action list. After a connection error it lets the user
 * recheck the network, open Wi-Fi settings or exit the app. For an update it shows an update or
 * reinstall message whose actions are reported through a SelectCallback. Each entry point calls
 * show first, which runs onCreate on first use to set the layout, the list's layout manager and
 * the default text, then fills the title, description and list.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.holders.SelectHolder;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Full-screen dialog for connection errors and update prompts. The entry points share one action
 * list; each builds its own adapter when the current one came from the other.
 */
public class NetworkConnectionErrorDialog extends EventDialog {

    private static final String TAG = NetworkConnectionErrorDialog.class.getSimpleName();
    private ApiViewAdapter<?> mApiViewAdapter ;
    /**
     * True after updateList built mApiViewAdapter, false after list built it; each method reuses
     * the adapter only when the flag matches its own kind.
     */
    private boolean mUpdateAdapter;

    private VerticalList listVertical;
    /**
     * Holds the last page key this dialog passed to Metrics.pageIndex, connect_error or
     * network_error.
     */
    private String keyError = "";

    public NetworkConnectionErrorDialog(EventsHandler handler) {
        super(handler, R.style.full_screen_dialog);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Any failure while building the view dismisses the dialog and is only logged, leaving
        // listVertical possibly null, a case list tests for before using it.
        try {
            setContentView(R.layout.dialog_network_connection_error);
            if( getWindow() != null) {
                getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                getWindow().setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
            }
            listVertical = findViewById(R.id.listView);

            LinearLayoutManager lManager = new LinearLayoutManager(getContext());
            listVertical.setLayoutManager(lManager);
            Spanned html = Html.fromHtml(
                    ((Activity) activity).getString(R.string.network_error_connection));
            ((TextView) findViewById(R.id.description)).setText(html);
        } catch ( RuntimeException | OutOfMemoryError | ClassCircularityError e ){
            dismiss();
            Log.i(TAG,  "RuntimeException | OutOfMemoryError | ClassCircularityError", e);
        }

    }
    private void list() {
        final Name[] ACTION = Name.fromStrings(getContext().getResources().getStringArray(R.array.network_error_action));
        // A reused adapter only gets new data. The click handler from when it was built
        // stays in force, and the alert dismissal and focus request below are skipped.
        if( mApiViewAdapter != null && !mUpdateAdapter) {
            mApiViewAdapter.setDataSet(ACTION);
            return;
        }else {

            // Marks the adapter as the error list's own, so a later list call reuses it and a
            // later updateList call replaces it.
            mUpdateAdapter = false;
            mApiViewAdapter = new ApiViewAdapter<>(ACTION, (view, data, what) -> {
                // Focus changes are only counted; the rest of the handler runs on click.
                if (what != FocusType.click) {
                    Metrics.event("focus", data.getId());
                    return;
                }

                // the last item exits the application
                if (data.getId() == ACTION.length - 1) {
                    Metrics.event("click", data.getId());
                    dismiss();
                    ((Activity) activity).setResult(ActivityResult.exit_app.index() );
                    ((Activity) activity).finish();
                }

                // The three id checks are independent rather than chained, so an id that is both
                // the last index and 0 or 1 runs every matching branch.
                if (data.getId() == 1)
                    showNetwork();

                // Sends recheck_network, then closes; the dismiss override below also records a
                // back page.
                if (data.getId() == 0) {
                    action("recheck_network", 0L);
                    dismiss();
                }

            }, SelectHolder.class, ACTION[0].getId(), true);

            if (listVertical != null) {
                listVertical.setAdapter(mApiViewAdapter);
            }

            // Closes a global alert dialog still on screen; an IllegalArgumentException from that
            // dismissal is logged and ignored.
            try {
                if (WinTools.getAlertDialog() != null && WinTools.getAlertDialog().isShowing())
                    WinTools.getAlertDialog().dismiss();
            } catch (IllegalArgumentException ex) {
                Log.i(TAG, "IllegalArgumentException", ex);
            }
        }
        if( listVertical != null)
            listVertical.requestFocus();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after the superclass dismiss, so each close records a back page; cancel ends here
        // too, since Dialog.cancel calls dismiss.
        Metrics.backPage(0L);
    }
    private void showNetwork() {
        try {
            keyError = "network_error";
            Metrics.pageIndex(keyError);
            // Opens the Wi-Fi settings screen for a result with request code 0; failures such as
            // no matching activity are printed and ignored.
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            ((Activity) activity).startActivityForResult(intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showConnectError() {

        // Skips recording the page when the current page is already connect_error.
        if( ! "connect_error".equals(Metrics.getCurrentPage() ) ) {
            keyError = "connect_error";
            Metrics.pageIndex(keyError);
        }

        // show comes first so onCreate has run and the views looked up below exist.
        show();
        list();

        Spanned html = Html.fromHtml(((Activity) activity).getString(R.string.auth_error_connection));
        if( findViewById( R.id.description) != null )
            ((TextView)findViewById( R.id.description)).setText(html);

        if( findViewById( R.id.name) != null ) {
            ((TextView) findViewById(R.id.name)).setText(((Activity) activity).getString(R.string.auth_error_connection_title));
            // From here on, cancelling this dialog, for instance with Back, also sends
            // recheck_network; the listener stays set for the dialog's later uses.
            setOnCancelListener(dialogInterface -> {
                action("recheck_network", 0L);
            });
        }
    }
    /* запрос на обновление версии приложения */
    public void needUpdate(int newVer, final SelectCallback callback) {
       // Uses need_update as the metrics page key.
       needUpdate("need_update", newVer, callback);
    }

    public void needUpdate(String keyMetrics, int newVer, final SelectCallback callback) {

        Metrics.pageIndex(keyMetrics);
        show();
        ((TextView) findViewById(R.id.name)).setText(((Activity)activity).getString(R.string.app_update_title));

        boolean inMarket = ! Vendor.isWildRed()
                && ((Activity)activity).getResources().getBoolean(R.bool.market_exist);
        if( inMarket){
            try {
                String packageName = WinTools.getContext().getPackageName();
                Intent manifest = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                PackageManager packageManager = WinTools.getContext().getPackageManager();

                inMarket = ! packageManager.queryIntentActivities(manifest, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
            } catch (android.content.ActivityNotFoundException | NullPointerException e) {
                inMarket = false;
                Log.i(TAG, "android.content.ActivityNotFoundException | NullPointerException",e);
            }
        }

        // Both formats receive the new version and the installed version from R.integer.ver.
        Spanned html = Html.fromHtml(((Activity) activity).getString(inMarket ? R.string.app_update_message2
                : R.string.app_update_no_market, newVer, ((Activity)activity).getResources().getInteger(R.integer.ver)));

        // With installed version 120, newVer 121 keeps the update text, while 120 or lower
        // switches to the reinstall text.
        if( newVer <= ((Activity)activity).getResources().getInteger(R.integer.ver) ){
            html  = Html.fromHtml(((Activity) activity).getString(inMarket ? R.string.app_reinstall_message2
                    : R.string.app_reinstall_no_market, newVer, ((Activity)activity).getResources().getInteger(R.integer.ver))
            );
        }

        ((TextView)findViewById( R.id.description)).setText(html);
        updateList( newVer, callback, inMarket);
    }

    private void updateList(int newVer, final SelectCallback callback, boolean isMarket) {
        // Uses the same comparison as needUpdate, so newVer at or below the installed version
        // selects the reinstall actions, with or without market entries.
        final Name[] ACTION = Name.fromStrings( ((Activity)activity).getResources().getInteger(R.integer.ver) >= newVer
                ? (getContext().getResources().getStringArray(isMarket ? R.array.reinstall_action : R.array.reinstal_action_no_market))
                : (getContext().getResources().getStringArray(isMarket ? R.array.update_action : R.array.update_action_no_market)));

        // Reused only when the current adapter came from updateList; its click handler keeps the
        // callback and ACTION captured when it was built.
        if( mApiViewAdapter != null && mUpdateAdapter ){
            mApiViewAdapter.setDataSet(ACTION);
            return;
        }

        mUpdateAdapter = true;
        mApiViewAdapter = new ApiViewAdapter<>(ACTION, (view, data, what) -> {
            if( what != FocusType.click ) {
                Metrics.event("focus", data.getId());
                return;
            }

            // the last item closes the dialog
            if( data.getId() == ACTION.length-1){
                // Uses cancel, so any cancel listener set by showConnectError runs; no click
                // metric is sent for this item.
                cancel();
            } else {
                Metrics.event("click", data.getId());
                // Other items pass their id to the callback without closing the dialog.
                callback.action(data.getId());
            }
        }, SelectHolder.class, ACTION[0].getId(), true);
        // listVertical is used without a null check, so this relies on onCreate having succeeded.
        listVertical.setAdapter(mApiViewAdapter);

        try {
            if( WinTools.getAlertDialog() != null && WinTools.getAlertDialog().isShowing() )
                WinTools.getAlertDialog().dismiss();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        listVertical.requestFocus();
    }

    /**
     * Receives the id of any clicked update action except the last one.
     */
    public interface SelectCallback {
        void action( long id );
    }

}
