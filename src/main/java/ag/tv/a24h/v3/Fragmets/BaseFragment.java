/*
 * Base for the fragments here. It holds the inflated root view, forwards events received under
 * actionName to onEvent, and sends events through GlobalVar. The receiver is registered in
 * onAttach and removed in onDetach, so subclasses only override onEvent to react to events.
 */
package ag.tv.a24h.v3.Fragmets;

import ag.common.models.JObject;
import ag.common.models.VodVideo;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.FrameBaseLayout;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

public class BaseFragment extends Fragment implements Common {
    public static final String TAG = BaseFragment.class.getSimpleName();

    protected View mMainView;
    protected VodVideo mVodVideo;

    /**
     * Hook for subclasses. action is the "action" string extra, and value is the "value" long
     * extra, or 0 when that extra is absent.
     */
    protected void onEvent(String action, long value, Intent intent) {
    }

    public View main() {return mMainView;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run after mMainView is inflated. It sets the owner only when the view with id main is a
     * FrameBaseLayout.
     */
    protected void init() {
        if (mMainView != null && mMainView.findViewById(R.id.main) != null && mMainView.findViewById(R.id.main) instanceof FrameBaseLayout) {
            ((FrameBaseLayout) mMainView.findViewById(R.id.main)).owner = this;
        }
    }

    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            long value = intent.getLongExtra("value", 0);

            onEvent(action, value, intent);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // On API 33 and up the not-exported flag is passed directly; older versions restrict
        // senders with the app's permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mEvents, new IntentFilter(actionName), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mEvents, new IntentFilter(actionName), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getContext().unregisterReceiver(mEvents);
    }

    public boolean focus() {
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * Shared by the receiver filter in onAttach and by both action overloads.
     */
    protected String actionName = "mainEvent";

    /**
     * Sends under actionName and again under "event" through actionOld. The three-argument
     * overload below sends only under actionName.
     */
    protected void action(String action, long newVal) {
        GlobalVar.GlobalVars().runAction(actionName, action, newVal);
        actionOld(action, newVal);
    }

    protected void action(String action, long newVal, JObject obj) {
        GlobalVar.GlobalVars().runAction(actionName, action, newVal, obj);
    }

    protected void actionOld(String action, long newVal) {
        GlobalVar.GlobalVars().runAction("event", action, newVal);
    }
}
