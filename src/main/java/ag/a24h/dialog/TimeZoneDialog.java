/*
 * Full-screen dialog that compares the device time zone with the one stored on the user profile
 * and offers actions to resolve a mismatch. onCreate records a metrics page with the device offset
 * in seconds, then showTime fills the texts and list builds the action menu. When zone ids or UTC
 * offsets agree and autoClose is set, showTime closes the dialog by itself, and a "restart" event
 * reruns that check. The menu either writes the device zone to the profile, opens the system date
 * settings or cancels.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.holders.SelectHolder;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.TimeZone;

public class TimeZoneDialog extends EventDialog {
    private static final String TAG = "TimeZoneDialog";
    /**
     * Static, so it is shared by every instance; only the automatic close in timeZoneOk clears it.
     */
    private static boolean firstStart = true;
    private TimeZone timeZone;
    /**
     * setKey changes the page name used by onCreate and showTime, but the menu handler compares
     * the literal "time_zone_dialog", so its events are logged only under the default key.
     */
    private String key = "time_zone_dialog";
    private VerticalList listVertical;
    private ApiViewAdapter<?> mApiViewAdapter;
    private boolean autoClose = true;

    public TimeZoneDialog(EventsHandler drawerEvent) {
        super(drawerEvent, R.style.full_screen_dialog);
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        timeZone = TimeZone.getDefault();
        // Raw offset is in milliseconds; the long cast and division give seconds, e.g. UTC+3 is
        // 10800000 ms, logged as 10800.
        Metrics.page(key, (long) timeZone.getRawOffset() / 1000);
        // Any runtime error or out-of-memory during inflation closes the dialog instead of
        // crashing the activity.
        try {
            setContentView(R.layout.dialog_time_zone);
            Window window = this.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
            }
            listVertical = findViewById(R.id.listView);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
            listVertical.setLayoutManager(layoutManager);
            showTime();
            list();

        } catch (RuntimeException | OutOfMemoryError e) {
            dismiss();
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {
        Metrics.event("cancel", 0L);
        super.cancel();
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    private void showTime() {
        Log.i(TAG, "showTime");
        timeZone = TimeZone.getDefault();
        ((TextView) findViewById(R.id.name))
                .setText(this.getContext().getString(R.string.timezone_error_title));
        // Java returns GMT for an id it does not recognise, so an unknown profile zone is shown as
        // GMT.
        TimeZone user_timeZone = TimeZone.getTimeZone(Users.user.timezone);
        // Short names such as "GMT+03:00" are shown with the prefix stripped, as "+03:00".
        Spanned description = Html.fromHtml(this.getContext().getString(R.string.timezone_error_description,
                removeGMT(timeZone.getDisplayName(false, TimeZone.SHORT)),
                timeZone.getDisplayName(),
                removeGMT(user_timeZone.getDisplayName(false, TimeZone.SHORT)),
                user_timeZone.getDisplayName()));
        ((TextView) findViewById(R.id.description)).setText(description);

        Log.i(TAG, "user.timezone: " + Users.user.timezone);
        Log.i(TAG, "user.timezone_offset: " + Users.user.timezone_utcoffset);
        Log.i(TAG, "timeZone: " + timeZone.getID());
        Log.i(TAG, "timeZone Offset: " + timeZone.getRawOffset());

        // An exact id match counts as fixed; failing that, an equal offset in seconds also counts,
        // though raw offsets ignore daylight saving.
        if (Users.user.timezone.equals(timeZone.getID())) {
            Log.i(TAG, "timezone: fix");

            if(key.equals(Metrics.getCurrentPage()))
                Metrics.event("fix_device_time", (long) timeZone.getRawOffset() / 1000);

            description = Html.fromHtml(this.getContext().getString(R.string.timezone_ok_description,
                    removeGMT(timeZone.getDisplayName(false, TimeZone.SHORT)),
                    timeZone.getDisplayName(),
                    removeGMT(user_timeZone.getDisplayName(false, TimeZone.SHORT)),
                    user_timeZone.getDisplayName()));

            // Posting the close lets onCreate finish building the dialog before it is dismissed.
            if (autoClose)
                new Handler().postDelayed(this::timeZoneOk, 10);

        } else if (Users.user.timezone_utcoffset == ((long) timeZone.getRawOffset() / 1000)) {
            Log.i(TAG, "timezone offset: fix");
            if(key.equals(Metrics.getCurrentPage()))
                Metrics.event("fix_device_time", (long) timeZone.getRawOffset() / 1000);
            if (autoClose)
              new Handler().postDelayed(this::timeZoneOk, 10);
        }
        ((TextView) findViewById(R.id.description)).setText(description);
    }

    protected void timeZoneOk() {
        firstStart = false;
        dismiss();
    }

    /**
     * Rechecks the zone, so a change made in the system settings can close the dialog
     * automatically.
     */
    @Override
    protected void onEvent(String action, long id, Intent data) {
        super.onEvent(action, id, data);
        if ("restart".equals(action)) {
            showTime();
        }
    }

    private String removeGMT(String str) {
        return str.replace("GMT", "");
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }


    /**
     * If the adapter exists only its data is replaced, and the setAdapter, alert dismissal and
     * focus steps are skipped. Only click events act: id 0 fixes the profile zone, id 1 opens the
     * date settings, and an id equal to the last index cancels.
     */
    private void list() {

        Name[] menu = Name.fromStrings(this.getContext().getResources().getStringArray(R.array.timezone_error_action));
        if (this.mApiViewAdapter != null) {
            this.mApiViewAdapter.setDataSet(menu);
            return;
        } else
            this.mApiViewAdapter = new ApiViewAdapter<>(menu,
                    (view, data, focusType) -> {
                        if (focusType != FocusType.click)
                            return;
                        if (data.getId() == menu.length - 1)
                            this.cancel();
                        if (data.getId() == 1) {
                            if("time_zone_dialog".equals(Metrics.getCurrentPage()))
                                Metrics.event("change_device");
                            showNetwork();
                        }
                        if (data.getId() == 0) {
                            if("time_zone_dialog".equals(Metrics.getCurrentPage()))
                                Metrics.event("fix_time");
                            fixTime();
                        }
                    }, SelectHolder.class, menu[0].getId(), true);

        listVertical.setAdapter(mApiViewAdapter);
        // Closes any shared alert dialog still showing; the IllegalArgumentException Android
        // throws when its window is already detached is caught.
        try {
            if (WinTools.getAlertDialog() != null && WinTools.getAlertDialog().isShowing())
                WinTools.getAlertDialog().dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        listVertical.requestFocus();

    }

    /**
     * Sends the device zone captured by the latest showTime to the profile and closes on success;
     * on error the dialog stays open.
     */
    private void fixTime() {

        if (Users.user != null) {
            Users.user.timeZone(timeZone, new Users.UserLoad() {
                @Override
                public void onError(int code, Message message) {
                }

                @Override
                public void onLoad(Users user) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Opens the system date settings with request code 0; the activity must be an Activity, and
     * any failure to start it is only printed.
     */
    private void showNetwork() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
            ((Activity) activity).startActivityForResult(intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
