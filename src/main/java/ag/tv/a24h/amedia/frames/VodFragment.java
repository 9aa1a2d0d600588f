/*
 * Base class for the player-screen fragments, which talk to each other through named events. On
 * attach it registers mEvents for "vodEvent" broadcasts: as not exported on Android 13 and later,
 * and behind the app's own permission before that. It unregisters mEvents on detach. Each
 * broadcast becomes an onEvent(action, value, intent) call; subclasses override onEvent and call
 * super first, which keeps mVodVideo in step with "vodVideo" events. action() sends an event out
 * through GlobalVar.
 */
package ag.tv.a24h.amedia.frames;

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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class VodFragment extends Fragment implements Common {

    public static final String TAG = VodFragment.class.getSimpleName();

    /**
     * Root view set by each subclass's onCreateView; null before then.
     */
    protected View mMainView;
    /**
     * Video named by the last "vodVideo" event; null until one arrives.
     */
    protected VodVideo mVodVideo;


    protected void init(){
        // Only a FrameBaseLayout with id main gets this fragment as its owner; other layouts are
        // left unchanged.
        if( mMainView != null && mMainView.findViewById(R.id.main) != null && mMainView.findViewById(R.id.main) instanceof FrameBaseLayout) {
            ((FrameBaseLayout) mMainView.findViewById(R.id.main)).owner = this;
        }
    }

    protected void onEvent(String sAction, long val, Intent intent){
        switch (sAction){
            case "vodVideo":
                mVodVideo = VodVideo.get(val);
                break;
            default:
        }
    }

    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getStringExtra("action");
            // A missing "value" extra reads as 0.
            long val = intent.getLongExtra("value", 0);
            onEvent(sAction, val, intent );

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mEvents, new IntentFilter("vodEvent"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mEvents, new IntentFilter("vodEvent"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the receiver registered in onAttach, so events stop once the fragment is
        // detached.
        getContext().unregisterReceiver( mEvents );
    }

    protected void action(String sAction, long newVal){
        Log.i(TAG, "send:"+sAction+" val"+newVal);
        GlobalVar.GlobalVars().action(sAction, newVal );
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
           return false;
    }
    @Override
    public boolean focus(){
        return false;
    }

}
