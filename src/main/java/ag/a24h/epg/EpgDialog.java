/*
 * Hosts the full-screen programme guide as a dialog whose child views react to broadcast events
 * and key presses. show sizes the window, swaps in the guide's window animation and broadcasts
 * "show_epg". dismiss puts the saved animation back and broadcasts "hide_epg", so the two run as a
 * pair to keep the window's own animation intact. onEvent switches the header between the schedule
 * and channel captions and refreshes the clock on "progress" events, at most once a minute. Keys
 * go first to the base dialog and then to the channel-number view, and Back closes the dialog.
 */
package ag.a24h.epg;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class EpgDialog extends EventDialog {
    /**
     * Time in ms of the last clock refresh; starting at 0 makes the first "progress" event always
     * update the clock.
     */
    private long lastTime =0;
    private TextView titleChannel;
    private View channelNumber;
    /**
     * Window animation style in place before show, restored by dismiss.
     */
    private int storeAnimation = 0;

    public EpgDialog(EventsActivity activity) {
        super(activity, R.style.MenuDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Metrics.page("play_epg", 0);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_epg);
        titleChannel = findViewById(R.id.titleChannel);
        channelNumber = findViewById(R.id.Epg_Number_fragment);
    }

    private void showDate() {
        // Throttles the clock to one update per 60 000 ms: with lastTime at 10 000, a call at 40
        // 000 does nothing and a call at 71 000 rewrites the text.
        if(System.currentTimeMillis() - lastTime > 60000) {
            lastTime = System.currentTimeMillis();
            String msg = TimeFunc.dataShort().format(System.currentTimeMillis());

            if (findViewById(R.id.timerChannel) != null)
                ((TextView) findViewById(R.id.timerChannel)).setText(msg);
        }
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);

        switch (event) {
            case "epg_select_channel":
                findViewById(R.id.titleChannel).setVisibility(View.VISIBLE);
                titleChannel.setText(R.string.schedule_edit);
                break;
            case "categorie_focus":
            case "show_category":
                titleChannel.setVisibility(View.GONE);
                break;
            case "show_channels_focus":
            case "return_channel":
            case "hide_category":
                titleChannel.setVisibility(View.VISIBLE);
                titleChannel.setText(R.string.channel_edit);
                break;
            case "progress":
                showDate();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = super.dispatchKeyEvent(event);

        // When the channel-number view consumes a key, it is raised above the other views and the
        // key stops here, so a consumed Back does not close the dialog.
        if(channelNumber.dispatchKeyEvent(event)) {
            channelNumber.bringToFront();
            return true;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event)) {
                dismiss();
            }
        }
        return ret;
    }

    @Override
    public void show() {
        // Does nothing while the owning activity is finishing, so no window is shown over a
        // closing activity.
        if(activity.isFinishing())
            return;
        Window window = getWindow();

        if (window != null) {
            window.setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            storeAnimation =window.getAttributes().windowAnimations;
            window.getAttributes().windowAnimations = R.style.EpgDialogTheme;
        }
        super.show();
        DialogTools.setAlertDialog(this);

        action("show_epg", 0, null);
    }


    @Override
    public void dismiss() {
        Window window = getWindow();
        if (window != null) {
            window.setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            window.getAttributes().windowAnimations = storeAnimation;
        }

        // "hide_epg" is broadcast only after the window has been dismissed.
        super.dismiss();
        action("hide_epg", 0, null);
    }
}
