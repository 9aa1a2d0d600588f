package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

/**
 * The hints over the player for the remote's keys, shown once, the first time a playback starts
 * in full screen. Any key closes it.
 */
public class LearningScreenDialog extends EventDialog {
    private static final String TAG = "LearningScreenDialog";
    private static final String PREF_SHOWN = "learning_screen_shown";

    private static boolean isShow = false;

    /**
     * Shows the hints unless they were shown before, one is open already, the player is not full
     * screen or there is no activity.
     */
    public static void start() {
        if (isShow || !ScreenState.isFullScreen())
            return;
        if (GlobalVar.GlobalVars().getPrefBoolean(PREF_SHOWN, false))
            return;
        EventsActivity activity = ag.common.tools.WinTools.getActivity();
        if (activity == null || activity.isFinishing())
            return;
        Log.i(TAG, "start");
        new LearningScreenDialog(activity).show();
    }

    public LearningScreenDialog(EventsHandler eventsHandler) {
        super(eventsHandler, R.style.MenuDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_learning_screen);
        init();
        initWindow();
    }

    @Override
    public void show() {
        isShow = true;
        Metrics.pageIndex("learning_screen");
        super.show();
        GlobalVar.GlobalVars().setPrefBoolean(PREF_SHOWN, true);
    }

    @Override
    public void dismiss() {
        isShow = false;
        super.dismiss();
        Metrics.back("play");
        action("focus_playback", 0L);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            dismiss();
        }
        return true;
    }
}
