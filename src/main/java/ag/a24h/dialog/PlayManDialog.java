/*
 * Full-size overlay dialog that closes on DPAD_UP and then asks for the EPG. On a DPAD_UP press it
 * stores the "save_show_epg" preference, dismisses, and posts "showEPG_UP"; every other key gets
 * normal dialog handling. The constructor sets "useNum" to 1 on the activity intent when an
 * activity is given.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

public class PlayManDialog extends EventDialog {

    private static final String TAG = PlayManDialog.class.getSimpleName();

    public PlayManDialog(EventsActivity activity) {
        super(activity);
        if(activity != null) {
            activity.getIntent().putExtra("useNum", 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_play_man_dialog);
        init();

        if(getWindow() != null) {
            getWindow().setLayout(GlobalVar.scaleVal(1280),
                    GlobalVar.scaleVal(720));
            getWindow().setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Logs on every key event, not only on the one that closes the dialog.
        Log.i(TAG, "hide");
        if(event.getAction()== KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            GlobalVar.GlobalVars().setPrefBoolean("save_show_epg", true);
            // The action runs 100 ms later, so it is sent after the dismiss below.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    action("showEPG_UP", 0);
                }
            }, 100);
            dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
