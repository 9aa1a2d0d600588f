/*
 * Runs the app's start-up and sign-in screen: it first fetches network info, which may switch the
 * API base to a provider proxy, then signs in with a stored device id or shows the welcome, phone
 * and code steps. Once a device token and the user load, it may offer a self-update, loads
 * profiles, then either opens profile selection or loads shared data through DataMain and forwards
 * to the main screen or a deep-link target. The steps chain through asynchronous callbacks and
 * through string commands that call maps to methods. State is shared through statics such as
 * Auth.currentToken, Users.user and Device.device, and through the "device_id_24h" preference,
 * whose empty value leads to the enter flow.
 */
package ag.a24h;

import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.Partner;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.App;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.FabricWrapper;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NetworkConnectionErrorDialog;
import ag.a24h.pages.InitAppActivity;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.login.LoginCodeFragment;
import ag.a24h.v4.login.LoginPhoneFragment;
import ag.a24h.v4.login.WelcomeFragment;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.a24h.views.AgreementActivity;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.receive.Receive;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.List;

public class Login2Activity extends InitAppActivity {
    private final static String TAG = Login2Activity.class.getSimpleName();
    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static EventsActivity self;
    /**
     * Time in milliseconds of the last network error that was shown; networkError compares against
     * it so that at most one error appears per 5 seconds.
     */
    private long networkErrorTime = 0;
    /**
     * Set after the first pass of onCreate, so that the delayed retry after an OutOfMemoryError or
     * InflateException does not call super.onCreate a second time.
     */
    private boolean isCreate = false;
    /**
     * Carries the delayed networkRestore retry; network removes any pending one before each
     * request, so at most one retry is queued.
     */
    private final Handler restoreHandel = new Handler();
    private final Runnable networkRestore = this::networkRestore;
    /**
     * The startApp type saved by checkUpdate; it is reused when the permission result arrives or a
     * self-update fails.
     */
    private int permissionsType = 0;
    protected View splash;
    protected boolean bNewUser = false;
    /**
     * Time in milliseconds when sendPassword last requested a one-time code.
     */
    public long nSendTime = 0;
    /**
     * Static counters shared by all instances; each is sent with its metrics event and then
     * incremented, so the first success reports 0.
     */
    private static int loginFailed = 0;
    private static int loginOk = 0;
    private TextView mVersion;
    private ProgressDialog mProgressDialog;
    protected LoginPhoneFragment loginPhoneFragment;
    protected LoginCodeFragment loginCodeFragment;
    protected String device_serials_id;
    /**
     * Lets startApplication start its data load only once per instance.
     */
    private boolean bStartApplication = false;
    /**
     * Update info from the last successful App.checkUpdate; while it is null, selfUpdateStart runs
     * the check again instead of updating.
     */
    private App appObj;

    /**
     * Default destination of start, used unless the onlyTV preference or a deep-link action picks
     * another activity.
     */
    protected Class mainActivity = PlayActivity.class;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Only the effects of handleIntentRes matter here: the metric, the stored push notification,
     * and the possible start of data loading or of the preview.
     */
    private void handleIntent(Intent intent) {
        if (handleIntentRes(intent)) {
            return;
        }
    }

    /**
     * Shows the splash and the load text, then loads shared data through DataMain. start runs when
     * loading completes, progress text goes to loadInfo, and errors go to showError.
     */
    private void startIntent() {
        if (findViewById(R.id.splash) != null) {
            findViewById(R.id.splash).animate().alpha(1.0f).setDuration(500).start();
            findViewById(R.id.splash).setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.loadInfo) != null) {
            findViewById(R.id.loadInfo).setVisibility(View.VISIBLE);
        }
        DataMain.instance().load(new DataMain.Loader() {
            @Override
            public void onLoad() {
                start();
            }

            @Override
            public void onInfo(String info) {
                Message msg = new Message();
                msg.error = new Message.Error(info);
                ((TextView) findViewById(R.id.loadInfo)).setText(msg.error.message);
            }

            @Override
            public void onError(int code, Message msg) {
                showError(msg);
            }
        });
    }

    /**
     * Returns true when the intent was consumed, because loading started or the preview opened,
     * and false when the caller should go on with normal start-up. SCHEDULE, VIDEOPLAY, VIDEO and
     * CHANNEL are consumed only when a token exists. PREVIEW is always consumed and closes this
     * activity. A search query is only logged.
     */
    private boolean handleIntentRes(Intent intent) {
        Uri uri = intent.getData();
        // The id is the last path segment parsed as a long, or 0 when there is none. A URI ending
        // in /123 gives 123, and a non-numeric segment throws NumberFormatException.
        long id = 0;
        if (uri != null && uri.getLastPathSegment() != null) {
            String segment = uri.getLastPathSegment();
            if (segment != null) {
                id = Long.parseLong(segment);
            }
        }
        Log.i(TAG, "getAction:" + intent.getAction());
        Log.i(TAG, "getData:" + intent.getData());
        Log.i(TAG, "currentToken:" + Auth.currentToken);
        // A NOTIFICATION action carries the push payload as JSON in the "notification" extra. It
        // is parsed with Gson and handed to the application before any deep-link branch is
        // checked.
        if ("NOTIFICATION".equals(intent.getAction())) {
            String notificationJson = intent.getStringExtra("notification");
            if (notificationJson != null && !notificationJson.isEmpty()) {
                Gson gson = new Gson();
                PushNotification notification = gson.fromJson(notificationJson, PushNotification.class);
                ((a24hApplication) getApplication()).setPushNotification(notification);
            }
        }
        if ("SCHEDULE".equals(intent.getAction())) {
            Metrics.event("deeplink_schedule", 0);
            // Without a token the link is not consumed. Sign-in then goes on, and start later
            // reads the same intent action to route it.
            if (Auth.currentToken == null) {
                return false;
            }
            startIntent();
            return true;
        } else if ("VIDEOPLAY".equals(intent.getAction())) {
            Metrics.event("deeplink_videodata", 0);
            if (Auth.currentToken == null) {
                return false;
            }
            startIntent();
            return true;
        } else if ("VIDEO".equals(intent.getAction())) {
            Metrics.event("deeplink_video", id);
            if (Auth.currentToken == null) {
                return false;
            }
            startIntent();
            return true;
        } else if ("CHANNEL".equals(intent.getAction())) {
            Metrics.event("deeplink_channel", id);
            if (Auth.currentToken == null) {
                return false;
            }
            startIntent();
            return true;
        } else if ("PREVIEW".equals(intent.getAction())) {
            Metrics.event("deeplink_preview", id);
            Log.i(TAG, "previewStart");
            // The preview gets this intent's action and data, and this screen closes right after
            // launching it.
            final Intent preview = new Intent(this, PreviewActivity.class);
            preview.setAction(intent.getAction());
            preview.setData(intent.getData());
            startActivityForResult(preview, 1);
            finish();
            return true;
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Metrics.event("deeplink_search", 0);
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.i(TAG, "search:" + query);
            return false;
        }
        return false;
    }

    private void networkError() {
        // Example: with errors at t, t+3 s and t+6 s, the first is shown and stamps
        // networkErrorTime; the second is dropped (3000 is not above 5000); the third is shown.
        final long curT = System.currentTimeMillis();
        if (curT - networkErrorTime > 5000) {
            networkErrorTime = System.currentTimeMillis();
            GlobalVar.GlobalVars().error(new Message(getResources().getString(R.string.error_network)), 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The retry posted from the catch block below calls onCreate again directly, so this flag
        // keeps the framework's onCreate from running twice.
        if (!isCreate) {
            super.onCreate(savedInstanceState);
        }
        isCreate = true;
        try {
            setContentView(R.layout.activity_login2);

            self = this;
            // The page metric carries the current start count, which is then incremented;
            // onActivityResult increments the same counter.
            if (bFirstStart) {
                Metrics.page("login", String.valueOf(init_count++));
            }

            mVersion = findViewById(R.id.versionTop);
            ((a24hApplication) getApplication()).memory("create");
            // A native link error or any exception while starting the receiver shows the network
            // error, but start-up goes on.
            try {
                Receive.startMainThread();
            } catch (UnsatisfiedLinkError | Exception e) {
                showError(new Message(new Message.Error(getResources().getString(R.string.error_network))));
            }
            ((a24hApplication) getApplication()).memory("Receive");

            // Until network info arrives, the version line shows the emptyIP placeholder and an
            // empty provider name.
            mVersion.setText(getString(R.string.login_app_info, version(), getString(R.string.emptyIP), ""));

            // ANDROID_ID is the serial that deviceAdd and the device-result branch of
            // onActivityResult register with the server.
            device_serials_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.i(TAG, "device_serials_id:" + device_serials_id);

            loginPhoneFragment = new LoginPhoneFragment();
            loginCodeFragment = LoginCodeFragment.instance();

            splash = findViewById(R.id.splash);
        } catch (OutOfMemoryError | InflateException e) {
            new Handler().postDelayed(() -> onCreate(savedInstanceState), 1000);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initChannel();
        }
        Log.d(TAG, "getExtras: " + getIntent().getExtras());
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
            }
        }

    }

    /**
     * Creates a low-importance notification channel whose id comes from resources, then logs the
     * launch extras. It returns early when no NotificationManager is available.
     */
    private void initChannel() {
        try {
            // Create channel to show notifications.
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = "Уведомления";
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            if (notificationManager == null) {
                return;
            }
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));

            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                    Log.d(TAG, "Key: " + key + " Value: " + value);
                }
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Start-up proper begins 100 ms after onPostCreate; startWithCheck just requests the
        // network info.
        new Handler().postDelayed(this::startWithCheck, 100);
    }

    private void startWithCheck() {
        network();
    }

    /**
     * Returns the installed versionName, or the fixed "1.10" when the package lookup fails.
     */
    private String version() {
        String version;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "1.10";
        }
        return version;
    }

    /**
     * Runs 60 seconds after a network error and retries network only when WinTools.hideAlert()
     * returns true.
     */
    private void networkRestore() {
        if (WinTools.hideAlert()) {
            network();
        }
    }

    /**
     * Requests network info. The pending restore retry is removed first, so a manual retry and the
     * timed one do not both run.
     */
    private void network() {
        restoreHandel.removeCallbacks(networkRestore);
        Users.network(new Users.NetworkLoad() {

            @Override
            public void onError(int code, Message msg) {
                // Error handling: 401 clears the token and retries at once; 0 lets the application
                // check connectivity; any other code shows an alert whose button retries. A null
                // message gets an alert with only the HTTP code.
                if (msg != null) {
                    switch (code) {
                        case 401:
                            Auth.setToken(null);
                            network();
                            break;
                        case 0:
                            GlobalVar.GlobalVars().app().checksOnline();
                            break;
                        default:
                            DialogTools.alert(
                                    getString(R.string.message_error),
                                    (msg.error == null ? "http code:" + code : msg.error.message),
                                    (dialogInterface, i) -> network()
                            );
                            break;
                    }
                } else {
                    DialogTools.alert(
                            getString(R.string.message_error),
                            "http code:" + code,
                            (dialogInterface, i) -> network()
                    );
                }
                // Every error path, including 401 after its immediate retry, queues a retry in 60
                // seconds; the next call to network cancels it.
                restoreHandel.postDelayed(networkRestore, 60 * 1000);
            }

            @Override
            public void onLoad(Users.Network network) {
                try {
                    // The network info is stored statically and sent out as the "network" action
                    // before the version line is updated with address and provider.
                    Users.network = network;
                    action("network", 0, network);
                    Log.i(TAG, "ip:" + network.remote);
                    mVersion.setText(getString(R.string.login_app_info, a24hApplication.version(), network.remote, network.provider == null ? "" : network.provider.name));
                    if (network.provider != null) {
                        Log.i(TAG, "provider:" + network.provider.name);
                        // A provider proxy P makes the API base P + "v2/". When that differs from
                        // the current base, network info is requested again through the new base
                        // and this pass stops; on the second pass the values match and it goes on
                        // to auth.
                        if (network.provider.proxy != null && !network.provider.proxy.isEmpty()) {
                            String proxy = network.provider.proxy + "v2/";
                            if (!proxy.equals(HTTPTransport.api)) {
                                HTTPTransport.api = proxy;
                                network();
                                return;
                            }
                        }
                    }
                    // auth runs before showSupport, so a failure inside showSupport does not keep
                    // sign-in from starting.
                    auth();
                    showSupport(network);
                } catch (RuntimeException e) {
                    finish();
                }
            }
        });
    }

    /**
     * Shows the app version with the network address and provider, the provider logo and the support
     * contacts of this network.
     */
    protected void showSupport(Users.Network network) {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String addBottom = getResources().getString(R.string.login_app_info,
                    pInfo.versionName, network.remote, network.provider == null ? "" : network.provider.name);
            if (findViewById(R.id.ipVal) != null) {
                ((TextView) findViewById(R.id.ipVal)).setText(addBottom);
            }

            // Null default contacts become empty strings inside the shared network object, so the
            // formatting and the all-empty test below never see null.
            if (network.default1.support.url == null) {
                network.default1.support.url = "";
            }
            if (network.default1.support.email == null) {
                network.default1.support.email = "";
            }
            if (network.default1.support.phone == null) {
                network.default1.support.phone = "";
            }

            if (network.provider != null && network.provider.landing != null && network.provider.landing.logo != null && !network.provider.landing.logo.isEmpty()) {
                loadLogo(network.provider.landing.logo);
            }
            // Default support text; it is emptied when url, email and phone are all empty.
            String sup = getResources().getString(R.string.login_support,
                    network.default1.support.url, network.default1.support.email, network.default1.support.phone);

            if (network.default1.support.url.equals("")
                    && network.default1.support.email.equals("")
                    && network.default1.support.phone.equals("")) {
                sup = "";
            }
            // Provider landing contacts replace the defaults. Each null provider field is first
            // filled from the default, so after this the format call receives the provider values.
            if (network.provider != null && network.provider.landing != null && network.provider.landing.support != null) {

                if (network.provider.landing.support.url == null) {
                    network.provider.landing.support.url = network.default1.support.url;
                }
                if (network.provider.landing.support.email == null) {
                    network.provider.landing.support.email = network.default1.support.email;
                }
                if (network.provider.landing.support.phone == null) {
                    network.provider.landing.support.phone = network.default1.support.phone;
                }

                sup = getResources().getString(R.string.login_support,
                        network.provider.landing.support.url == null ? network.default1.support.url : network.provider.landing.support.url,
                        network.provider.landing.support.email == null ? network.default1.support.email : network.provider.landing.support.email,
                        network.provider.landing.support.phone == null ? network.default1.support.phone : network.provider.landing.support.phone);
                // The test uses the provider fields, so a provider that sets all three to empty
                // strings hides the support line even when defaults exist.
                if (network.provider.landing.support.url.equals("")
                        && network.provider.landing.support.email.equals("")
                        && network.provider.landing.support.phone.equals("")) {
                    sup = "";
                }
            }
            if (findViewById(R.id.support) != null) {
                ((TextView) findViewById(R.id.support)).setText(sup);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the splash in: showSplash slowly (1500 ms), showSplashQuick in 500 ms.
     */
    protected void showSplash() {
        findViewById(R.id.splash).animate().alpha(1.0f).setDuration(1500).start();
    }

    protected void showSplashQuick() {
        findViewById(R.id.splash).animate().alpha(1.0f).setDuration(500).start();
    }

    /**
     * The demo partner unless one is set already; subclasses choose it from the vendor and network.
     */
    protected void initPartners() {
        Partner.init();
    }

    /**
     * Requests the logo at a scaled size through query parameters, w from scaleVal(126) and h from
     * scaleVal(160). It loads only into an ImageView with the logoShow1 id, and an
     * IllegalStateException from Picasso is printed.
     */
    protected void loadLogo(String logo) {

        int h = GlobalVar.scaleVal(160);
        String url = logo + "?w=" + GlobalVar.scaleVal(126) + "&h=" + h;
        Log.i(TAG, "logo url:" + url);
        if (findViewById(R.id.logoShow1) instanceof ImageView) {
            ImageView image = findViewById(R.id.logoShow1);
            if (image != null) {
                try {
                    Picasso.get().load(url).into(image);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * While WinTools reports an activity, it reposts itself every 3 hours (60000 * 60 * 3 =
     * 10,800,000 ms). Each call of startApp with a type other than 2 starts another such chain.
     */
    private static void clear() {
        if (WinTools.getActivity() != null) {
            new Handler().postDelayed(Login2Activity::clear, 60000 * 60 * 3);
        }
    }

    /**
     * Type 2 means no signed-in session: it goes to startEnter(2) and the welcome screen. For
     * other types a loaded Users.user is required, or the activity closes. The user id, email and
     * name are attached to crash reports, then profiles load and start-up goes on in
     * startWithProfile.
     */
    protected void startApp(int type) {
        if (type == 2) {
            startEnter(type);
            return;
        }
        clear();
        if (Users.user == null) {
            finish();
            return;
        }

        Crashlytics.setUserIdentifier(String.valueOf(Users.user.id));
        Crashlytics.setUserEmail(Users.user.email);
        Crashlytics.setUserName(Users.user.userName());
        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] profiles) {
                startWithProfile();
            }

            @Override
            public void onError(int code, Message msg) {
                showError(msg);
            }
        });
    }

    /**
     * Removes the form margin and shows the full splash and version line before deciding on the
     * next screen.
     */
    protected void startWithProfile() {
        hideMargin();
        findViewById(R.id.splash).setAlpha(1f);
        findViewById(R.id.versionTop).setVisibility(View.VISIBLE);

        String action = getIntent().getAction();
        boolean auto = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
        // A PLAYBACK launch forces first-start and auto-login, so the device's current profile is
        // used without asking.
        if (action != null && action.equals("PLAYBACK")) {
            bFirstStart = true;
            auto = true;
        }
        // A deep link consumed here has already started data loading or the preview, so profile
        // selection is skipped.
        if (handleIntentRes(getIntent())) {
            return;
        }
        Profiles curP = Device.device.currentProfile();
        // The stored profile is used directly only when it exists, this is the first start, and
        // auto-login is on; any other case opens profile selection.
        if (curP == null || !bFirstStart || !auto) {
            enterProfile();
        } else {
            Profiles.current = curP;
            callMain("startApplication", 0, null);
        }
    }

    /**
     * Checks the WRITE_EXTERNAL_STORAGE permission; on API 23 or greater asks for
     * it together with REQUEST_INSTALL_PACKAGES and INSTALL_PACKAGES.
     */
    private boolean checkAndRequestPermissions() {
        int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The permission request runs from the dialog's confirm button with request code
                // 11111, which onRequestPermissionsResult matches.
                WinTools.confirm3(this, "", getString(R.string.update_title_message),
                        getString(R.string.OK), getString(R.string.NO),
                        (dialog, which) -> this.requestPermissions(
                                new String[]{
                                        Manifest.permission.REQUEST_INSTALL_PACKAGES,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.INSTALL_PACKAGES},
                                11111));
            }
            // Also false below API 23, where nothing is requested; the caller then simply stops.
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 11111) {
            // The storage permission decides, whatever its position in the requested array. An
            // empty result array counts as a denial and resumes startApp.
            if (grantResults.length > 0 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // selfUpdateStart checks again, and with the permission now granted it goes on to
                // the update.
                selfUpdateStart();
            } else {
                startApp(permissionsType);
            }
        }
    }

    /**
     * Records the type, then starts the app directly when the self_update resource is off.
     * Otherwise the server's version is compared with the ver integer resource: server 120 against
     * local 118 offers the update, while 118 or lower goes straight to startApp.
     */
    protected void checkUpdate(int type) {
        permissionsType = type;
        if (!getResources().getBoolean(R.bool.self_update)) {
            startApp(type);
            return;
        }
        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App app) {
                appObj = app;
                String model = Build.MODEL;
                Log.i(TAG, "Start Update model:" + Build.MODEL);
                // Models whose name contains the listed prefix never get the self-update offer.
                if (model.contains("MiTV-") || app.version <= getResources().getInteger(R.integer.ver)) {
                    startApp(type);
                    return;
                }

                DialogTools.confirm(
                        getString(R.string.app_update_title),
                        getString(R.string.app_update_message, app.version, getResources().getInteger(R.integer.ver)),
                        getString(R.string.app_update), getString(R.string.NO),
                        (dialog, which) -> {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                selfUpdateStart();
                            } else {
                                startApp(type);
                            }
                        });
                // After 10 ms, focus moves to android.R.id.button2, the dialog's negative button,
                // which is the one that starts the update here.
                new Handler().postDelayed(() -> {
                    if (DialogTools.getAlertDialog() != null) {
                        DialogTools.getAlertDialog().findViewById(android.R.id.button2).requestFocus();
                    }
                }, 10);
            }

            // A failed update check never blocks start-up; it continues with the same type.
            @Override
            public void onError(int code, Message msg) {
                startApp(type);
            }
        });
    }

    /**
     * The storage permission comes first; when it is missing, the request dialog resumes the flow
     * later. Failed updates show an alert whose button resumes startApp with the saved type; a
     * successful update takes no further step here.
     */
    private void selfUpdateStart() {
        if (!checkAndRequestPermissions()) {
            return;
        }
        // appObj is null when no check has completed yet, so it is first fetched with type 1.
        if (appObj == null) {
            checkUpdate(1);
            return;
        }
        appObj.update((success) -> {
            if (!success) {
                DialogTools.alert(getString(R.string.title_error),
                        getString(R.string.error_update),
                        (dialog, which) -> startApp(permissionsType));
            }
        });
    }

    /**
     * Example: startEnter(1) runs checkUpdate(2), whose outcomes end in startApp(2), which calls
     * startEnter(2) and shows welcome after 100 ms.
     */
    protected void startEnter(int type) {
        if (type == 1) {
            checkUpdate(2);
        } else {
            new Handler().postDelayed(this::welcome, 100);
        }
    }

    /**
     * Shows the info bar and puts WelcomeFragment into MainView, allowing state loss so the commit
     * also works after the state is saved. It then hides the splash, sets the form margin, and
     * focuses btnNext 100 ms later if it exists.
     */
    private void welcome() {
        findViewById(R.id.infoBar).setVisibility(View.VISIBLE);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        WelcomeFragment fragment = new WelcomeFragment();
        transaction.replace(R.id.MainView, fragment).commitAllowingStateLoss();
        findViewById(R.id.splash).setVisibility(View.GONE);
        showMargin();
        new Handler().postDelayed(() -> {
            if (findViewById(R.id.btnNext) != null)
                findViewById(R.id.btnNext).requestFocus();
        }, 100);
    }

    protected void auth() {
        ((a24hApplication) getApplication()).memory("auth");
        // An empty stored device id means this device has no sign-in yet, so the enter flow
        // starts; otherwise the device id is exchanged for a token.
        String device_id = GlobalVar.GlobalVars().getPrefStr("device_id_24h", "");
        if (device_id.equals("")) {
            // Before the enter screens the splash is made transparent, and an ImageView splash
            // gets the large image.
            if (splash != null) {
                splash.setAlpha(0);
            }
            if (splash instanceof ImageView) {
                ((ImageView) findViewById(R.id.splash)).setImageResource(R.drawable.splash_big);
            }
            callMain("startEnter", 0, null);
        } else {
            Auth.device(device_id, new Auth.accessToken() {
                @Override
                public void onError(int code, Message msg) {
                    if (splash != null) {
                        splash.setAlpha(0);
                    }
                    if (splash instanceof ImageView) {
                        ((ImageView) findViewById(R.id.splash)).setImageResource(R.drawable.splash_big);
                    }
                    // A 401 starts the enter flow; other errors report the message and show the
                    // welcome screen.
                    if (code == 401) {
                        callMain("startEnter", 0, null);
                    } else {
                        exitEnter(msg);
                        welcome();
                    }
                }

                @Override
                public void onLoad(Auth.Token token) {
                    // Device.device is set statically before the user loads; startWithProfile and
                    // checkTariffs read it later.
                    Device.device = token.device;
                    token.device.updateInterface(null);
                    Users.self(new Users.UserLoad() {
                        @Override
                        public void onLoad(Users user) {
                            // Once the user loads, the update check with type 1 leads on to
                            // startApp(1); a leanback start that came to sign in goes on instead.
                            if (!startNext())
                                checkUpdate(1);
                        }

                        @Override
                        public void onError(int code, Message msg) {
                            // If the user fails to load after a valid token, the activity closes.
                            Log.i(TAG, "code:" + code + " error:" + msg);
                            finish();
                        }
                    });
                    Log.i(TAG, "Access:" + token.access_token);
                }
            });
        }
    }

    private void enterProfile() {
        // Issues the selectProfile command through callMain; call maps that name to selectProfile.
        callMain("selectProfile", 0, null);
    }

    private void exitEnter(Message msg) {
        // A null message is replaced by the generic network error, since msg.error.message is read
        // below.
        if (msg == null) {
            msg = new Message(new Message.Error(getString(R.string.error_network)));
        }
        // When the current alert is a NetworkConnectionErrorDialog, a second alert is shown whose
        // button closes the activity. The error is always reported at level 2.
        if (DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog() instanceof NetworkConnectionErrorDialog) {
            WinTools.alert2(
                    getString(R.string.message_error),
                    msg.error.message,
                    (dialog, which) -> finish());
        }
        GlobalVar.GlobalVars().error(msg, 2);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume start");
        // This activity is registered as the current one before restoreView; clear and the video
        // deep links read WinTools.getActivity().
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        restoreView();
    }

    /**
     * Gives MainView a left margin of scaleVal(300); hideMargin resets it to scaleVal(0). Both
     * change only layout params that support margins.
     */
    private void showMargin() {
        View vMainView = findViewById(R.id.MainView);
        ViewGroup.LayoutParams param = vMainView.getLayoutParams();
        if (param instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = ((ViewGroup.MarginLayoutParams) param);
            p.setMargins(GlobalVar.scaleVal(300), 0, 0, 0);
            vMainView.requestLayout();
        }
    }

    private void hideMargin() {
        View vMainView = findViewById(R.id.MainView);
        ViewGroup.LayoutParams param = vMainView.getLayoutParams();
        if (param instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = ((ViewGroup.MarginLayoutParams) param);
            p.setMargins(GlobalVar.scaleVal(0), 0, 0, 0);
            vMainView.requestLayout();
        }
    }

    /**
     * Shows the phone entry fragment, the info bar and the same 300 left margin as showMargin,
     * then hides the splash.
     */
    protected void showEnter() {
        getSupportFragmentManager().beginTransaction().replace(R.id.MainView, loginPhoneFragment).commit();
        findViewById(R.id.infoBar).setVisibility(View.VISIBLE);
        View vMainView = findViewById(R.id.MainView);
        ViewGroup.LayoutParams param = vMainView.getLayoutParams();
        if (param instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = ((ViewGroup.MarginLayoutParams) param);
            p.setMargins(GlobalVar.scaleVal(300), 0, 0, 0);
            vMainView.requestLayout();
        }
        findViewById(R.id.splash).setVisibility(View.GONE);
    }

    public void login() {
        // Signs in with the phone and code typed into the two fragments.
        Auth.token(loginPhoneFragment.getPhone(), loginCodeFragment.getCode(), new Auth.accessToken() {
            @Override
            public void onLoad(Auth.Token token) {
                Metrics.event("loginOk", loginOk++);
                // After sign-in this device is matched or registered with the server, and auth
                // then runs again with the stored device id.
                deviceCheck();
                FabricWrapper.auth(bNewUser, true, "phone");
            }

            @Override
            public void onError(int code, Message msg) {
                Metrics.event("loginFailed", loginFailed++);
                showError(msg);
                FabricWrapper.auth(bNewUser, false, "phone");
            }
        });
    }

    /**
     * Looks for a server device whose serial equals this ANDROID_ID, skipping null serials. On a
     * match its id is stored and auth repeats, now through the stored-device branch; a null list
     * or no match registers the device.
     */
    private void deviceCheck() {
        final String device_serials = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Device.list(new DeviceList.loadDevices() {
            @Override
            public void onLoad(DeviceList[] devices) {
                if (devices != null) {
                    for (DeviceList dl : devices) {
                        if (dl.serial == null) {
                            continue;
                        }
                        if (dl.serial.equals(device_serials)) {
                            GlobalVar.GlobalVars().setPrefStr("device_id_24h", dl.id);
                            auth();
                            return;
                        }
                    }
                }
                deviceAdd();
            }

            @Override
            public void onError(int code, Message msg) {
                showError(msg);
            }
        });
    }

    /**
     * Registers this device's serial, stores the returned id under the same key, and repeats auth.
     */
    private void deviceAdd() {
        Device.add(device_serials_id, new Device.loadDevice() {
            @Override
            public void onLoad(Device dev) {
                GlobalVar.GlobalVars().setPrefStr("device_id_24h", dev.id);
                auth();
            }

            @Override
            public void onError(int code, Message msg) {
                showError(msg);
            }
        });
    }

    private void sendPassword() {
        // Keeps only digits, for example "+1 (55) 010-20" becomes "15501020", and stores them
        // under "phone" before requesting the code.
        final String Phone = loginPhoneFragment.getPhone().replaceAll("[^0-9]+", "");
        nSendTime = System.currentTimeMillis();
        GlobalVar.GlobalVars().setPrefStr("phone", Phone);
        GlobalVar.GlobalVars().hideError(4);
        Auth.otps(Phone, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Log.i(TAG, "orps:" + json);
            }

            @Override
            public void onError(int code, Message msg) {
                // A 403 ends the enter flow with that message. Any other error creates the user
                // with this phone and, on success, requests the code again; a later failure
                // repeats the same branch.
                if (code == 403) {
                    exitEnter(msg);
                } else {
                    Users.create(Phone, new Users.UserLoad() {
                        @Override
                        public void onLoad(Users usr) {
                            sendPassword();
                        }

                        @Override
                        public void onError(int code, Message msg) {
                            // A failed user creation is reported at level 2 and the code is not
                            // requested again.
                            GlobalVar.GlobalVars().error(msg, 2);
                        }
                    });
                }
            }
        });
    }

    /**
     * Ignores null messages. It hides the errorMessage view and reports at level 4, the level that
     * sendPassword and the profile commands clear with hideError(4).
     */
    public void showError(Message msg) {
        if (msg == null) {
            return;
        }
        findViewById(R.id.errorMessage).setVisibility(View.INVISIBLE);
        GlobalVar.GlobalVars().error(msg, 4);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter keys skip the custom routing. While DataMain is loading, every other key is
        // swallowed.
        if (GlobalVar.isEnter(event)) {
            return super.dispatchKeyEvent(event);
        }
        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
        if (DataMain.isLoading()) {
            return true;
        }

        // Walks from the focused view up through its ancestors. Each Common view whose ancestors
        // are not GONE gets the event, and the walk stops at the first one that handles it.
        boolean bEnd = false;
        View focus = this.getCurrentFocus();
        if (focus != null) {
            do {
                if (focus instanceof Common) {
                    View view = focus;
                    boolean visible = true;
                    // Climbs parents until one is GONE or the chain leaves the View hierarchy at
                    // the root.
                    do {
                        view = (View) view.getParent();
                        if (view == null) {
                            break;
                        }
                        if (view.getVisibility() == View.GONE) {
                            visible = false;
                            break;
                        }
                    } while (view.getParent() instanceof View);
                    if (visible) {
                        bEnd = focus.dispatchKeyEvent(event);
                        if (bEnd) {
                            break;
                        }
                    }
                }
                if (!(focus.getParent() instanceof View)) {
                    break;
                }
                focus = ((View) focus.getParent());
            }
            while (focus != null);
        }
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof Base24hFragment) {
                // Once the event is handled, the remaining fragments are skipped because of the
                // short-circuit; until then each Base24hFragment gets it through Common.
                if (bEnd || ((Common) fragment).dispatchKeyEvent(event)) {
                    bEnd = true;
                }
            }
        }

        // Back with an open progress dialog only dismisses the dialog and consumes the key.
        if (GlobalVar.isBack(event) && mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            return true;
        }
        // The default dispatch runs only when nothing above handled the event.
        return bEnd || super.dispatchKeyEvent(event);
    }

    private void selectProfile() {
        // After subscriptions respond, a GIFT action stops here when isGift returns true.
        // Otherwise, and also on error, profile selection opens.
        Users.subscriptions(new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] subscription) {
                if ("GIFT".equals(getIntent().getAction()) && isGift()) {
                    return;
                }
                startProfile();
            }

            @Override
            public void onError(int code, Message msg) {
                startProfile();
            }
        });
    }

    /**
     * Always false here, so a GIFT action goes on to profile selection like any other.
     */
    protected boolean isGift() {
        return false;
    }

    /**
     * Clears the new-user flag and opens ProfileActivity with this intent's action and data and
     * FirstStart set. This activity then closes, so the deep link moves on with it.
     */
    private void startProfile() {
        GlobalVar.GlobalVars().app().removeNewUser();
        final Intent intent = new Intent(this, ProfileActivity.class);
        if (getIntent() != null) {
            intent.setAction(getIntent().getAction());
            intent.setData(getIntent().getData());
        }
        intent.putExtra("FirstStart", true);
        startActivityForResult(intent, 1);
        finish();
    }

    protected void startApplication() {
        // The splash fade runs on every call, but the flag below lets only the first call change
        // the views and start loading.
        findViewById(R.id.splash).animate().alpha(1.0f).setDuration(500).start();
        ((a24hApplication) getApplication()).memory("startApplication");
        if (bStartApplication) return;
        bStartApplication = true;

        if (findViewById(R.id.infoBar) != null) {
            findViewById(R.id.infoBar).setVisibility(View.GONE);
        }
        if (findViewById(R.id.loadInfo) != null) {
            findViewById(R.id.loadInfo).setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.splash) != null) {
            findViewById(R.id.splash).setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.loadInfo) != null) {
            findViewById(R.id.loadInfo).setVisibility(View.VISIBLE);
        }
        Log.i(TAG, "mVersion:" + "VISIBLE???");
        if (mVersion != null) {
            Log.i(TAG, "mVersion:" + "VISIBLE");
            mVersion.bringToFront();
            mVersion.setVisibility(View.VISIBLE);
        }

        // Loads shared data; progress text appears in loadInfo, errors go to showError, and
        // completion calls start.
        DataMain.instance().load(new DataMain.Loader() {
            @Override
            public void onLoad() {
                start();
            }

            @Override
            public void onInfo(String info) {
                Message msg = new Message();
                msg.error = new Message.Error(info);
                ((TextView) findViewById(R.id.loadInfo)).setText(msg.error.message);
            }

            @Override
            public void onError(int code, Message msg) {
                showError(msg);
            }
        });
    }

    /**
     * When the check_base_tariff resource is on and no base subscription is loaded, it shows a
     * block dialog and returns true so the caller stops. {name}, {account} and {phone} are filled
     * from Users.user and its provider; missing parts become empty strings.
     */
    protected boolean checkTariffs() {
        if (getResources().getBoolean(R.bool.check_base_tariff) && DataMain.instance().getBase() == null) {
            String message = getString(R.string.block_tariff)
                    .replace("{name}", Users.user.provider != null ? Users.user.provider.name : "")
                    .replace("{account}", Users.user.userName())
                    .replace("{phone}", (Users.user.provider != null && Users.user.provider.landing != null && Users.user.provider.landing.support != null && Users.user.provider.landing.support.phone != null) ? Users.user.provider.landing.support.phone : "");
            DialogTools.confirm(getString(R.string.block_tariff_title), message,
                    getString(R.string.block_tariff_no_device),
                    getString(R.string.block_tariff_exit),
                    getString(R.string.block_tariff_repeat),
                    (dialog, which) -> {
                        // Neutral reloads subscriptions through selfCheck(11), negative deletes
                        // this device and closes the activity through ExitCallback, and any other
                        // choice just closes.
                        switch (which) {
                            case DialogInterface.BUTTON_NEUTRAL:
                                selfCheck(11);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Device.device.delete(new ExitCallback(this));
                                break;
                            default:
                                finish();
                                break;
                        }

                    });
            return true;
        }
        return false;
    }

    /**
     * Stores the loaded subscriptions before checking tariffs, so checkTariffs sees fresh data. On
     * error it retries every second, with no limit on attempts.
     */
    protected void selfCheck(final int type) {
        Users.subscriptions(new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] subscription) {
                DataMain.setSubscription(subscription);
                if (checkTariffs()) {
                    Log.i(TAG, "NO");
                } else {
                    startApp(type);
                }
            }

            @Override
            public void onError(int code, Message msg) {
                new Handler().postDelayed(() -> selfCheck(type), 1000);
            }
        });
    }

    /**
     * Builds the intent for the next screen from this activity's launch intent. Video deep links
     * load the video first and return early; the other branches only change the target before the
     * shared launch at the end. Each path ends by finishing this activity.
     */
    @Override
    protected void start() {
        ((a24hApplication) getApplication()).initChannels();
        ((a24hApplication) getApplication()).memory("start");
        Log.i("globalSearch", "hasGlobalSearchIntent");
        Intent start = getIntent();
        String orig_action = start.getAction();
        String action = start.getStringExtra("action");
        Intent intent = new Intent(this, mainActivity);
        intent.putExtra("FirstStart", true);
        // The onlyTV preference replaces mainActivity with PlayActivity for launches without a
        // deep link.
        if (GlobalVar.GlobalVars().getPrefBoolean("onlyTV", false)) {
            intent = new Intent(this, PlayActivity.class);
            intent.putExtra("FirstStart", true);
        }
        // An "action" extra equal to "start" forwards the "video" id, defaulting to 0.
        if (action != null && action.equals("start")) {
            intent.setAction("start");
            Log.i(TAG, "start:" + start.getLongExtra("video", 0));
            intent.putExtra("video", start.getLongExtra("video", 0));
        }
        String dlAction = getString(R.string.global_search);
        Log.i(TAG, "globalSearch:" + orig_action);
        if ("VIDEOPLAY".equals(start.getAction())) {
            Uri data = start.getData();
            if (data != null) {
                // VIDEOPLAY paths hold the media file id, episode id and position in segments 1 to
                // 3. For example, /v/10/20/300 gives media 10, episode 20 and position 300;
                // missing or non-numeric segments throw.
                List<String> path = data.getPathSegments();
                long MediaFile_id = Long.parseLong(path.get(1));
                final long episode_id = Long.parseLong(path.get(2));
                final long position = Long.parseLong(path.get(3));
                Metrics.event("start_deeplink_videoplay", MediaFile_id);
                Video.one(MediaFile_id, new Video.LoaderOne() {
                    @Override
                    public void onLoad(Video video) {
                        Intent intent = new Intent(Login2Activity.this, VodActivity.class);
                        // Videos with at most one episode open SingleActivity, built from
                        // WinTools' current activity; longer ones open VodActivity with the
                        // episode and position.
                        if (video.episodes.length <= 1) {
                            intent = new Intent(WinTools.getActivity(), SingleActivity.class);
                        }
                        intent.putExtra("video", video);
                        intent.putExtra("episode_id", episode_id);
                        intent.putExtra("position", position);
                        startActivityForResult(intent, 1000);
                        finish();
                    }

                    @Override
                    public void onError(int code, Message msg) {
                        Log.i(TAG, "code:" + code + " error:" + msg);
                        finish();
                    }
                });
                return;
            }
        } else if ("VIDEO".equals(start.getAction())) {
            Uri data = start.getData();
            if (data != null) {
                // VIDEO uses the last segment as the video id and opens it from the start (episode
                // 0, "exec" set), in MultiActivity or SingleActivity by episode count.
                final String segment = data.getLastPathSegment();
                if (segment != null) {
                    Metrics.event("start_deeplink_video", segment);
                    Video.one(Long.parseLong(segment), new Video.LoaderOne() {
                        @Override
                        public void onLoad(Video video) {
                            Intent intent = new Intent(Login2Activity.this, MultiActivity.class);
                            if (video.episodes.length <= 1) {
                                intent = new Intent(WinTools.getActivity(), SingleActivity.class);
                            }
                            intent.putExtra("exec", true);
                            intent.putExtra("video", video);
                            intent.putExtra("episode_id", 0);
                            startActivityForResult(intent, 1000);
                            finish();
                        }

                        @Override
                        public void onError(int code, Message msg) {
                            Log.i(TAG, "code:" + code + " error:" + msg);
                            finish();
                        }
                    });
                    return;
                }
            }
        }
        // CHANNEL keeps the original action and data for PlayActivity to pick the channel.
        if ("CHANNEL".equals(start.getAction())) {
            intent = new Intent(this, PlayActivity.class);
            Metrics.event("start_deeplink_channel", 0);
            Uri data = start.getData();
            intent.setAction(orig_action);
            intent.setData(data);
        }
        // A global search link is recognized by comparing the action with the global_search
        // resource, ignoring case.
        if (dlAction.equalsIgnoreCase(orig_action)) {
            Uri data = start.getData();
            if (data != null) {
                List<String> path = data.getPathSegments();
                // The last segment is the id and the one before it the kind: /video/42 opens video
                // 42 like a VIDEO link, while /program/7 goes to ProgramActivity with program_id
                // 7, the id narrowed to int.
                long id = Long.parseLong(path.get(path.size() - 1));
                if (path.get(path.size() - 2).equals("video")) {
                    Metrics.event("start_deeplink_search_video", id);
                    Video.one(id, new Video.LoaderOne() {
                        @Override
                        public void onLoad(Video video) {
                            Intent intent = new Intent(Login2Activity.this, MultiActivity.class);
                            if (video.episodes.length <= 1) {
                                intent = new Intent(WinTools.getActivity(), SingleActivity.class);
                            }
                            intent.putExtra("exec", true);
                            intent.putExtra("video", video);
                            intent.putExtra("episode_id", 0);
                            startActivityForResult(intent, 1000);
                            finish();
                        }

                        @Override
                        public void onError(int code, Message msg) {
                            Log.i(TAG, "code:" + code + " error:" + msg);
                            finish();
                        }
                    });
                    return;
                } else {
                    Metrics.event("start_deeplink_search_program", id);
                    intent = new Intent(this, ProgramActivity.class);
                    intent.putExtra("FirstStart", true);
                    intent.putExtra("program_id", (int) id);
                }
            }
        }

        // PLAYBACK goes to PlayActivity with the original action and data plus the "schedule"
        // extra.
        if ("PLAYBACK".equals(orig_action)) {
            intent = new Intent(this, PlayActivity.class);
            intent.putExtra("FirstStart", true);
            Uri data = start.getData();
            intent.setAction(orig_action);
            intent.setData(data);
            intent.putExtra("schedule", getIntent().getStringExtra("schedule"));
        }
        if ("SCHEDULE".equals(orig_action)) {
            intent = new Intent(this, PlayActivity.class);
            intent.putExtra("FirstStart", true);
            Metrics.event("start_deeplink_schedule", 0);
            Log.i(TAG, "SCHEDULE: " + intent.getBooleanExtra("FirstStart", false));
            Uri data = start.getData();
            // SCHEDULE becomes PLAYBACK_CHANNEL. The second-to-last segment is the channel id and
            // the last is a timestamp in seconds, multiplied by 1000 only for the logged date; for
            // example, /5/1000 gives channel 5 and timestamp 1000.
            if (data != null) {
                intent.setAction("PLAYBACK_CHANNEL");
                intent.setData(data);
                intent.putExtra("FirstStart", true);
                Log.i(TAG, "Auth.currentToken:" + Auth.currentToken + " url:" + data);
                List<String> path = data.getPathSegments();
                int channel_id = Integer.parseInt(path.get(path.size() - 2));
                if (data.getLastPathSegment() != null) {

                    long stamp = Long.parseLong(data.getLastPathSegment());
                    Log.i(TAG, "Auth.currentToken:" + Auth.currentToken + " channel_id:" + channel_id + " timestamp:" + stamp + " date" + TimeFunc.fullDate().format(stamp * 1000));

                    intent.putExtra("channel_id", channel_id);
                    intent.putExtra("timestamp", stamp);
                }
            }
        }
        // For every target, promo is forwarded and FirstStart is overwritten with bFirstStart,
        // replacing the true set in the branches above.
        intent.putExtra("promo", start.getLongExtra("promo", 0));
        intent.putExtra("FirstStart", bFirstStart);
        startActivityForResult(intent, 1);
        finish();
    }

    @Override
    public void call(String func, long id, JObject obj) {
        // The base class handles the command first; names not listed below take no further action
        // here.
        super.call(func, id, obj);
        switch (func) {
            case "startApp":
                startApp(1);
                break;
            case "backCode":
                showEnter();
                break;
            case "EnterPhone":
                // EnterPhone opens the agreement screen with request code 0; its result codes come
                // back through onActivityResult.
                startActivityForResult(new Intent(this, AgreementActivity.class), 0);
                break;
            case "EnterPhone2":
                EnterPhone2();
                break;
            case "EnterCode":
                enterCode();
                break;
            case "sendPassword":
                sendPassword();
                break;
            case "enter":
                login();
                break;
            case "recheck_network":
            case "network_connection_ok":
                network();
                break;
            // startEnter(1) runs the update check before the welcome screen.
            case "startEnter":
                startEnter(1);
                break;
            case "exitApp":
                finish();
                break;
            case "startApplication":
                startApplication();
                break;
            case "networkError":
                networkError();
                break;
            case "selectProfile":
            case "ExitCreateProfile":
                // Any shown level-4 error is cleared before the subscription check that leads to
                // profile selection.
                GlobalVar.GlobalVars().hideError(4);
                selectProfile();
                break;
        }
    }

    /**
     * The code screen appears at once, without waiting for the code request to answer.
     */
    protected void EnterPhone2() {
        sendPassword();
        EnterPhone3();
    }

    protected void EnterPhone3() {
        // The phone is stored as typed under "phone24h", while sendPassword stores only its digits
        // under "phone".
        final String phone = loginPhoneFragment.getPhone();
        GlobalVar.GlobalVars().setPrefStr("phone24h", phone);
        getSupportFragmentManager().beginTransaction().replace(R.id.MainView, loginCodeFragment).commitAllowingStateLoss();
    }

    protected void enterCode() {
        action("EnterPhone", 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "token:" + Auth.currentToken);
        // The back metric shares init_count with the page metric in onCreate and increments it.
        Metrics.back("login", String.valueOf(init_count++));
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResult result = ActivityResult.getValue(resultCode);
        // A start_app result starts the app with type 1 before the result-code switch, so a code
        // also listed below does both.
        if (result == ActivityResult.start_app) {
            startApp(1);
        }
        Log.i(TAG, "onActivityResult resultCode:" + resultCode);
        switch (resultCode) {
            // Result codes 1, 10 and 50 close the activity. Code 4 registers this device and
            // repeats auth, and a failure there shows the error and closes. Code 2 continues with
            // the code request and the code screen.
            case 1:
                finish();
                break;
            case 4:
                Device.add(device_serials_id, new Device.loadDevice() {
                    @Override
                    public void onLoad(Device dev) {
                        GlobalVar.GlobalVars().setPrefStr("device_id_24h", dev.id);
                        auth();
                    }

                    @Override
                    public void onError(int code, Message msg) {
                        showError(msg);
                        finish();
                    }
                });
                break;
            case 2:
                call("EnterPhone2", 0, null);
                break;
            case 10:
                finish();
                break;
            case 50:
                finish();
                break;
            case 3:
                // Code 3 sends loadAvatar through call, then shows the returned "data" bitmap in
                // the splash when the splash is an ImageView.
                call("loadAvatar", 0, null);
                if (data != null && data.getExtras() != null) {
                    Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                    View splashView = findViewById(R.id.splash);
                    if (imageBitmap != null && splashView instanceof ImageView) {
                        ((ImageView) findViewById(R.id.splash)).setImageBitmap(imageBitmap);
                    }
                }
                break;
        }
    }
}
