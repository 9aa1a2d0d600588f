/*
 * Application object for the TV app. It keeps its single instance for static access and, in
 * onCreate, brings up shared tools, analytics, push topics, launcher channels, counters, fonts and
 * optional SDKs in a fixed order, catching the fragile steps so that a failure is printed and
 * start-up continues. After start-up it acts as a hub for screens: restart and logout, device
 * facts and system keys, the screen mode file of one box type, the Android TV Watch Next row, a
 * connection watcher that notifies the EventsActivity in front, delivery of a pending push to the
 * next suitable screen, and data sources for the players.
 */
package ag.a24h;

import ag.a24h.api.Device;
import ag.a24h.api.Partner;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.NotificationDialog;
import ag.a24h.pages.InitAppActivity;
import ag.a24h.system.BillingWrapper;
import ag.a24h.system.MediaState;
import ag.common.system.Audio;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;
import ag.common.wrapper.AndroidTVWrapper;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.GMSWrapper;
import ag.common.wrapper.MessagingWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.common.wrapper.SentryWrapper;
import ag.counters.Metrics;
import ag.counters.TNSCounter;
import ag.counters.YandexWrapper;
import ag.system.ActivityManager;
import ag.system.CacheManager;
import ag.system.CalligraphyManger;
import ag.system.MemoryChecker;
import ag.system.TryMe;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import androidx.lifecycle.MutableLiveData;
import androidx.multidex.MultiDexApplication;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.squareup.picasso.Downloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.Request;
import okhttp3.Response;

import ru.welsavia.channelone.tv1player.ValvoroSDK;

public class a24hApplication extends MultiDexApplication {
    protected static final String TAG = a24hApplication.class.getSimpleName();
    /**
     * LiveData lets observers follow orientation changes; setOrientation uses setValue, so it has
     * to be called on the main thread.
     */
    protected MutableLiveData<Integer> orientation = new MutableLiveData<>();

    /**
     * Set first thing in onCreate; getSelf and getApplication cast it and return null before that.
     */
    private static androidx.multidex.MultiDexApplication self;

    /**
     * Counts onTerminate calls and is sent as the terminate event value.
     */
    private static int finishCount = 0;
    public static a24hApplication getSelf() {return (a24hApplication)self;}
    public static boolean isStart = false;
    public static a24hApplication getApplication() { return (a24hApplication)self; }



    /**
     * When set, restartApplication logs the user out before starting over.
     */
    public static boolean logOutOnExit = false;
    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
        // Errors in these early steps, including linkage errors from classes that cannot load, are
        // printed and start-up goes on.
        try {
            GlobalVar.GlobalVars().setApp(this);
            // The thread started by initCalligraphyInterceptor reads WinTools.getContext, so the
            // context is set long before that step.
            WinTools.setContext(this);

            Log.i(TAG, "GMS:" + GMSWrapper.gmsServer());

            SentryWrapper.property();
            Login2Activity.bFirstStart = true;

            FirebaseWrapper.initFireBase();
            Metrics.pageIndex("start");
        }
        catch (NullPointerException | ClassCircularityError | NoSuchFieldError | NoSuchMethodError | ArrayIndexOutOfBoundsException | Resources.NotFoundException | NoClassDefFoundError e) {
            e.printStackTrace();
        }
        catch (LinkageError error) {
            error.printStackTrace();
        }
        catch (RuntimeException e) {e.printStackTrace();}

        PropertyWrapper.init();
        TryMe.init();



        initStreams();

        Log.i(TAG,"brand:"+ Build.MANUFACTURER+" MODEL:"+ Build.MODEL);

        MemoryChecker.freeMemory(false);

        // Launcher channels and push topics are skipped for WildRed and SberValue builds; a
        // VerifyError while setting them up is printed and ignored.
        if(!Vendor.isWildRed() && ! Vendor.isSberValue()) {
            try {
                AndroidTVWrapper.initChannels();
                AndroidTVWrapper.initTVChannels();
                MessagingWrapper.initTopics();
            }
            catch (VerifyError error) {
                error.printStackTrace();
            }
        }
        Log.i(TAG, "init_Topics");

        try {
            MediaState.init();
            // If getResources() were null, the TNS counter would still be started.
            if(getResources() == null || getResources().getBoolean(R.bool.use_tns_counter))
                TNSCounter.init();
        }
        catch (NullPointerException | ClassCircularityError | NoSuchFieldError e) {
            e.printStackTrace();
        }
        catch (RuntimeException e) {e.printStackTrace();}
        Log.i(TAG, "APP_INIT");

        // Yandex metrics start for every build except WildRed.
        if(!Vendor.isWildRed())
            YandexWrapper.initYandex(this);

        initPartners();
        Log.i(TAG, "PARTNER_INIT");

        Metrics.exist();
        FirebaseWrapper.initProperty();

        initCalligraphyInterceptor();

        // The audio system lookup runs on its own thread so onCreate does not wait for it.
        if(getResources().getBoolean(R.bool.use_audio))
            new Thread(() -> Audio.getAudioSystem()).start();

        // The SDK is optional per build resource; failures while initialising it are sent to
        // Sentry and printed rather than stopping start-up.
        if(getResources().getBoolean(R.bool.use_valvoro))
            try {
                ValvoroSDK.init(this);
            } catch (RuntimeException | NoClassDefFoundError | NoSuchFieldError | NoSuchMethodError ee) {
                SentryWrapper.capture(ee);
                ee.printStackTrace();
            }

        // Cache handling runs on a background thread, away from the main thread.
        new Thread(this::clearCache).start();

        if(getResources().getBoolean(R.bool.use_google_play))
            Log.i(TAG, "BillingWrapper isConnected:"+ BillingWrapper.instance().isConnected());
    }

    /**
     * Hands the app cache directory path to CacheManager.
     */
    protected void clearCache() {
        try {
            File cacheDir = getCacheDir();
            Log.i(TAG, "clearCache:" + cacheDir.getAbsolutePath());
            CacheManager.cacheDir(cacheDir.getPath());

        }
        catch (NoSuchFieldError e) {
            e.printStackTrace();
        }

    }
    public static void initCalligraphyInterceptor() {
        Log.i(TAG, "initCalligraphyInterceptor");
        initCalligraphyInterceptor(0);
    }

    /**
     * Starts font setup on a worker thread. If creating the thread runs out of memory, it tries
     * again after 500 ms with n + 1, and n below 3 allows at most three tries (0, 1, 2). Errors
     * inside the thread are caught there: running out of memory frees memory, and class or null
     * errors are printed. The success line is logged in every case.
     */
    protected static void initCalligraphyInterceptor(int n){
        if(n < 3)
            try {
                new Thread(() -> {
                    try {
                        Context context = WinTools.getContext();
                        if(context != null)
                            CalligraphyManger.init(context);

                    }
                    catch (OutOfMemoryError | ArithmeticException e1) {
                        e1.printStackTrace();
                        MemoryChecker.freeMemory();
                    }
                    catch (IncompatibleClassChangeError | ClassCircularityError | NullPointerException e1) {
                        e1.printStackTrace();
                    }

                    Log.i(TAG, "CalligraphyManger.init ok");
                }).start();
            }
            catch (OutOfMemoryError e) {
                e.printStackTrace();
                new Handler().postDelayed(() -> initCalligraphyInterceptor(n + 1), 500);
            }
    }
    /**
     * Overridable setup of stream defaults; the base passes HLS as the video mode.
     */
    protected void initStreams() {
        PropertyWrapper.initStreams(1, VideoMods.HLS);
    }

    /**
     * Overridable partner setup, called from onCreate.
     */
    protected void initPartners() {
        Partner.init();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // finishCount++ sends the value before the increment, so the first call reports 0.
        Metrics.event("terminate", finishCount ++);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MemoryChecker.freeMemory();
    }

    /**
     * Optionally logs out, resets metrics to the start page and, 500 ms later, starts
     * ActivityManager.startActivity with flags that clear the existing task, so the app begins
     * again from that activity.
     */
    public void restartApplication() {
        Log.i(TAG, "restartApplication: "+ ActivityManager.startActivity);
        if(logOutOnExit) {
            PropertyWrapper.logout();
        }
        Metrics.pageIndex("start");
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(() -> {
            Intent mStartActivity = new Intent(getApplicationContext(), ActivityManager.startActivity);

            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Restart into the correct activity
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Remove any existing activity
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            getApplicationContext().startActivity(mStartActivity); // Start the intended activity

        }, 500);
    }

    /**
     * These methods do nothing in this class.
     */
    public void updateLocale(){
    }

    public void updateApplication(){
    }

    public void applicationLogout () {
        PropertyWrapper.logout();
    }
    public void onExitApp(){
    }

    /**
     * Ends the whole process with status 0.
     */
    public void exit() {
        System.exit(0);
    }
    public void restart() {}

    /**
     * Logs the device as JSON and turns "show_preview" on only if it has never been set, so an
     * existing choice is kept.
     */
    public void newDevice(Device device) {
        Log.i(TAG, "device: "+new Gson().toJson(device));
        if(!GlobalVar.GlobalVars().isSetPrefBoolean("show_preview"))
            GlobalVar.GlobalVars().setPrefBoolean("show_preview", true);
    }

    public static boolean isActive() {
        Activity activity = WinTools.CurrentActivity();
        // Returns false with no current activity, or one that is destroyed or finishing. The cast
        // assumes the current activity is an EventsActivity and throws ClassCastException for any
        // other kind.
        return (activity != null && !activity.isDestroyed() && !activity.isFinishing() && !((EventsActivity) activity).isFinish());
    }
    /**
     * Read from the isTablet resource, which can differ by device configuration; isPhone returns
     * its negation.
     */
    public boolean isTable() {
        return getResources().getBoolean(R.bool.isTablet);
    }
    public MutableLiveData<Integer> getOrientation() {return orientation;}
    public void setOrientation(int orientation) {
        this.orientation.setValue(orientation);
    }

    public boolean isPhone() {
        return !getResources().getBoolean(R.bool.isTablet);
    }

    public void memory(String state) {
        MemoryChecker.memory(state);
    }

    /**
     * Refreshes the launcher channels once the user is in; WildRed and SberValue builds have none,
     * as in onCreate.
     */
    public void initChannels() {
        if (!Vendor.isWildRed() && !Vendor.isSberValue())
            AndroidTVWrapper.initChannels();
    }

    /**
     * The installed version name. The login screen's fallback "1.10" is used when the package
     * can't be read.
     */
    public static String version() {
        try {
            return getSelf().getPackageManager().getPackageInfo(getSelf().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "1.10";
        }
    }

    public static boolean isSony() {
        return Vendor.isSony();
    }

    public static boolean isWildRed() {
        return Vendor.isWildRed();
    }

    /**
     * 0 - not Xiaomi, 1 - Mi TV Stick or other box, 2 - Mi Box, 3 - Mi TV set (see Vendor).
     */
    public static int isXiaomi() {
        return Vendor.isXiaomi();
    }

    /**
     * The video scaling mode of the Amlogic video layer of Mi Boxes; the player sizes the picture
     * itself, so while live TV is in front the layer is set to full stretch (1) and the box's own
     * mode is put back when it leaves.
     */
    private static final String MIBOX_SCREEN_MODE = "/sys/class/video/screen_mode";
    /**
     * The mode saved before 1 is written; null means there is nothing to restore. It is saved only
     * when null, so a second initMiBox, which would read the forced 1, keeps the first saved
     * value.
     */
    private static String miBoxScreenMode = null;

    /**
     * Acts only when isXiaomi() returns 2 and the file exists. It reads the first line, saves its
     * leading number and writes 1. A read failure is logged and skips the write, while writeMiBox
     * logs its own failures.
     */
    public static void initMiBox() {
        if (Vendor.isXiaomi() != 2 || !new File(MIBOX_SCREEN_MODE).exists())
            return;
        try (BufferedReader reader = new BufferedReader(new FileReader(MIBOX_SCREEN_MODE))) {
            String mode = reader.readLine();
            // The mode string starts with its number, e.g. "0:normal".
            if (miBoxScreenMode == null && mode != null)
                miBoxScreenMode = mode.trim().split(":")[0];
            writeMiBox("1");
        } catch (IOException e) {
            Log.i(TAG, "initMiBox: " + e.getMessage());
        }
    }

    /**
     * Writes back the saved mode and clears it, so a second call does nothing until initMiBox
     * saves a mode again.
     */
    public static void restoreMiBox() {
        if (miBoxScreenMode == null)
            return;
        writeMiBox(miBoxScreenMode);
        miBoxScreenMode = null;
    }

    /**
     * Each call opens, overwrites and closes the file; failures such as missing write access are
     * logged, not thrown.
     */
    private static void writeMiBox(String mode) {
        try (FileWriter writer = new FileWriter(MIBOX_SCREEN_MODE)) {
            writer.write(mode);
        } catch (IOException e) {
            Log.i(TAG, "screen_mode " + mode + ": " + e.getMessage());
        }
    }

    /**
     * Keys the system handles (volume, power, home, settings, input): the player passes them on.
     */
    public static boolean isSysKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_TV_POWER:
            case KeyEvent.KEYCODE_SLEEP:
            case KeyEvent.KEYCODE_WAKEUP:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_SETTINGS:
            case KeyEvent.KEYCODE_TV_INPUT:
            case KeyEvent.KEYCODE_APP_SWITCH:
                return true;
        }
        // Any key not listed, including media and navigation keys, gives false.
        return false;
    }

    /**
     * Loads the native libraries of the IJK player (ijkplayer's own load order); false when the
     * device does not have them.
     */
    public boolean readLibraries() {
        // The first library that fails to load stops the rest, and the libraries loaded before it
        // stay loaded.
        try {
            System.loadLibrary("ijkffmpeg");
            System.loadLibrary("ijksdl");
            System.loadLibrary("ijkplayer");
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.i(TAG, "readLibraries: " + e.getMessage());
            return false;
        }
    }

    /**
     * The app's preview channel on the Android TV home screen (AndroidTVWrapper keeps it), 0 when
     * there is none.
     */
    public long getAndroidChannelId() {
        return GlobalVar.GlobalVars().getPrefLong(AndroidTVWrapper.PREF_CHANNEL_ID, 0);
    }

    /**
     * Puts the channel that plays (schedule.channel, the programme as description) into the
     * launcher's "Watch Next" row, in the one row the app keeps there; position is the playback
     * time in seconds.
     */
    public void NotifyLive(Schedule schedule, long position) {
        // The Watch Next provider needs API 26 (O), and a channel is needed for the title, so
        // otherwise nothing is written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || schedule.channel == null)
            return;
        String packageName = getPackageName();
        Intent intent = new Intent();
        intent.setClassName(packageName, packageName + ".TvLoginActivity");
        intent.setAction("CHANNEL");
        intent.setData(Uri.parse("content://" + packageName + "/channel/" + schedule.channel_id));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WatchNextProgram.Builder program = new WatchNextProgram.Builder()
                .setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                .setType(TvContractCompat.PreviewPrograms.TYPE_CHANNEL)
                .setTitle(schedule.channel.name)
                .setDescription(schedule.program == null ? null : schedule.program.name)
                .setContentId(String.valueOf(schedule.channel_id))
                .setInternalProviderId(String.valueOf(schedule.channel_id))
                .setLastEngagementTimeUtcMillis(System.currentTimeMillis())
                .setLastPlaybackPositionMillis((int) ((position - schedule.timestamp) * 1000L))
                .setDurationMillis((int) (schedule.duration * 1000L))
                .setIntent(intent);
        ContentResolver resolver = getContentResolver();
        try {
            // The stored row is deleted before the insert so only one entry stays; 0 means no row
            // is stored.
            long rowId = GlobalVar.GlobalVars().getPrefLong("AndroidWatchNextId", 0);
            if (rowId != 0)
                resolver.delete(TvContractCompat.buildWatchNextProgramUri(rowId), null, null);
            Uri uri = resolver.insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, program.build().toContentValues());
            Log.i(TAG, "NotifyLive: " + uri);
            // The new row id is the last path segment of the returned uri; a null uri stores 0, so
            // the next call deletes nothing.
            GlobalVar.GlobalVars().setPrefLong("AndroidWatchNextId", uri == null || uri.getLastPathSegment() == null ? 0 : Long.parseLong(uri.getLastPathSegment()));
        } catch (IllegalArgumentException | SecurityException e) {
            Log.i(TAG, "NotifyLive: " + e.getMessage());
        }
    }

    public static String getBrand() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Asks whether to leave the app, from the page the metrics are on.
     */
    public void exitConfirm() {
        WinTools.exitConfirm(Metrics.getCurrentPage());
    }

    /**
     * Interval between checks while offline, in milliseconds.
     */
    private static final long ONLINE_CHECK_DELAY = 5000;
    /**
     * Bound to the main looper so retries run on the main thread whichever thread calls; clearing
     * it cancels any pending retry.
     */
    private final Handler onlineHandler = new Handler(Looper.getMainLooper());

    public void checksOnline() {
        checksOnline(-1);
    }

    /**
     * Checks the device's connection. lastState is what the previous check saw: -1 unknown,
     * 0 offline, 1 online. Going offline sends "network_connection_error" to the screen in front
     * and coming back from offline sends "network_connection_ok". While offline the check repeats
     * every ONLINE_CHECK_DELAY ms; a new call replaces a pending one.
     */
    public void checksOnline(int lastState) {
        onlineHandler.removeCallbacksAndMessages(null);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        int state = (netInfo != null && netInfo.isConnectedOrConnecting()) ? 1 : 0;
        Log.i(TAG, "checksOnline: " + lastState + " -> " + state);
        // Offline counts as a change after -1 or 1, so an error is sent. Online counts only after
        // 0, so a first check from -1 while online sends nothing.
        boolean changed = state == 0 ? lastState != 0 : lastState == 0;
        Activity activity = WinTools.CurrentActivity();
        if (changed && activity instanceof EventsActivity)
            ((EventsActivity) activity).call(state == 1 ? "network_connection_ok" : "network_connection_error", 0, null);
        // Only the offline state schedules another check, passing 0; once the device is online the
        // polling stops.
        if (state == 0)
            onlineHandler.postDelayed(() -> checksOnline(0), ONLINE_CHECK_DELAY);
    }

    /**
     * The push waiting to be shown; it is cleared once shown so the dialog appears once per push.
     */
    private PushNotification pushNotification;
    /**
     * Registered only while a push is waiting; each activity that resumes gets a chance to show
     * it.
     */
    private final ActivityLifecycleCallbacks pushOnResume = new ActivityLifecycleCallbacks() {
        @Override public void onActivityResumed(Activity activity) { showPushNotification(activity); }
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    };

    /**
     * Keeps the push and offers it in the notification dialog on the screen in front. While the
     * start flow (login, profiles) or no screen is in front, it waits for the next screen that
     * resumes.
     */
    public void setPushNotification(PushNotification pushNotification) {
        Log.i(TAG, "setPushNotification: " + pushNotification.title);
        this.pushNotification = pushNotification;
        // Unregistering first keeps the callback from being registered twice and firing twice per
        // resume.
        unregisterActivityLifecycleCallbacks(pushOnResume);
        registerActivityLifecycleCallbacks(pushOnResume);
        // Posted to the main looper so the dialog is built on the UI thread even when the push
        // arrives on another thread.
        new Handler(Looper.getMainLooper()).post(() -> showPushNotification(WinTools.CurrentActivity()));
    }

    private void showPushNotification(Activity activity) {
        // Any of these cases leaves the push pending and the lifecycle callback registered, so a
        // later resumed screen can show it.
        if (pushNotification == null || !(activity instanceof EventsActivity) || activity instanceof InitAppActivity || activity.isFinishing())
            return;
        // The callback is removed and the push cleared only once the dialog is actually shown.
        unregisterActivityLifecycleCallbacks(pushOnResume);
        new NotificationDialog((EventsActivity) activity).show(pushNotification);
        pushNotification = null;
    }

    public static FirebaseAnalytics getFireBaseAnalytics() {
        // Returns the Firebase Analytics singleton for this application.
        return FirebaseAnalytics.getInstance(getSelf());
    }

    /**
     * Push messages sent to a topic reach the devices subscribed to it.
     */
    public void initTopic(String topic) {
        Log.i(TAG, "initTopic: " + topic);
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public void removeTopic(String topic) {
        Log.i(TAG, "removeTopic: " + topic);
        // as MessagingWrapper.initTopics: without a Firebase app there is no topic to leave
        if (FirebaseApp.getApps(this).isEmpty()) return;
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    /**
     * Past login and on to the profiles, the device no longer gets the pushes for new users.
     */
    public void removeNewUser() {
        removeTopic("new_user");
    }

    /**
     * Data sources for the players: http(s) through DefaultHttpDataSource, local and asset uris
     * through DefaultDataSource.
     */
    public DataSource.Factory buildDataSourceFactory() {
        // The HTTP user agent is built from this package name.
        return new DefaultDataSource.Factory(this,
                new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, getPackageName())));
    }

    public class URLConnectionDownloader implements Downloader {
        @Override
        public Response load(Request request) throws IOException {
            URL url = new URL(request.url().toString());
            URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            return null;
        }

        @Override
        public void shutdown(){
        }
    }
}
