/*
 * Guards protected actions with the user's parental code. parentControlCheck calls
 * callback.success() straight away when checkTime is set and the access time from AgeTime is still
 * open. Otherwise it shows a NumbersDialog on the current activity and compares the entered code
 * with Users.user.parental_code. It reports success or cancel when the dialog hides, or cancel
 * when it is cancelled, and switches the metrics page to the given page for as long as the dialog
 * is shown. checkState chooses between two runnables by ParentalSettings.payAccess().
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.NumbersDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.util.Log;

/**
 * Parental control: asks for the user's parental code before protected actions (payments,
 * content for grown-ups).
 */
public class ParentControl extends Manager {
    private static final String TAG = ParentControl.class.getSimpleName();

    /**
     * Asks for the parental code. With checkTime, a code entered within the access time chosen in
     * the settings (AgeTime) is still valid, and success runs without asking again.
     */
    public static void parentControlCheck(boolean checkTime, String page, String description, ParentControlCallback callback) {
        parentControlCheck(checkTime, page, WinTools.getString(R.string.password_enter_title_dialog), description, callback);
    }

    public static void parentControlCheck(boolean checkTime, String page, String title, String description, ParentControlCallback callback) {
        Log.i(TAG, "parentControlCheck: " + page);
        if (checkTime && !AgeTime.notAccess()) {
            callback.success();
            return;
        }
        EventsActivity activity = WinTools.getActivity();
        // With no activity to show the dialog on, or no user to hold the code, the check counts as
        // refused.
        if (activity == null || Users.user == null) {
            callback.cancel();
            return;
        }
        // The page shown before the dialog; Metrics.back restores it once the dialog closes.
        final String back = Metrics.getCurrentPage();
        Metrics.pageIndex(page);
        // An array so that the anonymous class and the lambda below can set and read the flag;
        // onHide and the cancel listener use it to choose between success and cancel.
        final boolean[] accepted = {false};
        // Example: title "Enter code" with description "Payment" gives two lines; with no
        // description only the title is shown.
        String text = (description == null || description.isEmpty()) ? title : title + "\n" + description;
        NumbersDialog.run(activity, text, new NumbersDialog.Result() {
            @Override
            public boolean onSubmit(String pass) {
                // An exact string match; a null entry is refused.
                accepted[0] = pass != null && pass.equals(Users.user.parental_code);
                if (!accepted[0])
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(WinTools.getString(R.string.settings_password_error))), 4);
                // The boolean returned here is NumbersDialog's answer for the submitted code.
                return accepted[0];
            }

            @Override
            public void onHide() {
                Metrics.back(back);
                if (accepted[0]) callback.success();
                else callback.cancel();
            }
        });
        // Listens for a cancel of the alert dialog that DialogTools holds; callback.cancel() runs
        // only if the code was not accepted.
        if (ag.a24h.dialog.DialogTools.getAlertDialog() != null)
            ag.a24h.dialog.DialogTools.getAlertDialog().setOnCancelListener(dialog -> {
                if (!accepted[0]) {
                    Metrics.back(back);
                    callback.cancel();
                }
            });
    }

    /**
     * Runs protected when the parental code guards purchases and settings, otherwise open.
     */
    public static void checkState(String prefix, Runnable protectedRun, Runnable open) {
        Log.i(TAG, "checkState: " + prefix);
        // When payAccess() is true the protected runnable runs; either runnable may be null, and
        // then nothing runs for that branch.
        if (ParentalSettings.payAccess()) {
            if (protectedRun != null) protectedRun.run();
        } else if (open != null) open.run();
    }
}
