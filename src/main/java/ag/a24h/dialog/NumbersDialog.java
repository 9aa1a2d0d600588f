/*
 * Collects a code of up to four characters from an on-screen keyboard and passes it to a caller's
 * Result. Callers go through run, which does nothing when a NumbersDialog is already showing,
 * closes any other registered dialog except an EpgDialog, and registers the new one with
 * DialogTools. Keys arrive as "inputKey" events in onEvent, which edits value and redraws the four
 * masked fields, and the OK button hands value to Result.onSubmit. The activity intent's "useNum"
 * extra is set to 1 when the dialog is built and back to 0 in dismiss.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.common.EventsActivity;
import ag.a24h.epg.EpgDialog;
import ag.a24h.widgets.KeyboardFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class NumbersDialog extends EventDialog {
    /**
     * Static, so it counts shows across all instances; each show reports the current count to
     * Metrics and then increments it.
     */
    private static long password_count = 0;
    private String value = "";
    private Result result;
    private TextView t1, t2, t3, t4;
    private String title = "";


    /**
     * Private so that instances come only from run, which sets result and the title before show.
     */
    private NumbersDialog(EventsActivity activity) {
        super(activity);
        activity.getIntent().putExtra("useNum", 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_numbers_dialog);
            init();
            Window window = getWindow();
            if (window != null) {
                window.setLayout(GlobalVar.scaleVal(1280),
                        GlobalVar.scaleVal(720));
                window.setBackgroundDrawableResource(R.color.transparent);
            }

            findViewById(R.id.btnCancel).setOnClickListener((v) -> {
                dismiss();
            });

            t1 = (TextView) findViewById(R.id.t1);
            t2 = (TextView) findViewById(R.id.t2);
            t3 = (TextView) findViewById(R.id.t3);
            t4 = (TextView) findViewById(R.id.t4);
            // Applies the title that run stored, since run calls setTitle before show and so
            // before this layout is set.
            setTitle(title);

            findViewById(R.id.btnOk).setOnClickListener((v) -> {

                // With no callback there is nothing to check, so OK just closes; a rejected code
                // clears value so the user starts again with four empty fields.
                if (result == null) {
                    dismiss();
                } else if (result.onSubmit(value)) {
                    // onHide is called only after dismiss has run, and only for an accepted code.
                    dismiss();
                    result.onHide();
                } else {
                    value = "";
                    showValue();
                }
            });

            // Returns false for every key so the grid still handles it; DPAD_DOWN also moves focus
            // to OK, on both press and release since the action is not checked.
            findViewById(R.id.gridKeyboard).setOnKeyListener((v, k, e) -> {
                if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
                    (findViewById(R.id.btnOk)).requestFocus();
                }
                return false;
            });

        } catch (IllegalArgumentException | OutOfMemoryError e) {
            e.printStackTrace();
            dismiss();
        }
    }

    @Override
    protected void onEvent(String what, long p, Intent intent) {
        super.onEvent(what, p, intent);
        if ("inputKey".equals(what)) {
            KeyboardFragment.KeyView key = (KeyboardFragment.KeyView) intent.getSerializableExtra("obj");
            if (key == null) {
                return;
            }
            if (key.code == KeyEvent.KEYCODE_DEL) {
                // Delete on an empty value leaves it empty.
                if (value.length() > 0) {
                    value = value.substring(0, value.length() - 1);
                }
            } else {
                // The candidate is built first and kept only if it fits in four characters: "123"
                // plus "4" becomes "1234" and moves focus to OK, while a fifth key on "1234" makes
                // five characters and is dropped.
                String k = value + key.showValue();
                if (k.length() <= 4) {
                    value = k;
                    if (value.length() == 4) {
                        (findViewById(R.id.btnOk)).requestFocus();
                    }
                }
            }
            showValue();
        }

    }

    public void dismiss() {
        // Removes the keyboard fragment so it does not stay in the activity's manager after the
        // dialog closes; commitAllowingStateLoss avoids an exception if the activity state is
        // already saved.
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment frg = fm.findFragmentById(R.id.keyboardNumberVal);
        if (frg != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(frg);
            transaction.commitAllowingStateLoss();
        }
        activity.getIntent().putExtra("useNum", 0);
        super.dismiss();
    }

    @Override
    public void show() {
        Metrics.event("password", password_count++);
        super.show();
        // On first show, super.show runs onCreate, which assigns t1 to t4, so showValue after it
        // finds the fields.
        value = "";
        showValue();
        // "useNumEnable" is sent 10 ms later, after the show has been handled.
        new Handler().postDelayed(() -> {
            action("useNumEnable", 1L, null);
        }, 10);

    }

    /**
     * Each field shows an asterisk once value reaches its position; with value "12", t1 and t2
     * show "*" and t3 and t4 are blank.
     */
    private void showValue() {
        t1.setText(value.length() < 1 ? "" : "*");
        t2.setText(value.length() < 2 ? "" : "*");
        t3.setText(value.length() < 3 ? "" : "*");
        t4.setText(value.length() < 4 ? "" : "*");
    }

    private void setTitle(String title) {
        this.title = title;
        if(findViewById(R.id.title) != null) {
            ((TextView) findViewById(R.id.title)).setText(title);
        }
    }

    /**
     * Callbacks for the code entered in the dialog.
     */
    public interface Result {
        /**
         * Called when the entered code is submitted.
         * Returns true if the code is accepted and the dialog should close.
         */
        boolean onSubmit(String pass);

        void onHide();
    }

    /** Shows the dialog unless a code dialog is already open. */
    public static void run(EventsActivity activity, String title, final NumbersDialog.Result result) {

        // An open EpgDialog stays open under the new dialog, while any other open dialog is
        // dismissed.
        if (DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog().isShowing()) {
            if (DialogTools.getAlertDialog() instanceof NumbersDialog) {
                return;
            } else if (!(DialogTools.getAlertDialog() instanceof EpgDialog)) {
                DialogTools.getAlertDialog().dismiss();
            }
        }

        NumbersDialog dialog = new NumbersDialog(activity);
        dialog.result = result;
        dialog.setTitle(title);
        dialog.show();
        DialogTools.setAlertDialog(dialog);
    }
}
