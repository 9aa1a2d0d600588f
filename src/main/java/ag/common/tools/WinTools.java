package ag.common.tools;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.tv.a24h.tools.DataMain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The application context and the current activity, and the plain system dialogs (alerts,
 * confirmations, choices) shown on the current activity. The dialog shown last is kept for
 * getAlertDialog() and hideAlert().
 * <p>
 * In the two-button dialogs the action button is BUTTON_NEGATIVE and the cancel button
 * BUTTON_POSITIVE: callers act on DialogInterface.BUTTON_NEGATIVE.
 */
public class WinTools {
    public static final String TAG = WinTools.class.getSimpleName();

    /**
     * Paints a one-colour icon white, keeping its alpha (an icon on a dark, unfocused item).
     */
    public static final float[] colorMatrix = {
            0, 0, 0, 0, 255,
            0, 0, 0, 0, 255,
            0, 0, 0, 0, 255,
            0, 0, 0, 1, 0
    };

    /**
     * Paints a one-colour icon in the dark text colour #141414, keeping its alpha (an icon on a
     * light, focused item).
     */
    public static final float[] colorMatrixFocus2 = {
            0, 0, 0, 0, 20,
            0, 0, 0, 0, 20,
            0, 0, 0, 0, 20,
            0, 0, 0, 1, 0
    };

    public interface callBack {
        void call();
    }

    private static Context context;
    private static Activity activity;
    private static AlertDialog alertDialog;
    private static boolean blockKeyEvents = false;

    public static void setContext(Context newContext) {
        context = newContext;
    }

    /**
     * The application context once set, otherwise the current activity.
     */
    public static Context getContext() {
        return context != null ? context : activity;
    }

    public static void setActivity(Activity newActivity) {
        activity = newActivity;
    }

    /**
     * The current activity, whatever its type.
     */
    public static Activity CurrentActivity() {
        return activity;
    }

    /**
     * The current activity when it is an EventsActivity, otherwise null.
     */
    public static EventsActivity getActivity() {
        return activity instanceof EventsActivity ? (EventsActivity) activity : null;
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * Key events are swallowed while blocked, for example while a dialog is being replaced by the
     * next one.
     */
    public static void blockKeyEvents(boolean block) {
        Log.i(TAG, "blockKeyEvents:" + block);
        blockKeyEvents = block;
    }

    public static boolean isBlockKeyEvents() {
        return blockKeyEvents;
    }

    public static AlertDialog getAlertDialog() {
        return alertDialog;
    }

    /**
     * Dismisses the last dialog when it is still showing. Returns true when a dialog was closed.
     */
    public static boolean hideAlert() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            return true;
        }
        return false;
    }

    private static AlertDialog show(AlertDialog.Builder builder) {
        alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * A message with one OK button.
     */
    public static void alert(String title, String message, DialogInterface.OnClickListener listener) {
        show(new AlertDialog.Builder(CurrentActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener));
    }

    /**
     * A message that must be answered: one OK button (BUTTON_NEGATIVE) and no cancel by Back.
     */
    public static void alert2(String title, String message, DialogInterface.OnClickListener listener) {
        show(new AlertDialog.Builder(CurrentActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(android.R.string.ok, listener));
    }

    /**
     * The action button with the given text, and a cancel button.
     */
    public static void confirm(String title, String message, String button, DialogInterface.OnClickListener listener) {
        show(new AlertDialog.Builder(CurrentActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(button, listener)
                .setPositiveButton(android.R.string.cancel, listener));
    }

    /**
     * The action button (BUTTON_NEGATIVE) and the second button (BUTTON_POSITIVE) with the given
     * texts, on the current activity.
     */
    public static void confirm2(String title, String message, String button, String cancel, DialogInterface.OnClickListener listener) {
        confirm3(CurrentActivity(), title, message, button, cancel, listener);
    }

    /**
     * As confirm2, on the given activity.
     */
    public static void confirm3(Activity owner, String title, String message, String button, String cancel, DialogInterface.OnClickListener listener) {
        show(new AlertDialog.Builder(owner)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(button, listener)
                .setPositiveButton(cancel, listener));
    }

    /**
     * A list of items; the listener gets the chosen item's index.
     */
    public static void select(String title, Name[] items, DialogInterface.OnClickListener listener) {
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++)
            names[i] = items[i].toString();
        show(new AlertDialog.Builder(CurrentActivity())
                .setTitle(title)
                .setItems(names, listener));
    }

    /**
     * A single choice with the item at checked preselected. The listener gets each item click
     * (index 0 or more) and the OK button (BUTTON_POSITIVE); cancel only closes.
     */
    public static void single(String title, String[] items, int checked, DialogInterface.OnClickListener listener) {
        show(new AlertDialog.Builder(CurrentActivity())
                .setTitle(title)
                .setSingleChoiceItems(items, checked, listener)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null));
    }

    /**
     * A multiple choice over checked. Each toggle goes to onChoice; OK goes to onOk, cancel only
     * closes.
     */
    public static void multy(String title, String[] items, boolean[] checked,
                             DialogInterface.OnMultiChoiceClickListener onChoice, DialogInterface.OnClickListener onOk) {
        show(new AlertDialog.Builder(CurrentActivity())
                .setTitle(title)
                .setMultiChoiceItems(items, checked, onChoice)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, null));
    }

    /**
     * Asks whether to leave the application; from names the screen that asks, for the log.
     * Confirming finishes the current activity with exit_app, which every activity below it
     * passes on.
     */
    public static void exitConfirm(final String from) {
        final Activity owner = CurrentActivity();
        if (owner == null)
            return;
        Log.i(TAG, "exitConfirm:" + from);
        confirm3(owner, owner.getString(R.string.exit_title), owner.getString(R.string.exit_message),
                owner.getString(R.string.dialog_ok), owner.getString(R.string.dialog_no),
                (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        Log.i(TAG, "exit from:" + from);
                        owner.setResult(ActivityResult.exit_app.index());
                        owner.finish();
                    }
                });
    }

    /**
     * Asks for the parental password (the "agePassword" setting). The right password opens age
     * restricted content for the "ageTime" period and then runs onAccess; a wrong one shows an
     * error and nothing runs.
     */
    public static void ageProcess(final callBack onAccess) {
        final Activity owner = CurrentActivity();
        if (owner == null)
            return;
        final EditText input = new EditText(owner);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        show(new AlertDialog.Builder(owner)
                .setTitle(owner.getString(R.string.parent_control))
                .setView(input)
                .setNegativeButton(android.R.string.ok, (dialog, which) -> {
                    String password = GlobalVar.GlobalVars().getPrefStr("agePassword");
                    if (input.getText().toString().equals(password)) {
                        DataMain.instanse().ageAddAccess();
                        if (onAccess != null)
                            onAccess.call();
                    } else {
                        Toast.makeText(owner, owner.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                })
                .setPositiveButton(android.R.string.cancel, null));
    }
}
