package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.common.CommonV3Activity;
import ag.a24h.dialog.EventDialog;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * The settings of the leanback screens over the main activity: the subscriptions page
 * (SubscriptionsFragment). Only one is open at a time (IsShow(), getSelf()).
 */
public class SettingsDialog extends EventDialog {
    private static final String TAG = SettingsDialog.class.getSimpleName();
    private static SettingsDialog self;

    protected long startId = 0;

    public SettingsDialog(CommonV3Activity activity) {
        super(activity);
    }

    public static boolean IsShow() {
        return self != null && self.isShowing();
    }

    public static SettingsDialog getSelf() {
        return self;
    }

    /**
     * Settings page (menu item id) to open first; 0 the first one.
     */
    public void setStartId(long startId) {
        this.startId = startId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_leanback_settings);
        initWindow();
        init();
        new Handler().postDelayed(() -> action("focus_second", startId), 300);
    }

    @Override
    public void show() {
        self = this;
        Metrics.pageIndex("settings");
        super.show();
    }

    /**
     * Closes at once (a deep link opens the settings again).
     */
    public void dismissQuick() {
        dismiss();
    }

    @Override
    public void dismiss() {
        // the page lives in the activity's fragment manager and would outlive the dialog
        FragmentManager manager = getActivity().getSupportFragmentManager();
        Fragment page = manager.findFragmentById(R.id.settings_subscriptions);
        if (page != null)
            manager.beginTransaction().remove(page).commitAllowingStateLoss();
        if (self == this) self = null;
        super.dismiss();
    }
}
