/*
 * Turns incoming intents and deep-link URIs into navigation inside the app. The static entry
 * points `run`, `exist`, `auth` and `handleIntentResOlds` store the incoming URI in shared static
 * fields, which the query helpers read. Launch metrics are recorded once through `single` and
 * `checkLaunch`. The first path segment is then looked up in a table of `DeepTask` handlers that
 * `init` fills on the singleton; each handler's `AuthType` decides whether it runs without a
 * token, is skipped for guests, or is refused. Handlers invoked on any class other than the main
 * activity forward the same action and URI to it through `startWithLoad`; inside it they post
 * `GlobalVar` actions, many after fixed delays so the screens exist first.
 */
package ag.a24h.Managers;

import ag.a24h.PreviewActivity;
import ag.a24h.R;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.Auth;
import ag.a24h.api.External;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.PromoKeys;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.tools.DataMain;
import ag.advertising.AdManager;
import ag.advertising.AdStarter;
import ag.common.data.DataLongObject;
import ag.common.data.HTTPTransport;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.NotificationWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeepLinkManger extends Manager {
    private static final String TAG = "DeepLinkManger";
    /**
     * Intent of the activity that received the link. `single` passes it to `checkLaunch`, which
     * may clear its data or its `launcher` extra.
     */
    protected static Intent intentActivity = null;
    /**
     * URI being handled. `getBool`, `getNumber` and `getString` read it, so they reflect whichever
     * entry point assigned it last; `run`, `auth` and `exist` all overwrite it.
     */
    protected static Uri intentData = null;
    /**
     * Created when the class loads; its constructor fills `tasks`, so the static entry points can
     * dispatch without further setup.
     */
    protected static DeepLinkManger deepLinkManger = new DeepLinkManger();
    /**
     * Set on the first `parse` call, so the `start_deeplink_` metric is sent at most once while
     * the class stays loaded; nothing here resets it.
     */
    protected static boolean isStart = false;
    /**
     * Cleared on the first `single` call, so the `call_target_` metric fires at most once.
     * `checkLaunch` still runs on every call.
     */
    protected static boolean needCheck = true;
    /**
     * Set to true when a channel is started or content is opened for play or library. Callers read
     * it through `isUse`.
     */
    private static boolean isUse = false;
    /**
     * Only the presence of a non-empty value counts. For example, `?flag=0` and `?flag=yes` both
     * return true, and a missing parameter or missing URI returns false.
     */
    public static boolean getBool(String key) {
        if (intentData != null) {
            String par = intentData.getQueryParameter(key);
            return (par != null && !par.isEmpty());
        }
        return false;
    }

    /**
     * Three outcomes. 0 when there is no URI or the value is absent or empty; the parsed int when
     * it is numeric (for example "5" gives 5); -1 when parsing fails (for example "abc").
     * `startSystemChannel` relies on -1 to reuse the text as a channel name.
     */
    public static int getNumber(String key) {
        if (intentData != null) {
            try {
                String par = intentData.getQueryParameter(key);
                return (par != null && !par.isEmpty()) ?  Integer.parseInt(par) : 0;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return 0;
    }

    /**
     * Returns null when no URI is stored, and when the parameter is absent.
     */
    public static String getString(String key) {
        if (intentData != null) {
            return intentData.getQueryParameter(key);
        }
        return null;
    }

    /**
     * Main entry for a launch. It returns true when a matching task accepted the link. Otherwise
     * `action` runs as the fallback; this covers an unknown key, an empty path, or an auth-only
     * task without a token. The same `action` is also handed to the task, for example to
     * `UpdateManager.needUpdate`.
     */
    public static boolean run(Intent startIntent, Activity activity, Runnable action) {
        intentData = startIntent.getData();
        // Both fields must be set before `single`, because `single` reads `intentData` for the
        // target metric and `intentActivity` for launcher metrics.
        intentActivity = activity.getIntent();
        Log.i(TAG, ">getData:" + intentData);
        single();
        intentData = startIntent.getData();
        Log.i(TAG, ">getAction:" + startIntent.getAction());
        Log.i(TAG, ">getData:" + intentData);
        boolean start = false;

        // A URI with at least one path segment is required. The first segment picks the task and
        // the second, if present, becomes the numeric value; for a path such as /channel/12 these
        // are "channel" and 12.
        if (intentData != null && intentData.getLastPathSegment() != null) {
            List<String> pathSegments = intentData.getPathSegments();
            Log.i(TAG, "pathSegments: " + pathSegments.size());
            if(pathSegments.size() > 0) {
                start = deepLinkManger.parse(activity, pathSegments, action);
                Log.i(TAG, "parse: start: " + start);
            }
        }
        if(action != null && !start){
            action.run();
        }
        return start;
    }

    /**
     * Attempts a device login from a `secret` query parameter and reports through `authCheck`,
     * often from an asynchronous callback. Callers cannot assume the result has arrived when this
     * method returns.
     */
    public static void auth(Intent startIntent, AuthCheck authCheck) {
        intentData = startIntent.getData();
        String secret = getString("secret");
        // A `channel_id` extra that is non-zero replaces the intent data with a channel deep link
        // built by `ChannelList`, so a later `run` on the same intent dispatches to the channel
        // task. The `channel` extra is only logged.
        String channel = startIntent.getStringExtra("channel");
        int channel_id = startIntent.getIntExtra("channel_id", 0);
        Log.i(TAG, "channel: " + channel+" channel_id: " + channel_id);
        if(channel_id != 0){
            startIntent.setData(ChannelList.getDeeplLinkMain(channel_id,0L,"Imaqliq"));
        }
        Log.i(TAG, "secret: " + (secret != null && !secret.isEmpty()));
        // Devices below KitKat get false at once, and no network request is made.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ){
            authCheck.result(false);
            return;
        }
        if (secret != null && !secret.isEmpty()) {
            // Spaces are turned back into '+' before decrypting, restoring characters that arrive
            // as spaces in the query value.
            String secretAuth = AuthManager.getDecryptSecret(secret.replace(" ", "+"));
            Log.i(TAG, "secret decrypted");
            // The decrypted text must split on '&' into at least two parts; the first two are
            // passed to `Auth.device`. Fewer parts report false without a request.
            String [] parts = secretAuth.split("&");
            if(parts.length < 2) {
                authCheck.result(false);
                return;

            }
            Auth.device(parts[0], parts[1],new Auth.accessToken(){

                @Override
                public void onError(int error_code, Message error) {
                    Log.i(TAG, "Auth.device error");
                    authCheck.result(false);
                }

                @Override
                public void onLoad(Auth.Token result) {
                    Log.i(TAG, "Auth.device ok");
                    // Device login alone is not enough. True is reported only after the user
                    // record loads, and a user-load failure reports false even though the token
                    // was obtained.
                    Users.self(new Users.UserLoad() {
                        @Override
                        public void onError(int error_code, Message error) {
                            authCheck.result(false);
                            // Both outcomes of the user load then fire `check_update`, with 0 when
                            // `Configuration.canChooseTimezone()` is true and 1 otherwise.
                            GlobalVar.GlobalVars().action("check_update", Configuration.canChooseTimezone()?0L:1L);
                        }

                        @Override
                        public void onLoad(Users result) {
                            authCheck.result(true);
                            GlobalVar.GlobalVars().action("check_update", Configuration.canChooseTimezone()?0L:1L);
                        }
                    });
                }
            });
        }else{
            authCheck.result(false);
        }
    }

    /**
     * Tells whether the intent's link names a task that needs a guest or authorised session. No
     * handler runs. Unknown keys and tasks of type none, such as `update` or `exit`, give false,
     * while `channel` (guest) or `video` (auth) give true. The first call may still send the start
     * metric.
     */
    public static boolean exist(Intent newActivity) {
        // Unlike `run`, the same intent serves both as the launching intent for `single` and as
        // the URI source.
        intentActivity = newActivity;
        single();
        intentData = newActivity.getData();
        Log.i(TAG, ">getAction:" + newActivity.getAction());
        Log.i(TAG, ">getData:" + newActivity.getData());
        boolean start = false;

        if (intentData != null && intentData.getLastPathSegment() != null) {
            List<String> pathSegments = intentData.getPathSegments();
            if (pathSegments.size() > 0) {
                start = deepLinkManger.parse(pathSegments) != DeepTask.AuthType.none;
            }
        }
        return start;
    }

    public static DeepLinkManger getInstance() {
        return deepLinkManger;
    }

    /**
     * Receives the outcome of `auth`. On each path taken there it is called once, with true only
     * after both the device login and the user load succeed.
     */
    public interface AuthCheck{
        void result(boolean success);
    }

    /**
     * Field initialisers run before this body, so `tasks` already exists when `init` fills it.
     */
    public DeepLinkManger() {
        init();
    }

    /**
     * Metric-only counterpart of the dispatching `parse`. It resolves the task and returns its
     * `AuthType` without running it, and returns none for an unknown key.
     */
    protected DeepTask.AuthType parse(List<String> params) {
        String key = params.get(0);
        DeepTask deepTask = tasks.get(params.get(0));
        long value = 0;
        // A second segment that is not a number falls back to value 0 instead of failing the
        // lookup.
        if (params.size()>1) {
            try {
                value = DataLongObject.getLong(params.get(1));
            } catch (NumberFormatException e) {
                value = 0;
                e.printStackTrace();
            }
        }
        // On the first call only, the start metric carries the key and value; for example
        // /rowset/7 sends `start_deeplink_rowset` with 7. A `source` query parameter is also
        // recorded once.
        if (!isStart) {
            Metrics.event("start_deeplink_" + key, value);
            String source = getString("source");
            if(source != null) {
                Metrics.event("source", 0L, source);
            }
            isStart = true;
        }
        if (deepTask != null){
            return deepTask.accept(params);
        }else {
            return DeepTask.AuthType.none;
        }
    }

    /**
     * Records launch analytics for the current link. The target metric is sent only on the first
     * call, while `checkLaunch` runs on every call against `intentActivity`.
     */
    protected static void single() {
        Log.i(TAG, "single: " + needCheck + " intentActivity: " + intentActivity);
        if (needCheck) {
            needCheck = false;
            if (intentData != null) {
                // A non-empty `target` query value sends `call_target_<target>`, for example
                // `call_target_home`.
                String target = getString("target");
                if (target != null && !target.isEmpty()) {
                    Metrics.event("call_target_" + target, 0L);
                    Log.i(TAG, "event: " + "call_target_" + target);
                }
            }
        }
        checkLaunch(intentActivity);
    }

    /**
     * Derives launcher metrics from an intent and consumes the markers it counts, so the same
     * intent seen again does not count twice. A null intent is ignored.
     */
    public static void checkLaunch(Intent intent) {
        if(intent != null ) {
            String data = intent.getDataString();
            Log.i(TAG, "data: " + data);
            // A store-install link for the app's own package is counted as its own launcher. Its
            // data is then cleared and the method returns, so the extra-based check below is
            // skipped for it.
            if(data != null && data.contains("app://store/install/external?package=ag.tv.a24h")){
                Metrics.event("launcher_" + "wildred_button", 0L);
                Log.i(TAG, "event: launcher_" + "wildred_button");
                intent.setData(null);
                return;
            }
            // A TV-provider channel URI sends `launcher_vk` only when `Vendor.isKvant()` is true.
            // Execution then continues to the extras check.
            if("content://android.media.tv/channel".equals(data)){
                Log.i(TAG, "isKvant: " + Vendor.isKvant());
                Log.i(TAG, "isKvant: " + Vendor.getModel());
                if(Vendor.isKvant()) {
                    Metrics.event("launcher_vk", 0L);
                }
            }
            String launcher = intent.getStringExtra("launcher");
            Log.d(TAG, "getExtras: " + intent.getExtras());
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    Object value = intent.getExtras().get(key);
                    Log.d(TAG, "Key: " + key + " Value: " + value);
                }
            }
            Log.i(TAG, "launcher:" + launcher);
            // A non-empty `launcher` extra sends `launcher_<value>` and is then overwritten with
            // an empty string, so a later call finds nothing to count.
            if (launcher != null && !launcher.isEmpty()) {
                Metrics.event("launcher_" + launcher, 0L);
                Log.i(TAG, "event: " + "launcher_" + launcher);
                intent.putExtra("launcher", "");
            }
        }
    }

    /**
     * Dispatches a link to its task according to the task's `AuthType`. It returns false only for
     * an unknown key, or for an auth-only task while no token exists, which makes `run` execute
     * its fallback.
     */
    protected boolean parse(Activity activity, List<String> params, Runnable action) {
        String key = params.get(0);
        DeepTask deepTask = tasks.get(params.get(0));
        // The value is the second path segment as a long, or 0 when the link has a single segment.
        long value = params.size()>1? DataLongObject.getLong(params.get(1)): 0;
        if (!isStart) {
            Metrics.event("start_deeplink_" + key, value);
            isStart = true;
        }
        if (deepTask != null){
            Log.i(TAG, "deepTask: " + params);
            switch (deepTask.accept(params)){
                case none:
                    deepTask.run(activity, value, params, action);
                    break;
                // Guest tasks need a stored token as well. Without one, `skip_register_start` is
                // fired and true is still returned, so `run` does not execute its fallback.
                case guest:
                    if(HTTPTransport.tokenExist()) {
                        deepTask.run(activity, value, params, action);
                    }else{
                        Log.i(TAG, "deepTask: " + "skip_register_start");
                        GlobalVar.GlobalVars().action("skip_register_start", 0L );
                    }
                    break;
                // Auth tasks without a token return false, leaving the fallback in `run` to handle
                // the launch.
                case auth:
                    if(HTTPTransport.tokenExist()) {
                        deepTask.run(activity, value, params, action);
                    }else{
                        return false;
                    }
                    break;
            }
            return true;
        }else {
            return false;
        }
    }

    /**
     * Pairs a callback with the level of session it needs. The one-argument constructor leaves the
     * level at none, meaning the task runs even without a token.
     */
    static class DeepTask {
        public enum AuthType{
            none,
            guest,
            auth
        }
        public interface Run{
            void run(Activity activity, long value, List<String> params, Runnable action);
        }
        protected AuthType needAuth = AuthType.none;
        protected Run run = null;
        public DeepTask(AuthType needAuth, Run run) {
            this.needAuth = needAuth;
            this.run = run;
        }
        public DeepTask(Run run) {
            this.run = run;
        }
        /**
         * Returns the fixed level and ignores the path segments.
         */
        public AuthType accept(List<String> params){
            return needAuth;
        };

        /**
         * A task built with a null callback does nothing when run.
         */
        public void run(Activity activity, long value, List<String> params, Runnable action){
            if(run != null){
                run.run(activity, value, params, action);
            }
        }
    }
    /**
     * Keyed by the first path segment of the link. A repeated `put` would replace an earlier
     * handler for the same key.
     */
    protected HashMap<String, DeepTask> tasks = new HashMap<>();

    /**
     * Builds the link table. Several keys are aliases for the same handler: `channels` and
     * `ichannels`, `live` and `catalog`, `video` and `videos`, `content` and `icontent`.
     * `fav_channel` reuses `startChannel` with its own metric key `favchannel`.
     */
    public void init(){


        // `update` has level none and forwards the run's fallback action to
        // `UpdateManager.needUpdate`.
        tasks.put("update", new DeepTask((activity, value, params, action) ->
            UpdateManager.needUpdate(activity, value, params, action)));

        // `logout` needs a token; `exit` has level none and runs without one.
        tasks.put("logout", new DeepTask(DeepTask.AuthType.auth,(activity, value, params, action) -> PropertyWrapper.logout(false)));
        tasks.put("exit", new DeepTask((activity, value, params, action) -> PropertyWrapper.exit()));

        tasks.put("fav_channel", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) -> startChannel(activity, "favchannel", value, params)));
        tasks.put("channels", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) ->  startChannel(activity, "channel", value, params)));
        tasks.put("ichannels", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) -> startChannel(activity, "channel", value, params)));
        tasks.put("channel", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) -> startSystemChannel(activity, value, params)));
        tasks.put("live", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) -> startLive(activity)));
        tasks.put("catalog", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) -> startLive(activity)));
        tasks.put("category", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) -> startCategory(activity, value)));
        tasks.put("epg", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) -> startEPG(activity)));
        tasks.put("search", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) -> startSearch(activity)));
        tasks.put("profile", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) -> startProfile(activity, value)));
        tasks.put("promo_key", new DeepTask(DeepTask.AuthType.auth,(activity, value, params, action) -> startPromoKey(activity, value)));
        tasks.put("settings", new DeepTask(DeepTask.AuthType.auth,(activity, value, params, action) -> startSettings(activity, value)));
        tasks.put("packets", new DeepTask(DeepTask.AuthType.auth,(activity, value, params, action) -> startPackets(activity, value)));
        tasks.put("program", new DeepTask(DeepTask.AuthType.auth,(activity, value, params, action) -> startProgram(activity, value)));
        tasks.put("video", new DeepTask(DeepTask.AuthType.auth,(activity, value, params, action) -> startVideo(activity, value)));
        tasks.put("videos", new DeepTask(DeepTask.AuthType.auth,(activity, value, params, action) -> startVideo(activity, value)));
        tasks.put("filter", new DeepTask(DeepTask.AuthType.auth,(activity, value, params, action) -> startFilter(activity, value)));
        tasks.put("packet", new DeepTask(DeepTask.AuthType.auth,(activity, value, params, action) -> startPacket(activity, "packet", value)));
        tasks.put("ipacket", new DeepTask(DeepTask.AuthType.auth,(activity, value, params, action) -> startPacket(activity, "ipacket", value)));
        tasks.put("content", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) -> startContent(activity, "content", value, params)));
        tasks.put("icontent", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) -> startContent(activity, "content", value, params)));
        tasks.put("row", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) -> startRow(activity, value)));
        tasks.put("rowset", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) -> startRowset(activity, value)));
        tasks.put("home", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) -> startHome(activity, value)));
        tasks.put("notification", new DeepTask(DeepTask.AuthType.guest,(activity, value, params, action) -> startNotification(activity, value)));
    }


    /**
     * Opens the app for a push notification. The JSON in the `notification` extra is stored as the
     * current push and its notification time is reset before navigation. Malformed JSON throws
     * `JsonSyntaxException`, which is caught before `startCommon` runs, so nothing opens in that
     * case.
     */
    protected void startNotification(Activity activity, long value) {
        try {
            String secret = activity.getIntent().getStringExtra("notification");
            Log.i(TAG, "startNotification: " + secret);
            Metrics.event("call_deeplink_notification", 0, "", "offer");
            if (secret != null && !secret.isEmpty()) {
                PushNotification push = new Gson().fromJson(secret, PushNotification.class);
                NotificationWrapper.setPushNotification(push);
                NotificationWrapper.clearNotificationTime();
            }
            // On the main activity the home screen is restored. Elsewhere, `startCommon` forwards
            // the link to the main activity instead.
            startCommon(activity, "notification", value,() -> {
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.startMain();
                }
            });
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the main screen when already on `MainActivity`. `startSystemChannel` also uses it,
     * with value 0, as the fallback when no channel matched.
     */
    protected void startHome(Activity activity, long value) {
        startCommon(activity, "home", value,() -> {
            Log.i(TAG, "startHome");
            if (activity instanceof MainActivity) {
                Metrics.event("call_deeplink_home", 0, "", "offer");
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.startMain();
            }
        });
    }

    /**
     * Opens a row set by id on the main screen. A loader is shown first, and both outcomes hide it
     * again.
     */
    protected void startRowset(Activity activity, long value) {
        startCommon(activity, "rowset", value,() -> {
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                // The 100 ms delay gives the main screen time to be ready before the loader and
                // the request start.
                new Handler().postDelayed(() -> {
                    mainActivity.call("show_main_loader", 0, null);
                    mainActivity.callMain("show_main_loader", 0, null);
                    // The id is sent in unsigned form, matching the unsigned parsing used for
                    // content ids elsewhere here.
                    RowSets.load(DataLongObject.toUnsignedString(value), new RowSetsDetail.Loader() {
                        @Override
                        public void onLoad(RowSetsDetail result) {
                            Metrics.event("call_deeplink_rowset", result.getId(), "", "offer");
                            mainActivity.callMain("show_rowset", result.getId(), result);
                            mainActivity.callMain("hide_main_loader", 0L,null);
                        }
                        @Override
                        public void onError(int error_code, Message error) {
                            mainActivity.callMain("hide_second", 0, null);
                            mainActivity.callMain("hide_main_loader", 0, null);
                            // On failure the second panel and the loader are hidden, the error is
                            // reported, and the user is sent back to the main screen.
                            GlobalVar.GlobalVars().error(error, 4L);
                            mainActivity.startMain();
                        }
                    });
                }, 100);
            }
        });
    }

    /**
     * Same flow as `startRowset` for a single row, but after a 1000 ms delay. The loader is shown
     * through `call` and hidden through `callMain`.
     */
    protected void startRow(Activity activity, long value) {
        startCommon(activity, "row", value,() -> {
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                new Handler().postDelayed(() -> {
                    mainActivity.call("show_main_loader", 0, null);
                    RowSetsDetail.Row.load(DataLongObject.toUnsignedString(value), 0, new RowSetsDetail.Row.Loader() {
                        @Override
                        public void onLoad(RowSetsDetail.Row result) {
                            Metrics.event("call_deeplink_row", result.getId(), "", "offer");
                            mainActivity.callMain("show_row", result.getId(), result);
                            mainActivity.callMain("hide_main_loader", 0L,null);
                        }
                        @Override
                        public void onError(int error_code, Message error) {
                            GlobalVar.GlobalVars().error(error, 4L);
                            mainActivity.callMain("hide_main_loader", 0, null);
                            mainActivity.startMain();
                        }
                    });
                }, 1000);
            }
        });
    }

    // params: content/<id>/<action>/<library_id>/<resume_ms>
    protected void startContent(Activity activity, String key, long value, List<String> params) {
        // Loads the content item 100 ms after entering the main activity, then chooses the screen
        // from the action segment. `startProgram` and `startVideo` pass an empty list, which
        // always selects "open".
        startCommon(activity, key, value, () -> {
            new Handler().postDelayed(() -> {
                Log.i(TAG, "params:" + params.toString());
                Content.one(DataLongObject.toUnsignedString(value), new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content result) {
                        if(result != null) {
                            Metrics.event("call_deeplink_" + key, result.getId(), "", "offer");
                            // The third segment picks the action and defaults to "open". Unknown
                            // actions also fall into the "open" branch.
                            String action = (params.size() > 2) ? params.get(2) : "open";
                            switch (action) {
                                case "play":
                                case "library":
                                    setIsUse(true);
                                    // For play and library, the library id comes from the fourth
                                    // segment and the resume point from the fifth, in milliseconds
                                    // converted to seconds. For example .../play/3/90000 gives
                                    // library id 3 and resume 90.
                                    result.library_id = params.size() > 3 ? Integer.parseInt(params.get(3)) : 0;
                                    result.resume = params.size() > 4 ? Long.parseLong(params.get(4)) / 1000 : 0;
                                    // The delays, not the call order, fix the sequence:
                                    // `select_object` fires at 500 ms and `play` at 1000 ms.
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("play", result.getId(), result), 1000);
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("select_object", result.getId(), result), 500);
                                    break;
                                // Episodes are opened 100 ms after the item is selected. For
                                // "similar", select fires at 1000 ms, open at 1100 ms and
                                // `show_similar` at 1500 ms.
                                case "episodes":
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("select_object", result.getId(), result), 1000);
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("open_episode", result.getId(), result), 1100);
                                    break;
                                case "similar":
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("select_object", result.getId(), result), 1000);
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("open", result.getId(), result), 1100);
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("show_similar", result.getId(), result), 1500);
                                    break;
                                // "open" hides the loader and clears the selection at once. It
                                // then selects the item at 1000 ms, sends `open_deeplink` at 1100
                                // ms and `pre_select_object` at 2000 ms.
                                case "open":
                                default:
                                    GlobalVar.GlobalVars().action("hide_main_loader", 0L);
                                    GlobalVar.GlobalVars().action("select_object", 0L);
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("pre_select_object", result.getId(), result), 2000);
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("select_object", result.getId(), result), 1000);
                                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("open_deeplink", result.getId(), result), 1100);
                                    break;
                            }
                            // When the player is full screen, `restore_home` is fired after 1000
                            // ms so the opened item is shown on the home screen.
                            if (ScreenState.isFullScreen()) {
                                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("restore_home", 0L), 1000);
                            }
                        }else{
                            // A null result only restores the home screen, and no metric is sent.
                            new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("restore_home", 0L), 1000);
                        }
                    }
                    @Override
                    public void onError(int error_code, Message error) {
                        // A load failure reports the error, then backs out and hides the content
                        // view.
                        GlobalVar.GlobalVars().error(error, 4L);
                        GlobalVar.GlobalVars().action("press_back", 0L);
                        GlobalVar.GlobalVars().action("hide_content", 0L);
                    }
                });
            }, 100);
        });
    }

    /**
     * Opens the purchase flow for a packet id. The main screen is started first, and the purchase
     * step is posted 1000 ms later.
     */
    protected void startPacket(Activity activity, String key, long value) {
        startCommon(activity, key, value,() -> {
            if(activity instanceof MainActivity) {
                ((MainActivity) activity).startMain();
            }
            new Handler().postDelayed(() -> {
                // Accounts whose provider has purchases use the locally held purchase list; an id
                // not found there does nothing. Other accounts load the packet from the server and
                // fire `pay_packet`.
                if (Users.Provider.isHavePurchases()) {
                    Purchase purchase = Billing.getInstance().getPurchases(value);
                    if(purchase != null) {
                        Metrics.event("call_deeplink_" + key, purchase.getId(), "", "offer");
                        GlobalVar.GlobalVars().action("pay_can_subscribe", purchase.getId(), purchase);
                    }
                }else {
                    Packet.packetsOne(value, new Packet.LoaderOne() {
                        @Override
                        public void onLoad(Packet result) {
                            Metrics.event("call_deeplink_" + key, result.getId(), "", "offer");
                            GlobalVar.GlobalVars().action("pay_packet", result.getId(), result);
                        }

                        @Override
                        public void onError(int error_code, Message error) {
                            GlobalVar.GlobalVars().error(error, 4L);
                        }
                    });
                }
            }, 1000);
        });
    }

    /**
     * Resolves a program id to content through `External.fromProgram`. Without a content id it
     * only returns to the main screen; with one it opens that content with action "open".
     */
    protected void startProgram(Activity eventsActivity, long value) {
        startCommon(eventsActivity, "program", value,() -> {
            External.fromProgram(String.valueOf(value), new External.Load() {
                @Override
                public void onLoad(External result) {
                    if (result.content_id == null) {
                        if (eventsActivity instanceof MainActivity) {
                            MainActivity mainActivity = (MainActivity) eventsActivity;
                            mainActivity.startMain();
                        }
                    } else {
                        startContent(eventsActivity, "content", DataLongObject.parseUnsignedLong(result.content_id), new ArrayList<>());
                    }
                }

                @Override
                public void onError(int error_code, Message error) {
                    GlobalVar.GlobalVars().error(error, 4L);
                }
            });
        });
    }

    protected void startVideo(Activity eventsActivity, long value) {
        // Unlike the other handlers, the lookup runs before any `startCommon`. `startContent` or
        // `startVideoError` then route through `startCommon` themselves, so the redirect to the
        // main activity happens after the lookup.
        External.fromVideo(String.valueOf(value), new External.Load() {
            @Override
            public void onLoad(External result) {
                // Both a missing content id and a failed lookup end in `startVideoError`.
                if (result.content_id == null) {
                    startVideoError(eventsActivity, value);
                } else {
                    startContent(eventsActivity, "content", DataLongObject.parseUnsignedLong(result.content_id), new ArrayList<>());
                }
            }

            @Override
            public void onError(int error_code, Message error) {
                startVideoError(eventsActivity, value);
            }
        });
    }
    /**
     * Shows the main screen, then loads the video only to put its name in an error dialog saying
     * the link could not be opened.
     */
    protected void startVideoError(Activity eventsActivity, long value) {
        startCommon(eventsActivity, "video", value,() -> {
            if (eventsActivity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) eventsActivity;
                mainActivity.startMain();
            }
            Video.one(value, new Video.LoaderOne() {
                @Override
                public void onLoad(Video result) {
                    // The dialog is shown only while `WinTools.CurrentActivity()` reports an
                    // activity.
                    if (WinTools.CurrentActivity() != null) {
                        BaseDialog.alertError(result.name, WinTools.getString(R.string.error_deeplink), eventsActivity.getString(R.string.dialog_ok), null).show();
                    }
                }

                @Override
                public void onError(int error_code, Message error) {
                    GlobalVar.GlobalVars().error(error, 4L);
                }
            });
        });
    }
    /**
     * Resolves a filter id. A row id takes priority over a row set id. When neither is present,
     * `startFilterOld` shows an error dialog titled with the filter's name.
     */
    protected void startFilter(Activity eventsActivity, long value) {
        startCommon(eventsActivity, "filter", value,() -> {
            if (eventsActivity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) eventsActivity;
                mainActivity.startMain();
            }
            External.fromFilter(String.valueOf(value), new External.Load() {
                @Override
                public void onLoad(External result) {
                    if (result.row_id != null) {
                        // `startRow` and `startRowset` go through `startCommon` again, so
                        // `deep_start` and a `call_deeplink_` metric fire a second time under
                        // their own key.
                        startRow(eventsActivity, DataLongObject.getLong(result.row_id));
                    } else if (result.rowset_id != null){
                       startRowset(eventsActivity, DataLongObject.getLong(result.rowset_id));
                    }else{
                        startFilterOld(eventsActivity, value);
                    }
                }
                @Override
                public void onError(int error_code, Message error) {
                    GlobalVar.GlobalVars().error(error, 4L);
                }
            });
        });
    }
    protected void startFilterOld(Activity eventsActivity, long value) {
        startCommon(eventsActivity, "filter", value,() -> {
            if (eventsActivity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) eventsActivity;
                mainActivity.startMain();
            }

            Filter.load(value, new Filter.LoaderOn() {
                @Override
                public void onLoad(Filter result) {
                    BaseDialog.alertError(result.name, eventsActivity.getString(R.string.error_deeplink), eventsActivity.getString(R.string.dialog_ok), null).show();
                }
                @Override
                public void onError(int error_code, Message error) {
                    GlobalVar.GlobalVars().error(error, 4L);
                }
            });
        });
    }
    /**
     * Shared wrapper for most handlers. The class check is exact equality, so a subclass of the
     * main activity class takes the forwarding branch.
     */
    protected void startCommon(Activity eventsActivity, String key, long value, Runnable runnable) {
        // On the main activity, ads are disabled, `deep_start` is fired, the current channel is
        // cleared and a `call_deeplink_<key>` metric is sent. The runnable then runs
        // synchronously.
        if (eventsActivity.getClass() == ActivityManager.getMainActivity()) {
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0L);
            ChannelList.setCurrent( null);
            Metrics.event("call_deeplink_" + key, value, "", "offer");
            runnable.run();
        } else {
            // Elsewhere, a `run_deeplink_<key>` metric is sent and the same action and URI are
            // forwarded to the main activity class once global data loads. The runnable is not run
            // in this branch.
            Intent intent = new Intent(eventsActivity, ActivityManager.getMainActivity());
            Uri data = eventsActivity.getIntent().getData();
            intent.setAction(eventsActivity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_" + key, value, "", "offer");
            startWithLoad(eventsActivity, intent);
        }
    }

    /**
     * Opens settings with the link value. The last advertising time is set to now.
     */
    protected void startSettings(Activity eventsActivity, long value) {
        startCommon(eventsActivity, "settings", value,() -> {
            Metrics.event("call_deeplink_settings", value, "", "offer");
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            if (eventsActivity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) eventsActivity;
                long delay = 400;
                // An open settings dialog is dismissed quickly, and the wait grows from 400 ms to
                // 1000 ms before `showSettings` is called.
                if(SettingsDialog.IsShow()){
                    if(SettingsDialog.getSelf() != null){
                        SettingsDialog.getSelf().dismissQuick();
                    }
                    delay = 1000;
                }
                new Handler().postDelayed(() -> mainActivity.call("showSettings", value, null), delay);
            }
        });
    }

    /**
     * Like `startSettings` but calls `showPackets` after 400 ms. No open dialog is checked.
     */
    protected void startPackets(Activity eventsActivity, long value) {
        startCommon(eventsActivity, "packets", value,() -> {
            Metrics.event("call_deeplink_packets", value, "", "offer");
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            if (eventsActivity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) eventsActivity;
                new Handler().postDelayed(() -> mainActivity.call("showPackets", value, null), 400);
            }
        });
    }

    /**
     * Activates a promo key made of a fixed prefix and the link value. It does not use
     * `startCommon`: only `MainActivity` handles the key directly, and other activities forward
     * the link themselves.
     */
    protected void startPromoKey(Activity eventsActivity, long value) {
        if (eventsActivity instanceof MainActivity) {
            Metrics.event("call_deeplink_promo_key", value, "", "offer");
            MainActivity mainActivity = (MainActivity) eventsActivity;
            mainActivity.startMain();
            String promo_key = "PUBW7B3A_" + value;
            Runnable runOk = () -> {
                Metrics.event("deeplink_promo_key_ok", value, "", "offer");
            };
            PromoKeys.active(promo_key, new PromoKeys.PromoKeysResult.Result() {
                @Override
                public void onLoad(PromoKeys.PromoKeysResult result) {
                    String description = result.description;
                    // On success, the server's description is shown. Both the accept and the
                    // cancel button send the same success metric.
                    BaseDialog.alertOk(eventsActivity.getString(R.string.ok_promo_code), description, eventsActivity.getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            runOk.run();
                        }
                        @Override
                        public void onCancel() {
                            runOk.run();
                        }
                    }).show();
                }

                @Override
                public void onError(int error_code, Message error) {
                    Metrics.event("deeplink_promo_key_failed", value);
                    // The error text comes from the nested error message and is an empty string
                    // when any level is missing.
                    String description;
                    if (error != null && error.error != null && error.error.message != null)
                        description = error.error.message;
                    else
                        description = "";

                    if(error != null && error.error_code != null) {
                        // A guest user refused with this error code is offered login instead of an
                        // error dialog.
                        if (error.error_code.equals("Promo_key_for_guest_not_allowed") && Users.user != null && Users.user.is_guest) {
                            AuthDialog authDialog = AuthDialog.getAuthDialog(WinTools.getActivity());
                            authDialog.setOnDismissListener((dialogInterface) -> {
                                Log.i(TAG, "isCancel: " + authDialog.isCancel());
                                if (!authDialog.isCancel()) {
                                    // On a non-cancelled dismiss, a newly created account retries
                                    // the activation with the same value. An existing login
                                    // reloads the user, clears the current profile and opens the
                                    // profile activity, finishing this one.
                                    if (authDialog.isNew()) {
                                        startPromoKey(eventsActivity, value);
                                    } else {
                                        GlobalVar.GlobalVars().action("show_main_loader", 0L);
                                        Users.self(new Users.UserLoad() {
                                            @Override
                                            public void onError(int error_code, Message error) {
                                                GlobalVar.GlobalVars().error(error, 2L);
                                                GlobalVar.GlobalVars().action("hide_main_loader", 0L);
                                            }

                                            @Override
                                            public void onLoad(Users users) {
                                                Profiles.current = null;
                                                Intent intent = new Intent(eventsActivity, ActivityManager.profileActivity);
                                                eventsActivity.startActivity(intent);
                                                eventsActivity.finish();
                                                GlobalVar.GlobalVars().action("hide_main_loader", 0L);
                                            }
                                        });
                                    }
                                }
                            });
                            authDialog.show();
                            return;
                        }
                    }
                    // The page open before the error is remembered; pressing OK navigates metrics
                    // back to it only if the current page changed in the meantime.
                    String page = Metrics.getCurrentPage();
                    Metrics.page("promo_key_error", value);
                    if (WinTools.getActivity() != null) {
                        BaseDialog.alertError(eventsActivity.getString(R.string.error_promo_code), description, eventsActivity.getString(R.string.dialog_ok), BaseDialog.ConfirmOkAction(()->{
                            if(!Metrics.getCurrentPage().equals(page)) {
                                Metrics.back(page);
                            }
                        })).show();
                    }
                }
            });
        }else{
            // Non-main activities forward the link with a `run_deeplink_promo_key` metric carrying
            // 0, not the key value.
            Intent intent = new Intent(eventsActivity, ActivityManager.getMainActivity());
            Uri data = eventsActivity.getIntent().getData();
            intent.setAction(eventsActivity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_promo_key", 0, "", "offer");
            startWithLoad(eventsActivity, intent);
        }
    }

    /**
     * Switches to the profile whose type equals the link value. It creates one when none exists;
     * `deep_start_profile` is fired in both cases.
     */
    protected void startProfile(Activity eventsActivity, long value) {
        Profiles profile = Profiles.getProfileType(value);
        GlobalVar.GlobalVars().action("deep_start_profile", value);
       if(profile == null){
           Log.i(TAG, "startProfile - create");
            Profiles.create(value, new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles item) {
                profile(eventsActivity, item);
            }
            @Override
            public void onError(int error_code, Message error) {
                GlobalVar.GlobalVars().error(error, 4L);
                // If creation fails, the main activity is started after 100 ms and this activity
                // finishes 100 ms after that.
                new Handler().postDelayed(()->{
                    eventsActivity.startActivityForResult(new Intent(eventsActivity, ActivityManager.getMainActivity()), 0);
                    new Handler().postDelayed(eventsActivity::finish, 100);
                }, 100);
            }
        });
        }else {
            profile(eventsActivity, profile);
        }
    }
    /**
     * Applies a profile and reloads the app's data for it. Row sets are cleared first, so no
     * cached rows from the previous profile remain.
     */
    void profile(final Activity eventsActivity, final Profiles profile) {
        RowSets.clear();
        profile.setProfile(new Profiles.LoadProfile() {
            @Override
            public void onError(int error_code, Message error) {
                // Failure to apply the profile retries the whole method after 10 * 60 * 1000 =
                // 600000 ms, which is ten minutes.
                new Handler().postDelayed(()->profile(eventsActivity, profile), 10*60*1000);
            }

            @Override
            public void onLoad(Profiles item) {
                Profiles.current = item;
                // After the profile is set, the global data reload decides the next screen. A
                // reload error retries the whole switch after 30 seconds.
                GlobalDataLoader.getInstance().start(DataLoader.TaskType.none, new DataLoader.Loader() {
                    @Override
                    public void onLoad() {
                        Log.i(TAG, "restart Application");
                        if (eventsActivity instanceof MainActivity) {
                            // the running main screen (single task) stays: its rows load for the profile
                            ((MainActivity) eventsActivity).call("reload_data", 0, null);
                            return;
                        }
                        // Outside `MainActivity`, the main activity is started and this one
                        // finishes 100 ms later.
                        Intent intent = new Intent(eventsActivity, ActivityManager.getMainActivity());
                        eventsActivity.startActivityForResult(intent, 0);
                        new Handler().postDelayed(eventsActivity::finish, 100);
                    }

                    @Override
                    public void onInfo(String message) {
                        GlobalVar.GlobalVars().info(new Message(new Message.Error(message)), 4L);
                    }

                    @Override
                    public void onError(int error_code, Message error) {
                        GlobalVar.GlobalVars().error(error, 2L);
                        new Handler().postDelayed(()->profile(eventsActivity, profile), 30000);
                    }
                });
            }
        });
    }

    /**
     * Same steps as `startCommon`, with the metric value set to the current profile channel's id,
     * or 0 without one. The main screen is then opened on its search section.
     */
    protected void startSearch(Activity activity) {
        if(activity.getClass() == ActivityManager.getMainActivity()) {
            ChannelList channel = Profiles.getChannel();
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0L );
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_search", channel != null ? channel.id : 0, "", "offer");
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.startMain("search", true);
            }
        }else{
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_search", 0, "", "offer");
            startWithLoad(activity, intent);
        }
    }

    /**
     * Inside the main activity, controls are shown for the profile's channel, if there is one, and
     * the main programme guide is shown with argument 2; both fire 200 ms later.
     */
    protected void startLive(Activity activity) {
        if(activity.getClass() == ActivityManager.getMainActivity()) {
            ChannelList channel = Profiles.getChannel();
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0L );
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_live", 0, "", "offer");
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            if( channel != null)
                new Handler().postDelayed(()-> GlobalVar.GlobalVars().action("show_controls", channel.getId(), channel), 200);
            new Handler().postDelayed(()-> GlobalVar.GlobalVars().action("show_epg_main", 2L), 200);
        }else{
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_live", 0, "", "offer");
            startWithLoad(activity, intent);
        }
    }
    /**
     * Opens the programme guide at the category given by the link value, after 200 ms.
     */
    protected void startCategory(Activity activity, long value) {
        if(activity.getClass() == ActivityManager.getMainActivity()) {
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0L );
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_category", value, "", "offer");
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            new Handler().postDelayed(()-> GlobalVar.GlobalVars().action("show_epg_category", value), 200);
        }else{
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_category", value, "", "offer");
            startWithLoad(activity, intent);
        }
    }

    protected void startEPG(Activity activity) {
        if(activity.getClass() == ActivityManager.getMainActivity()) {
            // Live playback and full screen are turned on before the guide is shown. The current
            // channel is cleared again inside the delayed step, just before `show_epg_main` with
            // 0.
            ChannelList.setCurrent(Profiles.getChannel());
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0L );
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_epg", 0, "", "offer");
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            ChannelList.playbackLive = true;
            ScreenState.setFullScreen(true);
            new Handler().postDelayed(()-> {
                ChannelList.setCurrent(null);
                GlobalVar.GlobalVars().action("show_epg_main", 0L);
            }, 200);
        }else{
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_epg", 0, "", "offer");
            startWithLoad(activity, intent);
        }
    }
    public static boolean isUse(){
        Log.i(TAG, "isUse: " + isUse);
        return isUse;
    }
    public static void setIsUse(boolean value){
        Log.i(TAG, " set isUse: " + value);
        isUse = value;
    }

    protected void startSystemChannel(Activity activity, long value, List<String> params) {
        // Handles links from system TV channel entries using the `display_number` and
        // `display_name` query parameters, plus an optional URI fragment.
        int channelNumber = getNumber("display_number");
        String channelName = getString("display_name");
        // -1 means the number was not an integer, so its text is reused as the channel name and
        // number matching is skipped.
        if (channelNumber == -1) {
            channelName= getString("display_number");
            channelNumber = 0;
        }
        boolean isOk = false;
        Log.i(TAG, "display_name: " + channelName);
        Log.i(TAG, "display_number: " + channelNumber);
        // A channel number is matched exactly against each channel's `num`, and the first hit
        // starts it.
        if(channelNumber != 0) {
            for (ChannelList channel : ChannelList.getAllChannelList()) {
                if (channelNumber == channel.num) {
                    startChannel(activity, "channel", channel.id, params);
                    isOk = true;
                    break;
                }
            }
        }
        // Name matching runs only if the number did not match. Both sides are compared in lower
        // case, and a channel matches when its name contains the requested text.
        if(!isOk && channelName != null && !channelName.isEmpty()) {
            channelName = channelName.toLowerCase();
            long channelId = 0;
            int len = 10000;
            ChannelList[] channels = ChannelList.getAllChannelList();
            String name = channelName;
            // Two specific display names are replaced by other search strings before matching.
            if (name.equals("2\u04452")){
                name = "2x2";
            }
            if (name.equals("bridge tv")){
                name = "bridge";
            }

            // the shortest matching channel name wins
            for (ChannelList channel : channels) {
                String tvName = channel.name;
                // One channel name containing a longer phrase is shortened before comparison, so
                // its short name can match.
                if (tvName.contains("Телекомпания НТВ")){
                    tvName = "НТВ";
                }
                Log.i(TAG, "display_name: " + name + " =>" + channel.name.toLowerCase());
                if (tvName.toLowerCase().contains(name)) {
                    isOk = true;
                    // The first match is always taken, then replaced only by a shorter name. For
                    // example, "sport" matching "Sport HD" (8) and "Sport" (5) picks "Sport".
                    if (channelId == 0 || len > tvName.length()) {
                        len = tvName.length();
                        channelId = channel.id;
                    }
                }
            }
            if (isOk) {
                startChannel(activity, "channel", channelId, params);
            }
        }

        // "#previous" / "#next" switch relative to the current channel, wrapping around the list
        String fragment = intentData.getEncodedFragment();
        if (fragment != null && !fragment.isEmpty()) {
            if(activity.getClass() ==  ActivityManager.getMainActivity()) {
                Log.i(TAG, "fragment: " + fragment);
                ChannelList current = Profiles.getChannel();
                boolean find = false;
                // Without a current channel, the list is empty and no relative switch happens.
                ChannelList[] channels = current != null ? CategoryList.getCurrentChannelList(current) : new ChannelList[0];
                // `prev` starts at the last channel, which makes the list wrap. For [A, B, C] with
                // "previous" and current A, the first step sees A and starts C. With "next" and
                // current C, the first step sees `prev` C and starts A.
                ChannelList prev = channels.length > 0 ? channels[channels.length - 1] : null;
                for (ChannelList channel : channels) {
                    if("previous".equals(fragment) && channel.getId() == current.getId() && prev != null){
                        startChannel(activity, "channel", prev.id, params, () ->{});
                        find = true;
                        break;
                    } else {
                        if ("next".equals(fragment) && prev != null && prev.getId() == current.getId()){
                            startChannel(activity, "channel", channel.id, params, () ->{});
                            find = true;
                            break;
                        }
                    }
                    // Moving `prev` forward keeps it one step behind `channel`. With current B,
                    // "next" matches on the third step and starts C.
                    prev = channel;
                }
                // If the current channel is not in the list, or the fragment is neither "previous"
                // nor "next", the current channel is restarted.
                if(null != current && !find){
                    startChannel(activity, "channel", current.id, params, () ->{} );
                }
            }else{
                // Outside the main activity, the link, fragment included, is forwarded. Marking it
                // handled prevents the home fallback below.
                Intent intent = new Intent(activity, ActivityManager.getMainActivity());
                Uri data = activity.getIntent().getData();
                intent.setAction(activity.getIntent().getAction());
                intent.setData(data);
                startWithLoad(activity, intent);
                isOk = true;
            }
            Log.i(TAG, "getEncodedFragment: " + intentData.getEncodedFragment());


        }
        // With no number match, no name match and no forwarding, the home screen is opened.
        if(!isOk){
            startHome(activity, 0 );
        }
    }

    protected void startChannel(Activity activity, String key, long value, List<String> params) {
        startChannel(activity, key, value, params, null);
    }
    /**
     * Starts a channel by id on the main activity, or forwards the link there. The optional
     * runnable runs 300 ms after the start request; the fragment handling passes an empty one.
     */
    protected void startChannel(Activity activity, String key, long value, List<String> params, Runnable runnable) {
        if (activity.getClass() == ActivityManager.getMainActivity()) {
            Log.i(TAG, "startChannel: " + value);
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0L );
            ChannelList channel = ChannelList.get(value);
            // For `MainActivity`, an unknown id only sends the `_not_found` metric and returns to
            // the main screen. Other main-class activities drop the resume position and fall back
            // to the profile's channel.
            if(channel == null){
                Metrics.event("call_deeplink_" + key +  "_not_found", value, "", "offer");
                Log.i(TAG, "channelNotFound");
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.startMain();
                    return;
                }else{
                    if(params.size() > 2){
                        params.set(2,"0");
                    }
                    channel = Profiles.getChannel();
                }
            }
            ChannelList.setCurrent( null);
            if (channel != null) {
                Metrics.event("call_deeplink_" + key, value, "", "offer");
                // The third segment is the resume position in milliseconds, stored in seconds. For
                // example /channel/12/60000 gives 60, and no third segment gives 0.
                channel.resume = (params.size() > 2 ?  Long.parseLong(params.get(2)) : 0) / 1000;
                Log.i(TAG, ">resume: " + channel.resume);
                // The schedule entry at the resume point is loaded and stored as current. A
                // failure stores null so no stale entry remains.
                channel.currentSchedule(channel.resume, new ScheduleContent.LoaderOne() {
                    @Override
                    public void onLoad(ScheduleContent result) {
                        if(result != null && result.content != null) {
                            Log.i(TAG, "current:" + result.content.name);
                        }else{
                            Log.e(TAG, "current: not found");
                        }
                        ScheduleContent.setScheduleContentCurrent(result);
                    }
                    @Override
                    public void onError(int error_code, Message error) {
                        ScheduleContent.setScheduleContentCurrent(null);
                        Log.e(TAG, "current: error");
                    }
                });
                isUse = true;
                ChannelList target = channel;
                // `start_object` is posted 100 ms later with the final channel, which is the
                // profile channel when the fallback was used.
                new Handler().postDelayed(()-> GlobalVar.GlobalVars().action("start_object", target.getId(), target), 100);
                if (runnable != null)
                    new Handler().postDelayed(runnable, 300);

            }
        }else{
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_" + key, value, "", "offer");
            startWithLoad(activity, intent);
        }
    }

    /**
     * Shows the splash, loads the global data, then starts `intent` and finishes this activity. On
     * error the problem is reported and the activity stays open.
     */
    protected void startWithLoad(Activity eventsActivity, Intent intent) {
        GlobalVar.GlobalVars().action("show_splash", 0L);
        GlobalDataLoader.getInstance().start(new DataLoader.Loader() {
            @Override
            public void onLoad() {
                eventsActivity.startActivity(intent);
                eventsActivity.finish();
            }

            @Override
            public void onInfo(String message) {
                // Progress text is shown only when this is the init activity and its info label
                // exists.
                if(eventsActivity instanceof InitAppActivity && ((InitAppActivity) eventsActivity).getLoadInfo() != null) {
                    ((InitAppActivity) eventsActivity).getLoadInfo().setVisibility(View.VISIBLE);
                    ((InitAppActivity) eventsActivity).getLoadInfo().setText(message);
                }
            }

            @Override
            public void onError(int error_code, Message error) {
                GlobalVar.GlobalVars().error(error, 2L);
            }
        });
    }

    /**
     * Handles intents identified by action names rather than paths. It returns true when it took
     * over the launch and false when the caller should continue, for example when the user is not
     * authorised or the action is unknown.
     */
    public static boolean handleIntentResOlds(Intent intent, InitAppActivity initAppActivity) {

        final Uri data = intent.getData();
        Log.i(TAG, "getAction:" + intent.getAction());
        Log.i(TAG, "getData:" + intent.getData());
        long id = 0 ;

        if (data != null && data.getLastPathSegment() != null) {
            Log.i(TAG, "data:" + data);
            String lastPathSegment = data.getLastPathSegment();
            if (lastPathSegment != null) {
                // The last path segment becomes the id for metrics and profile lookup; a
                // non-numeric segment gives 0.
                try {
                    id = Long.parseLong(lastPathSegment);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    id = 0;
                }
            }

        }
        if ("UPDATE".equals(intent.getAction())) {
            initAppActivity.checkUpdate(1);
            return true;

        }
        // A notification's JSON is stored, but there is no return here, so checking continues
        // through the later actions and usually ends in false.
        if ("NOTIFICATION".equals(intent.getAction())) {
            Metrics.event("deeplink_notification", id);
            String secret = intent.getStringExtra("notification");
            if (secret != null && !secret.isEmpty()) {
                PushNotification push = new Gson().fromJson(secret, PushNotification.class);
                NotificationWrapper.setPushNotification(push);
            }
        }
        // CATALOG, SEARCH, PACKET, SETTINGS, SCHEDULE, CONTENT, the global-search action,
        // VIDEOPLAY, VIDEO and CHANNEL all share one path: metric, auth check, then `startIntent`.
        // CONTENT and global search reuse the `deeplink_schedule` metric name.
        if ("CATALOG".equals(intent.getAction())) {
            Metrics.event("deeplink_catalog", 0);
            if(!Auth.isAuth())
                return false;
            startIntent(initAppActivity);
            return true;
        }

        if ("SEARCH".equals(intent.getAction())) {
            Metrics.event("deeplink_catalog", 0);
            if(!Auth.isAuth())
                return false;
            startIntent(initAppActivity);
            return true;
        }

        if ("PACKET".equals(intent.getAction())) {
            if(!Auth.isAuth())
                return false;
            startIntent(initAppActivity);
            return true;
        }
        if ("SETTINGS".equals(intent.getAction())) {
            Metrics.event("deeplink_settings", 0);
            if(!Auth.isAuth())
                return false;
            startIntent(initAppActivity);
            return true;
        }

        if ("SCHEDULE".equals(intent.getAction())) {
            Metrics.event("deeplink_schedule", 0);
            if(!Auth.isAuth())
                return false;
            startIntent(initAppActivity);
            return true;
        }
        if ("CONTENT".equals(intent.getAction())) {
            Metrics.event("deeplink_schedule", 0);
            if(!Auth.isAuth())
                return false;
            startIntent(initAppActivity);
            return true;
        }
        if (WinTools.getString( R.string.global_search).equals(intent.getAction())) {
            Metrics.event("deeplink_schedule", 0);
            if(!Auth.isAuth())
                return false;
            startIntent(initAppActivity);
            return true;
        }

        if ("VIDEOPLAY".equals(intent.getAction())) {
            Metrics.event("deeplink_videoplay", 0);
            if(!Auth.isAuth())
                return false;
            startIntent(initAppActivity);
            return true;
        }
        if ("VIDEO".equals(intent.getAction())) {
            Metrics.event("deeplink_video", id);
            if(!Auth.isAuth())
                return false;
            startIntent(initAppActivity);
            return true;
        }
        if ("CHANNEL".equals(intent.getAction())) {
            Metrics.event("deeplink_channel", id);
            if(!Auth.isAuth())
                return false;
            startIntent(initAppActivity);
            return true;
        }
        if ("HOME".equals(intent.getAction())) {
            Metrics.event("deeplink_channel", id);
            if(!Auth.isAuth())
                return false;
            // HOME needs a saved last profile id. With none stored it returns false.
            String profile_id = GlobalVar.GlobalVars().getPrefStr("last_profile", "");
            if(profile_id.isEmpty())
                return false;
            // The saved profile is made current and the app starts. If no profile has that id, the
            // action is cleared and `startWithProfile` is called after 10 ms.
            Profiles.list(new Profiles.LoadProfiles() {
                @Override
                public void onLoad(Profiles[] result) {
                    for (Profiles profiles: result) {
                        if (profiles.id.equals(profile_id)) {
                            Profiles.current = profiles;
                            startIntent(initAppActivity);
                            return;
                        }
                    }
                    new Handler().postDelayed(()->{
                        intent.setAction("");
                        initAppActivity.startWithProfile();
                    }, 10);

                }

                @Override
                public void onError(int error_code, Message error) {
                    // A failed profile list request retries the whole handler after one second.
                    new Handler().postDelayed(()-> handleIntentResOlds(intent, initAppActivity), 1000);
                }
            });
            // True is returned before the profile list arrives; the outcome is handled in the
            // callbacks.
            return true;
        }
        // PREVIEW is the only action that skips the auth check. It hands the action and URI to
        // `PreviewActivity` and finishes the init activity.
        if ("PREVIEW".equals(intent.getAction())) {
            Metrics.event("deeplink_preview", id);
            Log.i(TAG, "previewStart");
            Intent intentPreview = new Intent(initAppActivity, PreviewActivity.class);
            intentPreview.setAction(intent.getAction());
            intentPreview.setData(intent.getData());
            initAppActivity.startActivityForResult(intentPreview, 1);
            initAppActivity.finish();
            return true;
        }
        // The system search action only logs its query and sends a metric. It then falls through,
        // usually ending in false.
        if ("android.intent.action.SEARCH".equals(intent.getAction())) {
            Metrics.event("deeplink_search", 0);
            String query = intent.getStringExtra("query");
            Log.i(TAG, "search:" + query);
        }
        if ("PROFILE_TYPE".equals(intent.getAction())) {
            if(!Auth.isAuth())
                return false;
            Metrics.event("deeplink_profile_type", id);
            // The id is treated as a profile type. A missing profile is created first, and a
            // creation failure only reports the error.
            Profiles profile = Profiles.getProfileType(id);

            if(profile == null){
                Profiles.create(id, new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles item) {
                        initAppActivity.profile(item);
                    }
                    @Override
                    public void onError(int error_code, Message error) {
                        GlobalVar.GlobalVars().error(error, 4L);
                    }
                });
            }else {
                initAppActivity.profile(profile);
            }
            return true;
        }
        return false;
    }

    /**
     * Fades the splash to full opacity over 500 ms and shows the load label. It then loads the
     * main data and calls `start` on the init activity once loading finishes.
     */
    private static void startIntent(InitAppActivity initAppActivity) {
        if (initAppActivity.getSplash() != null) {
            initAppActivity.getSplash().animate().alpha(1).setDuration(500).start();
        }
        if (initAppActivity.getLoadInfo() != null) {
            initAppActivity.getLoadInfo().setVisibility(View.VISIBLE);
            initAppActivity.getLoadInfo().bringToFront();
        }
        DataMain.instance().load(new DataMain.Loader() {
            @Override
            public void onError(int error_code, Message error) {
                GlobalVar.GlobalVars().error(error, 4L);
            }

            @Override
            public void onInfo(String message ) {
                // Progress text is wrapped in a `Message.Error` and its message is shown on the
                // load label.
                Message error = new Message();
                error.error = new Message.Error(message);
                if (initAppActivity.getLoadInfo() != null) {
                    initAppActivity.getLoadInfo().setText(error.error.message);
                }
            }
            @Override
            public void onLoad() {
                initAppActivity.start();
            }
        });
    }


}
