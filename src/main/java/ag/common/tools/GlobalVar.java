package ag.common.tools;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.common.EventsHandler;
import ag.common.models.JObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Locale;

/**
 * Application-wide state: the application and the current activity, the settings stored in the
 * default shared preferences, and the event bus.
 * <p>
 * Events: action() hands a named event with a code and an optional object to the current
 * activity, which, as an EventsHandler, passes it to every registered frame (EventsActivity.callMain).
 * runAction() with an intent name sends the event as a broadcast of that name ("event",
 * "vodEvent", "archiveEvent"; "mainEvent" goes to the current activity's frames) with the extras "action", "value" (only when not negative) and
 * "obj", for the screens that listen with a BroadcastReceiver. error(), info() and hideError() are
 * the events "showAlertError", "showAlertInfo" and "hideAlertError" that MessageFragment shows.
 */
public class GlobalVar {
    public static final String TAG = GlobalVar.class.getSimpleName();

    /**
     * How the user signs in: with a phone number and an SMS code, or with a login (contract number)
     * and a password.
     */
    public enum AuthType {
        phone,
        login
    }

    /**
     * Size of the screen the layouts' pixel values are designed for: 1280x720.
     */
    private static final float DESIGN_WIDTH = 1280f;

    private static GlobalVar self;

    private a24hApplication app;
    private Activity activity;

    public static GlobalVar GlobalVars() {
        if (self == null)
            self = new GlobalVar();
        return self;
    }

    public void setApp(a24hApplication application) {
        app = application;
    }

    public a24hApplication app() {
        return app;
    }

    public void setActivity(Activity newActivity) {
        activity = newActivity;
    }

    /**
     * The context broadcasts are sent from: the application, or the current activity before the
     * application is set.
     */
    public Context content() {
        return app != null ? app : activity;
    }

    private SharedPreferences prefs() {
        Context context = content();
        if (context == null)
            context = WinTools.getContext();
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // region settings

    public String getPrefStr(String key) {
        return getPrefStr(key, "");
    }

    public String getPrefStr(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void setPrefStr(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public int getPrefInt(String key) {
        return getPrefInt(key, 0);
    }

    public int getPrefInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public void setPrefInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public long getPrefLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public void setPrefLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public boolean getPrefBoolean(String key) {
        return getPrefBoolean(key, false);
    }

    public boolean getPrefBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void setPrefBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * True when the setting has been stored at all, whatever its value.
     */
    public boolean isSetPrefBoolean(String key) {
        return prefs().contains(key);
    }

    // endregion

    /**
     * The sign-in type of this build, from the string resource app_auth_type ("phone" or "login").
     */
    public AuthType getAuthType() {
        return AuthType.valueOf(WinTools.getString(R.string.app_auth_type));
    }

    /**
     * The stream kind chosen in the settings ("stream_type": 1 hls, 2 local_low, 3 local).
     */
    public VideoMods videoMode() {
        return VideoMods.fromStreamType(getPrefInt("stream_type", 1));
    }

    /**
     * The last channel watched, 1 when none has been stored yet.
     */
    public long lastChannel() {
        return getPrefInt("last_channel", 1);
    }

    /**
     * Remembers the channel category playback was started from.
     */
    public void setCategory(long id) {
        setPrefInt("catalog", (int) id);
    }

    // region events

    public void action(String name, long code) {
        action(name, code, null);
    }

    /**
     * Delivers the event to the current activity's frames. Called off the main thread, the
     * delivery is posted to the main thread.
     */
    public void action(final String name, final long code, final JObject obj) {
        Log.i(TAG, "action:" + name + " code:" + code);
        if (!(activity instanceof EventsHandler))
            return;
        final EventsHandler handler = (EventsHandler) activity;
        if (Looper.myLooper() == Looper.getMainLooper())
            handler.callMain(name, code, obj);
        else
            new Handler(Looper.getMainLooper()).post(() -> handler.callMain(name, code, obj));
    }

    /**
     * The same as action(name, code, obj).
     */
    public void runAction(String name, long code, JObject obj) {
        action(name, code, obj);
    }

    public void runAction(String intentName, String action, long value) {
        runAction(intentName, action, value, null);
    }

    /**
     * Sends the event as a broadcast named intentName; "mainEvent", which no receiver listens
     * for, is the current activity's bus (action()).
     */
    public void runAction(String intentName, String action, long value, JObject obj) {
        if ("mainEvent".equals(intentName)) {
            action(action, value, obj);
            return;
        }
        Context context = content();
        if (context == null)
            return;
        Intent intent = new Intent(intentName);
        intent.putExtra("action", action);
        if (value >= 0)
            intent.putExtra("value", value);
        if (obj != null)
            intent.putExtra("obj", obj);
        context.sendBroadcast(intent);
    }

    public void actionMain(String action, long value) {
        runAction("mainEvent", action, value);
    }

    public void actionArchive(String action, long value) {
        runAction("archiveEvent", action, value);
    }

    /**
     * Shows an error banner. code is the error category (Message.errorNetworkSate,
     * errorAPIConnect, errorPlayback, errorInfo); an errorInfo banner hides by itself.
     */
    public void error(Message message, long code) {
        Log.i(TAG, "error:" + code + " " + (message != null && message.error != null ? message.error.message : ""));
        action("showAlertError", code, message);
    }

    /**
     * Shows an information banner that hides by itself.
     */
    public void info(Message message, long code) {
        action("showAlertInfo", code, message);
    }

    /**
     * Hides the error banner of the given category.
     */
    public void hideError(long code) {
        action("hideAlertError", code);
    }

    // endregion

    /**
     * Counts a channel start in the statistics.
     */
    public static void stat(long id, String name) {
        Log.i(TAG, "stat channel:" + id + " name:" + name);
        Metrics.event("channel", id);
    }

    /**
     * Scales a size in pixels of the 1280x720 design to the screen.
     */
    public static int scaleVal(int value) {
        return scaleVal((float) value);
    }

    public static int scaleVal(float value) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(value * metrics.widthPixels / DESIGN_WIDTH);
    }

    public static boolean isBack(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE;
    }

    public static boolean isEnter(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Puts text into a mask where each '0' is a slot for the next character, other mask
     * characters are copied. It stops with the text: mask "+7 (000) 000-00-00" and "90012" give
     * "+7 (900) 12".
     */
    public static String maskedText(String mask, String text) {
        if (text == null)
            text = "";
        StringBuilder out = new StringBuilder();
        int pos = 0;
        for (int i = 0; i < mask.length() && pos < text.length(); i++) {
            char c = mask.charAt(i);
            if (c == '0')
                out.append(text.charAt(pos++));
            else
                out.append(c);
        }
        return out.toString();
    }

    /**
     * Like maskedText, but always the whole mask: slots without text keep their '0', so mask
     * "0000 0000" and "123" give "1230 0000".
     */
    public static String maskedText2(String mask, String text) {
        if (text == null)
            text = "";
        StringBuilder out = new StringBuilder();
        int pos = 0;
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            if (c == '0' && pos < text.length())
                out.append(text.charAt(pos++));
            else
                out.append(c);
        }
        return out.toString();
    }

    /**
     * A name for display: the first letter in capitals, "русский" gives "Русский".
     */
    public static String showValue(String value) {
        if (value == null || value.isEmpty())
            return value;
        return value.substring(0, 1).toUpperCase(Locale.getDefault()) + value.substring(1);
    }

    /**
     * The number with its unit in the Russian plural form: decline(5, "days") gives "5 дней",
     * decline(1, "sec2") gives "1 секунду". Keys: sec, sec2 (accusative), min4 (accusative), hour,
     * days, channel, rub. An unknown key gives the number alone.
     */
    public static String decline(int value, String key) {
        String[] forms;
        switch (key) {
            case "sec":
                forms = new String[]{"секунда", "секунды", "секунд"};
                break;
            case "sec2":
                forms = new String[]{"секунду", "секунды", "секунд"};
                break;
            case "min4":
                forms = new String[]{"минуту", "минуты", "минут"};
                break;
            case "hour":
                forms = new String[]{"час", "часа", "часов"};
                break;
            case "days":
                forms = new String[]{"день", "дня", "дней"};
                break;
            case "channel":
                forms = new String[]{"канал", "канала", "каналов"};
                break;
            case "rub":
                forms = new String[]{"рубль", "рубля", "рублей"};
                break;
            default:
                return String.valueOf(value);
        }
        int n = Math.abs(value) % 100;
        int n1 = n % 10;
        String form;
        if (n > 10 && n < 20)
            form = forms[2];
        else if (n1 == 1)
            form = forms[0];
        else if (n1 >= 2 && n1 <= 4)
            form = forms[1];
        else
            form = forms[2];
        return value + " " + form;
    }
}
