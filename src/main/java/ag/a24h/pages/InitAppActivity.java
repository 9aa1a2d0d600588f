/*
 * Boots the app behind a splash screen, waits for DataMain to load, then reads the launching
 * intent and opens the matching screen. startApplication shows the loading views and starts the
 * load. Its onLoad callback calls start(). start() builds the next intent from the intent action,
 * the "action" extra and the URI path, and sends it to home, the player, search, a program, a
 * video or settings. Promo keys, filters, video lookups, packets and the payment check run through
 * async loaders or dialogs before they move on. The bStartApplication flag stops a second load
 * until promoKey or a 102 result clears it. The static bFirstStart is shared by every instance in
 * the process.
 */
package ag.a24h.pages;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.api.Users;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DebtDialog;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.home.HomeActivity;
import ag.a24h.search.SearchActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.login.ProfileFragment;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import es.dmoral.toasty.Toasty;

import java.util.List;

public class InitAppActivity extends EventsActivity {
    protected static final String TAG = InitAppActivity.class.getSimpleName();
    protected TextView mVersion;
    protected View splash;
    /**
     * Keeps startApplication to one data load and one splash setup; promoKey and a result with
     * request code 102 clear it so loading can run again.
     */
    protected boolean bStartApplication = false;
    /**
     * Static, so its value lasts across instances in the same process; start() copies it into the
     * "FirstStart" extra, and the SCHEDULE route sets it to true.
     */
    public static boolean bFirstStart = true;

    /**
     * Default target of start(); any action handled below replaces it.
     */
    private final Class mainActivity = HomeActivity.class;

    @Override
    public void onResume() {
        super.onResume();
        // Sends the "restart" action with a zero id on every resume, not only on the first one.
        action("restart", 0L);
    }

    /**
     * Callback checkPayment calls when startup may go on; star takes no arguments and returns
     * nothing.
     */
    public interface StartApplication {
        void star();
    }

    protected void startApplication() {
        Log.i(TAG, "startApplication");
        // These steps come before the guard, so the application update, the progress bar and the
        // splash fade-in run on every call, even when the guard returns early.
        GlobalVar.GlobalVars().app().updateApplication();
        if (findViewById(R.id.pbMainLoading) != null)
            findViewById(R.id.pbMainLoading).setVisibility(View.VISIBLE);

        findViewById(R.id.splash).animate().alpha(1f).setDuration(500).start();
        ((a24hApplication)getApplication()).memory("startApplication");
        // Returning here after the visual refresh keeps a repeated call from starting a second
        // DataMain load.
        if (bStartApplication)
            return;
        bStartApplication = true;
        if(splash != null){
            splash.setVisibility(View.VISIBLE);
        }
        if (mVersion != null) {
            Log.i(TAG, "mVersion:VISIBLE");
            mVersion.bringToFront();
            mVersion.setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.loadInfo) != null) {
            findViewById(R.id.loadInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.loadInfo).bringToFront();
        }

        ((TextView) findViewById(R.id.loadInfo)).setText(R.string.loading_start);

        // Only onLoad moves on, to start(), so routing always waits for the data load; onInfo and
        // onError leave the splash in place.
        DataMain.instance().load(new DataMain.Loader() {
            @Override
            public void onLoad() {
                if (findViewById(R.id.pbMainLoading) != null)
                    findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.loadInfo)).setText("");
                start();
            }

            @Override
            public void onInfo(String msg) {
                // Wraps the text in a Message only to read it back as error text. It goes into
                // loadInfo when that view exists; otherwise it is shown through the global info
                // call at level 4.
                Message message = new Message();
                message.error = new Message.Error(msg);
                if (findViewById(R.id.pbMainLoading) != null) {
                    findViewById(R.id.pbMainLoading).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.loadInfo)).setText(message.error.message);
                }else if (findViewById(R.id.loadInfo) != null){
                   ((TextView) findViewById(R.id.loadInfo)).setText(message.error.message);
                }else
                    GlobalVar.GlobalVars().info(message, 4);
            }

            @Override
            public void onError(int code, Message message) {
                // Reports at level 2 and does not call start(), so the activity stays on the
                // splash.
                GlobalVar.GlobalVars().error(message, 2);
            }
        });

    }

    /**
     * Expects a URI path of at least four decoded segments, where segments 1 to 3 hold the video
     * id, the episode id and the start position; for example /play/42/7/120 gives video 42,
     * episode 7, position 120.
     */
    protected void videoPlay(Intent intent) {
        Uri data = intent.getData();
        if (data == null)
            return;

        List<String> params = data.getPathSegments();
        long video_id = Long.parseLong(params.get(1));
        long episode_id = Long.parseLong(params.get(2));
        long position = Long.parseLong(params.get(3));
        Metrics.event("start_deeplink_videoplay", video_id);
        Video.one(video_id, new Video.LoaderOne() {
            @Override
            public void onLoad(Video video) {
                Intent intent = new Intent(getBaseContext(), VodActivity.class);
                // A video with at most one episode opens in SingleActivity; any other video opens
                // in VodActivity.
                if (video.episodes.length <= 1)
                    intent = new Intent(WinTools.getActivity(), SingleActivity.class);
                intent.putExtra("video", video);
                intent.putExtra("episode_id", episode_id);
                intent.putExtra("position", position);
                startActivityForResult(intent, 1000);
                // Finishing right after the launch takes this launcher off the back stack, so Back
                // leaves the target screen instead of returning to the splash.
                finish();
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
                // Also finishes on failure, so the splash does not stay on screen after the error
                // is shown.
                finish();
            }
        });
    }

    /**
     * Parses the last URI path segment as a long; for example .../settings/5 gives 5. Gives 0 when
     * there is no intent or no data, or when the segment is missing or not a number, because
     * parseLong then throws NumberFormatException.
     */
    protected long getDeepId() {
        long id = 0;
        Intent intent = getIntent();
        if (intent == null)
            return 0;
        Uri data = intent.getData();
        if (data == null)
            return 0;
        try {
            id = Long.parseLong(data.getLastPathSegment());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Builds the key from a fixed prefix and the deep id, activates it, and shows the result in a
     * dialog. Each outcome resumes startApplication, except a guest refusal answered with a
     * non-zero choice, which closes the activity.
     */
    protected void promoKey() {
        long id = getDeepId();
        Metrics.event("deeplink_promo_key", id);
        String okey = "PUBW7B3A_" + id;
        // Clearing the guard lets startApplication run a full load again when a dialog handler
        // below calls it.
        bStartApplication = false;
        PromoKeys.active(okey, new PromoKeys.PromoKeysResult.Result() {
            @Override
            public void onLoad(PromoKeys.PromoKeysResult obj) {
                String desc = obj.description;
                DialogTools.alert(getString(R.string.ok_promo_code), desc, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the action keeps start() from routing back into promoKey after
                        // the reload and activating the key a second time.
                        getIntent().setAction("");
                        Metrics.event("deeplink_promo_key_ok", id);
                        startApplication();
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                Metrics.event("deeplink_promo_key_failed", id);

                String desc = "";
                if (message != null && message.error != null && message.error.message != null)
                    desc = message.error.message;
                // A guest whose key is refused with this error code is offered guest payment.
                // Choice 0 clears the action and restarts loading; any other choice closes the
                // activity.
                if (message != null && message.error_code != null && message.error_code.equals("Promo_key_for_guest_not_allowed") && Users.user != null && Users.user.is_guest) {
                    PromoKeys.startGuestPayment(WinTools.getString(R.string.enter_message_promo_key_guest), id, (dialog, which) -> {
                        if (which == 0) {
                            getIntent().setAction("");
                            startApplication();
                        } else {
                            finish();
                        }
                    });
                } else
                    DialogTools.alert(getString(R.string.error_promo_code), desc, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getIntent().setAction("");
                            startApplication();
                        }
                    });
            }
        });
    }

    /**
     * Starts a Destination of type "filter" for the deep id against the fragment in
     * messageFragment, logs the event, and closes this activity one second later.
     */
    protected void filter() {
        Destination dest = new Destination();
        dest.id = getDeepId();
        dest.type = "filter";
        dest.start((Base24hFragment) getSupportFragmentManager().
                findFragmentById(R.id.messageFragment));

        Metrics.event("deeplink_filter", dest.id);
        // The finish is posted to a Handler on this thread with a 1000 ms delay, so it runs after
        // this method and the destination start have returned.
        new Handler().postDelayed(this::finish, 1000);
    }

    /**
     * Goes on with the intent of a leanback start ("next") that came here to sign in or for the
     * profile; false without one.
     */
    protected boolean startNext() {
        Intent next = getIntent().getParcelableExtra("next");
        // A next intent that resolves to no activity, or to one that is not exported, is dropped,
        // so only activities open to outside callers are started from here.
        if (next != null && !isExportedActivity(next))
            next = null;
        if (next != null) {
            // Removing the URI grant flags means the forwarded intent passes on no read, write,
            // persistable or prefix URI permissions from this activity.
            next.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            startActivity(next);
            finish();
        }
        return next != null;
    }

    /**
     * Returns false when no activity resolves or the package manager cannot find it; otherwise
     * returns that activity's exported flag.
     */
    private boolean isExportedActivity(Intent intent) {
        ComponentName name = intent.resolveActivity(getPackageManager());
        if (name == null)
            return false;
        try {
            return getPackageManager().getActivityInfo(name, 0).exported;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs after the data load. Order matters: a next intent comes first, then ACTION_VIEW deep
     * links, then PROMO_KEY and FILTER, which return early. Later checks overwrite myIntent, so
     * the last matching branch wins.
     */
    protected void start() {
        // A guest is subscribed to the "guest" topic and any other user is removed from it, and
        // userState is recorded; all of this is skipped when there is no user.
        if (Users.user != null) {
            if (Users.user.is_guest)
                GlobalVar.GlobalVars().app().initTopic("guest");
            else
                GlobalVar.GlobalVars().app().removeTopic("guest");
            a24hApplication.getFireBaseAnalytics().setUserProperty("userState", Users.user.getUserState());
        }
        GlobalVar.GlobalVars().app().updateApplication();
        ((a24hApplication)getApplication()).initChannels();
        ((a24hApplication)getApplication()).memory("start");
        if (startNext())
            return;
        // a link of the app's own (a widget banner's) goes on to the main screen that deep links open
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && DeepLinkManger.run(getIntent(), this, null))
            return;

        Log.i("globalSearch", "hasGlobalSearchIntent");

        Intent intent = getIntent();
        String action = intent.getAction();
        String param = intent.getStringExtra("action");

        Log.i(TAG, "Action:" + param);
        Log.i(TAG, "data:" + intent.getData());
        Intent myIntent = new Intent(this, mainActivity);
        // Both branches return before myIntent is used, so nothing below applies to them.
        if( "PROMO_KEY".equals(action)) {
            promoKey();
            return;
        }else if( "FILTER".equals(action)) {
            Log.i(TAG, "filter:"+getDeepId());
            filter();
            return;
        }

        // The onlyTV preference or a LIVE action opens the player instead of home; LIVE also sets
        // the player action to CATALOG.
        if ((GlobalVar.GlobalVars().getPrefBoolean("onlyTV", false)) || "LIVE".equals(action)) {
            myIntent = new Intent(this, PlayActivity.class);
            if ("LIVE".equals(action)) {
                myIntent.setAction("CATALOG");
                Metrics.event("deeplink_catalog", 0);
            }
            myIntent.putExtra("FirstStart", true);
        }

        // An "action" extra equal to "start" gives the target the action "start" and the deep id
        // as the long "video"; a later branch that replaces myIntent drops both.
        if (param != null && param.equals("start")) {
            myIntent.setAction("start");
            Log.i(TAG, "start:" + getDeepId());
            myIntent.putExtra("video", getDeepId());
        }

        // SEARCH replaces the whole intent built so far, together with its extras.
        if ("SEARCH".equals(action))
            myIntent = new Intent(this, SearchActivity.class);

        // This localized string is used as an action name and compared without case below.
        String globalSearchString = getString(R.string.global_search);
        Log.i("globalSearch:", action == null ? "null" : action);

        // Both checks return after videoPlay, which reads its ids from the URI path rather than
        // from getDeepId.
        if ("VIDEOPLAY".equals(intent.getAction())) { //video play
            videoPlay(intent);
            return;
        }
        if ("VIDEOPLAY".equals(intent.getAction())) { //video play
            videoPlay(intent);
            return;
        }
        // Only a last segment that parses to a non-zero id opens the video; any other URI falls
        // through to the checks below.
        if ("VIDEO".equals(intent.getAction())) { //Video detail
            Uri data = intent.getData();
            if (data != null) {
                String video_id_str = data.getLastPathSegment();
                if (video_id_str != null && getDeepId() != 0) {
                    Metrics.event("start_deeplink_video", getDeepId());
                    Video.one(getDeepId(), new Video.LoaderOne() {
                        @Override
                        public void onLoad(Video video) {
                            Intent intent = new Intent(getBaseContext(), MultiActivity.class);
                            if (video.episodes.length <= 1)
                                intent = new Intent(WinTools.getActivity(), SingleActivity.class);
                            intent.putExtra("exec", true);
                            intent.putExtra("video", video);
                            // Starts from episode 0, given as a long.
                            intent.putExtra("episode_id", 0l);
                            startActivityForResult(intent, 1000);
                            finish();
                        }

                        @Override
                        public void onError(int code, Message message) {
                            GlobalVar.GlobalVars().error(message, 2);
                            finish();
                        }
                    });
                    return;
                }
            }
        }
        // The player gets the original action and URI unchanged and parses them itself.
        if ("CHANNEL".equals(intent.getAction())) { //Channel
            myIntent = new Intent(this, PlayActivity.class);
            Uri data = intent.getData();
            myIntent.setAction(action);
            myIntent.setData(data);
            Metrics.event("start_deeplink_channel", getDeepId());
        }
        // Search URIs end with a type and an id: .../video/42 loads video 42, and any other type,
        // for example .../program/17, opens ProgramActivity with program_id 17 cast to int.
        if (globalSearchString.equalsIgnoreCase(action)) {
            Uri data = intent.getData();
            if (data != null) {
                List<String> params = data.getPathSegments();
                long id = Long.parseLong(params.get(params.size() - 1));
                if (params.get(params.size() - 2).equals("video")) {
                    Metrics.event("start_deeplink_search_video", id);
                    Video.one(id, new Video.LoaderOne() {
                        @Override
                        public void onLoad(Video video) {
                            Intent intent = new Intent(getBaseContext(), MultiActivity.class);
                            if (video.episodes.length <= 1)
                                intent = new Intent(WinTools.getActivity(), SingleActivity.class);
                            intent.putExtra("exec", true);
                            intent.putExtra("video", video);
                            intent.putExtra("episode_id", 0);
                            startActivityForResult(intent, 1000);
                            finish();
                        }

                        @Override
                        public void onError(int code, Message message) {
                            GlobalVar.GlobalVars().error(message, 2);
                            finish();
                        }
                    });
                    return;
                } else {
                    Metrics.event("start_deeplink_search_program", id);
                    myIntent = new Intent(this, ProgramActivity.class);
                    myIntent.putExtra("program_id", (int) id);
                }
            }
        }
        // Passes the action, the URI and the "schedule" string extra to the player as they came.
        if ("PLAYBACK".equals(action)) {
            myIntent = new Intent(this, PlayActivity.class);
            myIntent.putExtra("FirstStart", true);
            Uri data = intent.getData();
            myIntent.setAction(action);
            myIntent.setData(data);
            myIntent.putExtra("schedule", getIntent().getStringExtra("schedule"));
        }
        // A SCHEDULE URI ends with a channel id and then a timestamp in seconds; for example
        // .../15/3600 gives channel 15 and timestamp 3600, and the logged date multiplies it by
        // 1000 to get milliseconds.
        if ("SCHEDULE".equals(action)) {
            myIntent = new Intent(this, PlayActivity.class);
            bFirstStart = true;
            myIntent.putExtra("FirstStart", true);
            Metrics.event("start_deeplink_schedule", 0);
            Log.i(TAG, "SCHEDULE: " + myIntent.getBooleanExtra("FirstStart", false));
            Uri data = intent.getData();
            if (data != null) {
                // With a URI the player action becomes PLAYBACK_CHANNEL; without one the plain
                // player opens.
                myIntent.setAction("PLAYBACK_CHANNEL");
                myIntent.setData(data);
                myIntent.putExtra("FirstStart", true);
                Log.i(TAG, "url:"+data);
                int channel_id = Integer.parseInt(data.getPathSegments().get(data.getPathSegments().size()-2));
                if (data.getLastPathSegment() != null) {
                    long timestamp = Long.parseLong(data.getLastPathSegment());
                    Log.i(TAG, "channel_id:" + channel_id + " timestamp:" + timestamp + " date" + TimeFunc.fullDate().format(timestamp * 1000));
                    myIntent.putExtra("channel_id", channel_id);
                    myIntent.putExtra("timestamp", timestamp);
                }
            }
        }

        // The promo extra is copied to any target, with 0 when it is absent.
        myIntent.putExtra("promo",intent.getLongExtra("promo",0l));
        // Overwrites any FirstStart set by the branches above, so the target always gets the value
        // of bFirstStart.
        myIntent.putExtra("FirstStart", bFirstStart);
        // SETTINGS and PACKET ignore myIntent and go through settings().
        if ("SETTINGS".equals(intent.getAction()) ||
         "PACKET".equals(intent.getAction()) ) {
            settings();
        } else if (ProfileFragment.getAutoStartAdd()
        || (intent.getAction() != null && !intent.getAction().isEmpty() && !intent.getAction().equals("android.intent.action.MAIN"))) {
            startActivityForResult(myIntent, 1);
            finish();
        }else {
            if(getResources().getBoolean(R.bool.check_payment_state)) {
                // myIntent is reassigned above, so the lambda needs this effectively final copy.
                Intent finalMyIntent = myIntent;
                checkPayment(() -> {
                    startActivityForResult(finalMyIntent, 1);
                    finish();
                });
            }else{
                startActivityForResult(myIntent, 1);
                finish();
            }
        }
    }

    /**
     * When both the parental-controls and settingsAccess preferences are on, the parental code is
     * asked for first; otherwise settings open directly.
     */
    public void settings() {
        if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") &&
                GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {
            NumbersDialog.run(this, getResources().getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String num) {
                    // Compares the entry with the user's parental code. A wrong code is reported
                    // both through the global error call and as a toast, and the result goes back
                    // to the dialog.
                    boolean val = num.equals(Users.user.parental_code);
                    if (!val) {
                        GlobalVar.GlobalVars().error(new Message(getResources().getString(R.string.settings_password_error)), 4);
                        Toasty.error(InitAppActivity.this, getResources().getString(R.string.settings_password_error), Toasty.LENGTH_SHORT).show();
                    }
                    return val;
                }

                @Override
                public void onHide() {
                    runSettings();
                }
            });
            // Cancelling clears the action and runs start() again, so routing falls through to the
            // default target instead of settings.
            DialogTools.getAlertDialog().setOnCancelListener(dialog -> {
                getIntent().setAction(null);
                start();
            });
        }else {
            runSettings();
        }
    }

    /**
     * PACKET loads the packet with the deep id and opens Settings2Activity on page 202 with it;
     * any other action uses the deep id as the page number.
     */
    public void runSettings() {
        Intent intent = getIntent();
        Intent myIntent = new Intent(this, Settings2Activity.class);
        long val = getDeepId();
        if("PACKET".equals(intent.getAction())) {
            // The action is cleared before the async load so a later start() cannot route here
            // again.
            intent.setAction(null);
            Packet.packetsOne(val, new Packet.LoaderOne() {
                @Override
                public void onLoad(Packet contract) {
                    myIntent.putExtra("page", 202);
                    myIntent.putExtra("obj", contract);
                    myIntent.putExtra("FirstStart", true);
                    Metrics.event("start_deeplink_packet", val);
                    startActivityForResult(myIntent, 1);
                    finish();
                }
                @Override
                public void onError(int code, Message message) {
                    // A packet that fails to load closes the activity without a message.
                    finish();
                }
            });
        }else{
            intent.setAction(null);
            // Narrowed to int; a URI without a numeric last segment gives page 0.
            int page = (int) val;
            Metrics.event("start_deeplink_settings", page);
            Log.i(TAG, "page:" + page);
            myIntent.putExtra("page", page);
            myIntent.putExtra("FirstStart", true);
            float price = intent.getFloatExtra("price", 0);
            Log.i(TAG, "price:" + price);
            Log.i(TAG, "class:" + getClass().getName());
            // The price is passed only when the extra is non-zero; 0 is also the default when it
            // is absent.
            if (price != 0)
                myIntent.putExtra("price", price);
            Log.i(TAG, "price:" + price);
            startActivityForResult(myIntent, 1);
            finish();
        }
    }

    /**
     * Loads subscriptions, then checks for a debt. With a debt it shows DebtDialog and continues
     * only when the dialog is cancelled; without one it continues at once. A null callback still
     * shows the dialog but never continues.
     */
    public static void checkPayment(StartApplication startApplication) {
        Users.subscriptions( new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] obj) {
                Users.Debt debt = Users.debt();
                if (debt != null) {
                    DebtDialog debtDialog = new DebtDialog(WinTools.getActivity());
                    debtDialog.setDebt(debt);
                    debtDialog.show();
                    if( startApplication != null)
                        debtDialog.setOnCancelListener(dialog->{
                            // Reports the DebtDialog count as a back-page metric before startup
                            // continues.
                            Metrics.backPage(DebtDialog.getDebt_count());
                            startApplication.star();
                        });
                } else {
                    if( startApplication != null)
                        startApplication.star();
                }
            }

            @Override
            public void onError(int code, Message error) {
                // retry until subscriptions load
                if( startApplication != null)
                    new Handler().postDelayed( ()->checkPayment(startApplication), 1000);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An exit_app result is passed up the chain: it sets the same result and finishes before
        // the superclass sees it.
        if (resultCode == ActivityResult.exit_app.index()) {
            Metrics.event("finish", 0L);
            setResult(ActivityResult.exit_app.index());
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 102 restarts loading: the guard is cleared and the splash is hidden, then
        // startApplication makes it visible again and reloads.
        if (requestCode == 102) {
            bStartApplication = false;
            splash.setVisibility(View.GONE);
            startApplication();
        }
    }

    @Override
    public void finish() {
        // Only delegates to the superclass.
        super.finish();
    }

    protected void deepLink() {
    }
}
