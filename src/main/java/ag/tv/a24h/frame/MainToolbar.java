/*
 * A Toolbar that follows app-wide "event" broadcasts while it is attached to a window. A channel
 * event shows the channel as "id. name" and saves its id; FocusVideo makes the toolbar take focus.
 * The receiver is registered in onAttachedToWindow and removed in onDetachedFromWindow, so it is
 * live only while the view is attached.
 */
package ag.tv.a24h.frame;

import ag.common.models.Channels;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import android.util.AttributeSet;

public class MainToolbar extends Toolbar {

    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra(
                    "action");
            switch (action) {
                case "channel":
                    // The value is cast to int and used as a lookup key into DataMain; a missing
                    // value reads as 0. The id saved under the "channel" preference is the found
                    // channel's id, not the value itself.
                    long val = intent.getLongExtra("value", 0);
                    Channels cnl = DataMain.instanse().get((int) val);
                    setTitle(cnl.id + ". " + cnl.name);
                    GlobalVar.GlobalVars().setPrefInt("channel", cnl.id);
                    break;
                case "FocusVideo":
                    requestFocus();
                    break;
            }
        }
    };


    public MainToolbar(Context context) {
        super(context);
        init(context);
    }

    public MainToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public MainToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Empty hook run by all three constructors. mEvents already exists by then, because field
     * initializers run before the constructor body.
     */
    protected void init(Context context) {
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(mEvents, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(mEvents, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getContext() != null) getContext().unregisterReceiver(mEvents);
    }
}
