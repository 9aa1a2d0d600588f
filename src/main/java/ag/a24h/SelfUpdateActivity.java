/*
 * Shows the installed version from R.integer.ver and offers the newer one that App.checkUpdate
 * reports. When started by the installer's answer it only handles that answer. check() fills the
 * app field, and the update button shows only for a strictly higher version; update() passes that
 * app's url to SelfUpdate.download. The installer's status comes back through onCreate or
 * onNewIntent, and installStatus turns it into a status text, the system's confirmation screen or
 * an error alert. The app field is the state check() and update() share.
 */
package ag.a24h;

import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.App;
import ag.a24h.common.EventsActivity;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.utils.SelfUpdate;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Self update (builds with R.bool.self_update): shows the installed and the newest version with
 * its notes, and installs the new package through SelfUpdate. The system installer answers with
 * an intent to this activity (PackageInstaller.EXTRA_STATUS); when it needs the user's consent its
 * own screen is started.
 */
public class SelfUpdateActivity extends EventsActivity {
    private static final String TAG = SelfUpdateActivity.class.getSimpleName();

    /**
     * Created with this activity in onCreate; it downloads and installs the package.
     */
    private SelfUpdate selfUpdate;
    /**
     * Null until check() answers; when the activity is started by the installer's answer, check()
     * does not run, and it stays null.
     */
    private App app;
    private ProgressBar pbLoading;
    private Button updateButton;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_update);

        selfUpdate = new SelfUpdate(this);
        pbLoading = findViewById(R.id.pbLoading);
        status = findViewById(R.id.status);
        updateButton = findViewById(R.id.update_button);
        updateButton.setOnClickListener(v -> update());
        findViewById(R.id.cancel_button).setOnClickListener(v -> {
            Metrics.event("cancel", 0);
            finish();
        });

        // The installed version is an integer that is compared with App.version in check().
        int current = getResources().getInteger(R.integer.ver);
        ((TextView) findViewById(R.id.version_current)).setText(getString(R.string.self_update_current, current));

        Metrics.page("self_update", current);

        // Started again by the installer's answer: only that answer is handled.
        if (getIntent().hasExtra(PackageInstaller.EXTRA_STATUS)) {
            installStatus(getIntent());
            return;
        }
        check();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra(PackageInstaller.EXTRA_STATUS))
            installStatus(intent);
    }

    private void check() {
        pbLoading.setVisibility(View.VISIBLE);
        // The button stays hidden until a newer version is confirmed.
        updateButton.setVisibility(View.GONE);
        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App value) {
                pbLoading.setVisibility(View.GONE);
                app = value;
                int current = getResources().getInteger(R.integer.ver);
                // Equal counts as no update. Example: installed 120 and offered 120 shows
                // updateAppNo, while 121 shows the button.
                if (value == null || value.version <= current) {
                    status.setText(R.string.updateAppNo);
                    findViewById(R.id.cancel_button).requestFocus();
                    return;
                }
                // Without a versionName, the version number stands for the name.
                String name = value.versionName == null ? String.valueOf(value.version) : value.versionName;
                ((TextView) findViewById(R.id.version_new)).setText(getString(R.string.self_update_new, name, value.version));
                ((TextView) findViewById(R.id.description)).setText(value.description == null ? "" : value.description);
                status.setText(getString(R.string.app_update_message, value.version, current));
                updateButton.setVisibility(View.VISIBLE);
                updateButton.requestFocus();
            }

            @Override
            public void onError(int code, Message message) {
                pbLoading.setVisibility(View.GONE);
                GlobalVar.GlobalVars().error(message, Message.errorAPIConnect);
                status.setText(R.string.error_update);
                findViewById(R.id.cancel_button).requestFocus();
            }
        });
    }

    private void update() {
        // Without a loaded app or a url there is nothing to download, and only the error text is
        // shown.
        if (app == null || app.url == null || app.url.isEmpty()) {
            status.setText(R.string.error_update);
            return;
        }
        Metrics.event("self_update", app.version);
        Log.i(TAG, "update:" + app.url);
        // The button is hidden while the download runs, so it can't be started twice.
        updateButton.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
        status.setText(R.string.self_update_downloading);
        selfUpdate.download(app.url);
    }

    private void installStatus(Intent intent) {
        // A missing status is read as STATUS_FAILURE and goes to the error branch.
        int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Log.i(TAG, "install status:" + result + " " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        pbLoading.setVisibility(View.GONE);
        switch (result) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // The installer's own confirmation screen; this activity only starts it, and
                // pbLoading was hidden above.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null)
                    startActivity(confirm);
                break;
            case PackageInstaller.STATUS_SUCCESS:
                status.setText(R.string.self_update_done);
                break;
            // Every other status, failures included, sets the error text and shows an alert.
            default:
                status.setText(R.string.error_update);
                WinTools.alert2(getString(R.string.title_error), getString(R.string.error_update), null);
                break;
        }
    }
}
