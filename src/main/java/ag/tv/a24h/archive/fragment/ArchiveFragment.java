/*
 * Base fragment for the archive screens that turns "archiveEvent" broadcasts into onEvent calls
 * while it is attached. Each broadcast carries an "action" string and an optional long "value".
 * Subclasses override onEvent to react, and call action() to publish their own events through
 * GlobalVar.
 */
package ag.tv.a24h.archive.fragment;

import ag.common.models.VodVideo;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.View;

public class ArchiveFragment extends Fragment {

    public static final String TAG = ArchiveFragment.class.getSimpleName();

    protected VodVideo mVodVideo;

    protected View mMainView;

    /**
     * Broadcasts without an "action" extra are ignored, and a missing "value" is read as 0.
     */
    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if (action == null) {
                return;
            }
            long value = intent.getLongExtra("value", 0);
            ArchiveFragment.this.onEvent(action, value, intent);
        }
    };
    /**
     * ArcGenre overrides this without calling it, so the "vodVideo" case does not run there.
     */
    protected void onEvent(String action, long value, Intent intent) {
        switch(action) {
            case "vodVideo":
                mVodVideo = VodVideo.get(value);
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // From Android 13 a runtime receiver must declare its export state; older versions instead
        // restrict senders with the app's own permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mEvents, new IntentFilter("archiveEvent"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mEvents, new IntentFilter("archiveEvent"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach, so events stop arriving once the fragment is
        // detached.
        getContext().unregisterReceiver(mEvents);
    }

    protected void action(String action, long newVal) {
        GlobalVar.GlobalVars().actionArchive(action, newVal);
    }
}
