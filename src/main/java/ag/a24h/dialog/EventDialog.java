package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.widget.FrameBaseLayout;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the app's dialogs. While it is showing it is registered as a frame of its activity, so
 * events posted on the app's event bus reach onEvent. action(...) posts events on that bus.
 */
public class EventDialog extends Dialog implements Common {
    private static final String TAG = EventDialog.class.getSimpleName();

    private static int nKey = 0;

    /**
     * The activity the dialog belongs to.
     */
    protected final EventsActivity activity;

    /**
     * Unique per instance, so two dialogs of one class register under different frame names.
     */
    private final String frameName;

    private boolean cancel = false;

    public EventDialog(EventsHandler handler) {
        super((Context) handler);
        activity = (EventsActivity) handler;
        frameName = nextName();
    }

    public EventDialog(EventsHandler handler, int themeResId) {
        super((Context) handler, themeResId);
        activity = (EventsActivity) handler;
        frameName = nextName();
    }

    private String nextName() {
        nKey++;
        return getClass().getSimpleName() + "_" + nKey;
    }

    public EventsActivity getActivity() {
        return activity;
    }

    /**
     * Readies the layout set with setContentView. The dialog takes the keys of its window first
     * (Dialog.dispatchKeyEvent), so the FrameBaseLayout with id main keeps no owner: handing the
     * keys on to this dialog would send them round through the window again without end.
     */
    protected void init() {
        View main = findViewById(R.id.main);
        if (main instanceof FrameBaseLayout)
            ((FrameBaseLayout) main).owner = null;
    }

    /**
     * Makes the window cover the screen with a transparent background and hides the system bars.
     */
    protected void initWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        cancel = false;
        activity.addFrame(frameName, this);
    }

    @Override
    protected void onStop() {
        activity.deleteFrame(frameName);
        super.onStop();
    }

    @Override
    public void cancel() {
        cancel = true;
        super.cancel();
    }

    /**
     * True when the dialog was closed by cancel (Back or a cancel button) rather than dismissed.
     */
    public boolean isCancel() {
        return cancel;
    }

    @Override
    public boolean focus() {
        return false;
    }

    /**
     * Called by the activity for each event on the bus. The payload goes to onEvent as the "obj"
     * extra of an intent that is never started.
     */
    @Override
    public void call(String event, long code, JObject obj) {
        Intent data = new Intent("mainEvent");
        if (obj != null)
            data.putExtra("obj", obj);
        onEvent(event, code, data);
    }

    protected void onEvent(String event, long code, Intent data) {
    }

    protected void action(String event, long code) {
        GlobalVar.GlobalVars().action(event, code);
    }

    protected void action(String event, long code, JObject obj) {
        GlobalVar.GlobalVars().action(event, code, obj);
    }
}
