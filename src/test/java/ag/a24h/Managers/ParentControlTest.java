/*
 * Drives the parental-code dialog against the signed-in session that ApiSession prepares. A wrong
 * code leaves the dialog showing with no callback, and the right code reports success. Once the
 * access time is recorded, a time-checked call succeeds at once. Callback outcomes pile up in
 * results, so each assertion checks the whole sequence so far.
 */
package ag.a24h.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.ApiSession;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.widgets.KeyboardFragment;
import ag.common.tools.GlobalVar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The parental code (the user's parental_code, 1234 for the demo user) guarding age-limited content. */
public class ParentControlTest extends ApiSession {
    /**
     * Outcomes in the order the callbacks fired, so a second success shows as a second entry.
     */
    private final List<String> results = new ArrayList<>();

    private void check(boolean checkTime) {
        ParentControl.parentControlCheck(checkTime, "test", "", new ParentControlCallback() {
            public void success() { results.add("success"); }
            public void cancel() { results.add("cancel"); }
        });
    }

    private void enter(Dialog dialog, String code) throws Exception {
        for (char c : code.toCharArray()) {
            // Each digit goes through the global action bus as an inputKey event; its key code is
            // KEYCODE_0 plus the digit, e.g. '3' gives KEYCODE_0 + 3, so code must hold digits
            // only.
            GlobalVar.GlobalVars().action("inputKey", 0, new KeyboardFragment.KeyView(String.valueOf(c), KeyEvent.KEYCODE_0 + c - '0', KeyboardFragment.KeyType.CHAR));
        }
        // The main looper runs before the click so the dialog has taken in every key first.
        idle();
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void codeOpensTheAgeWindow() throws Exception {
        GlobalVar.GlobalVars().setPrefBoolean("ageAccess", true);
        check(false);
        // The dialog opens asynchronously, so the test waits until DialogTools reports a
        // NumbersDialog.
        await(() -> DialogTools.getAlertDialog() instanceof NumbersDialog);
        Dialog dialog = DialogTools.getAlertDialog();
        enter(dialog, "0000");
        assertTrue(dialog.isShowing());
        assertTrue(results.isEmpty());
        enter(dialog, "1234");
        assertEquals(List.of("success"), results);
        AgeTime.setAccessTime(); // as PlayerSelector does on success
        assertTrue(AgeTime.access());
        check(true);
        assertEquals(List.of("success", "success"), results);
    }
}
