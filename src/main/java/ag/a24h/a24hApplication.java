package ag.a24h;

import ag.a24h.api.Device;
import ag.a24h.api.Partner;
import ag.a24h.common.EventsActivity;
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
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.Request;
import okhttp3.Response;

import ru.welsavia.channelone.tv1player.ValvoroSDK;

public class a24hApplication extends MultiDexApplication {
    protected static final String TAG = a24hApplication.class.getSimpleName();
    protected MutableLiveData<Integer> orientation = new MutableLiveData<>();

    private static androidx.multidex.MultiDexApplication self;

    private static int finishCount = 0;
    public static a24hApplication getSelf() {return (a24hApplication)self;}
    public static boolean isStart = false;
    public static a24hApplication getApplication() { return (a24hApplication)self; }



    public static boolean logOutOnExit = false;
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other init so getSelf() and getApplication() return this instance to
        // everything called below.
        self = this;
        // Errors in this block, including linkage errors from absent classes, are only printed.
        // Startup continues with the next steps.
        try {
            GlobalVar.GlobalVars().setApp(this);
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

        // Launcher channels and messaging topics are skipped for WildRed and SberValue builds. A
        // VerifyError raised inside is printed and ignored.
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
            // When resources are null the TNS counter starts anyway. Otherwise the use_tns_counter
            // flag decides.
            if(getResources() == null || getResources().getBoolean(R.bool.use_tns_counter))
                TNSCounter.init();
        }
        catch (NullPointerException | ClassCircularityError | NoSuchFieldError e) {
            e.printStackTrace();
        }
        catch (RuntimeException e) {e.printStackTrace();}
        Log.i(TAG, "APP_INIT");

        if(!Vendor.isWildRed())
            YandexWrapper.initYandex(this);

        initPartners();
        Log.i(TAG, "PARTNER_INIT");

        Metrics.exist();
        FirebaseWrapper.initProperty();

        initCalligraphyInterceptor();

        // Audio system lookup runs on its own thread so it does not hold up onCreate.
        if(getResources().getBoolean(R.bool.use_audio))
            new Thread(() -> Audio.getAudioSystem()).start();

        if(getResources().getBoolean(R.bool.use_valvoro))
            try {
                ValvoroSDK.init(this);
            } catch (RuntimeException | NoClassDefFoundError | NoSuchFieldError | NoSuchMethodError ee) {
                SentryWrapper.capture(ee);
                ee.printStackTrace();
            }

        // Cache handling runs on a background thread, off the startup path.
        new Thread(this::clearCache).start();

        if(getResources().getBoolean(R.bool.use_google_play))
            Log.i(TAG, "BillingWrapper isConnected:"+ BillingWrapper.instance().isConnected());
    }

    protected void clearCache() {
        // Only NoSuchFieldError is caught here. Any other throwable escapes this background
        // thread.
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
     * n counts attempts, so there are at most three (n = 0, 1, 2). A retry is scheduled only when
     * creating or starting the thread runs out of memory. Errors inside the thread are logged and
     * never retried.
     */
    protected static void initCalligraphyInterceptor(int n){
        if(n < 3)
            try {
                new Thread(() -> {
                    try {
                        Context context = WinTools.getContext();
                        // With no context set through WinTools.setContext, init is skipped, but
                        // the "ok" line is still logged.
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
                // new Handler() binds to the calling thread's Looper, so the retry is posted back
                // to that thread 500 ms later.
                new Handler().postDelayed(() -> initCalligraphyInterceptor(n + 1), 500);
            }
    }
    protected void initStreams() {
        PropertyWrapper.initStreams(1, VideoMods.HLS);
    }

    protected void initPartners() {
        Partner.init();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Post-increment: the first terminate event reports 0.
        Metrics.event("terminate", finishCount ++);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MemoryChecker.freeMemory();
    }

    public void restartApplication() {
        Log.i(TAG, "restartApplication: "+ ActivityManager.startActivity);
        // Logout happens before the restart is scheduled, and only when logOutOnExit is set.
        if(logOutOnExit) {
            PropertyWrapper.logout();
        }
        Metrics.pageIndex("start");
        new Handler().postDelayed(() -> {
            Intent mStartActivity = new Intent(getApplicationContext(), ActivityManager.startActivity);

            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Restart into the correct activity
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Remove any existing activity
            // CLEAR_TASK only takes effect together with NEW_TASK. The existing task is cleared
            // and the start activity becomes its root.
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            getApplicationContext().startActivity(mStartActivity); // Start the intended activity

        }, 500);
    }

    public void updateLocale(){
    }

    public void updateApplication(){
    }

    public void applicationLogout () {
        PropertyWrapper.logout();
    }
    public void onExitApp(){
    }

    public void exit() {
        System.exit(0);
    }
    public void restart() {}

    public void newDevice(Device device) {
        Log.i(TAG, "device: "+new Gson().toJson(device));
        // Defaults show_preview to true only if it was never set, so an earlier user choice is
        // kept.
        if(!GlobalVar.GlobalVars().isSetPrefBoolean("show_preview"))
            GlobalVar.GlobalVars().setPrefBoolean("show_preview", true);
    }

    public static boolean isActive() {
        Activity activity = WinTools.CurrentActivity();
        // Assumes the current activity is an EventsActivity. Any other activity type throws
        // ClassCastException here.
        return (activity != null && !activity.isDestroyed() && !activity.isFinishing() && !((EventsActivity) activity).isFinish());
    }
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
