/*
 * Shows a dialog with a horizontal scroller holding three panels: catalog as 1, channels as 2 and
 * guide as 3. The current panel number decides where to scroll and which list receives keys. Panel
 * changes go through "event" broadcasts that this fragment both sends and receives. D-pad left and
 * right send "selectPanel" to itself, and its receiver then switches the panel, scrolls to it and
 * broadcasts a set-action using a saved preference. Up and down are forwarded as channel or guide
 * actions depending on the panel shown. The receiver must be registered (onAttach) and the views
 * created (onCreateView) before updatePanel can scroll.
 */
package ag.tv.a24h.frame;

import ag.common.tools.GlobalVar;
import ag.tv.a24h.R;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class CatalogFragment extends DialogFragment implements Common, View.OnFocusChangeListener {
    public static final String TAG = CatalogFragment.class.getSimpleName();
    protected View mMain;
    protected HorizontalScrollView mScrool;
    /**
     * 0 means no panel chosen yet; updatePanel handles only 1, 2 and 3, so at 0 it does nothing.
     */
    protected int nCurrentPanel2 = 0;
    protected View Catalog_fragmentView;
    protected View Channel_fragmentView;
    protected View Guide_fragmentView;


    /**
     * Broadcasts "notifyPanel" only on a real change, so selecting the current panel again sends
     * nothing.
     */
    protected void setCurrentPanel(int nId) {
        if (nCurrentPanel2 != nId) {
            nCurrentPanel2 = nId;
            action("notifyPanel", nId);
        }
    }

    protected int getCurrentPanel() {
        return nCurrentPanel2;
    }


    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            long value = intent.getLongExtra("value", 0);
            switch (action) {
                case "view_guides": {
                    // view_guides and view_channels only record the panel and send notifyPanel;
                    // they neither scroll nor call updatePanel.
                    setCurrentPanel(3);
                    Log.i(TAG, "view_guides:" + getCurrentPanel());

                    break;
                }
                case "view_channels": {
                    setCurrentPanel(2);
                    Log.i(TAG, "view_channels:" + getCurrentPanel());
                    break;
                }
                case "updatePanelIF": {
                    Log.i(TAG, "Tele current:" + getCurrentPanel() + " if:" + value);
                    // Refreshes only if value equals the current panel. A missing value reads as
                    // 0, which matches only while no panel is chosen, and updatePanel then does
                    // nothing.
                    if (getCurrentPanel() == value) updatePanel(true);
                    break;

                }
                case "updatePanel": {
                    // Forces the catalog panel if none is chosen yet. A value of 0 always
                    // refreshes; a non-zero value equal to the current panel skips. For example,
                    // with panel 2 and value 3, panel 2 is refreshed, not switched.
                    if (getCurrentPanel() == 0) setCurrentPanel(1);
                    Log.i(TAG, "Update Panels:" + getCurrentPanel() + " new: " + value);
                    if (value != 0) {
                        if (value == getCurrentPanel())
                            break;
                    }
                    updatePanel(true);
                    break;

                }
                case "selectPanel": {
                    // Switches to the requested panel and refreshes with inner=true; asking for
                    // the panel already shown is ignored.
                    if (getCurrentPanel() != value) {
                        Log.i(TAG, "selectPanel:" + getCurrentPanel() + " new: " + value);
                        setCurrentPanel((int) value);
                        updatePanel(true);
                    }
                    break;
                }

                // Passes the value on as "selectChannels" only while the channel panel is current;
                // in any other panel it is dropped.
                case "selectChannels_": {
                    if (getCurrentPanel() == 2) {
                        action("selectChannels", value);
                    }
                    break;
                }

                // Same as selectPanel except for inner=false, which makes the catalog panel send
                // "setCatalog" instead of "setCatalogInner".
                case "selectPanelInner": {
                    if (getCurrentPanel() != value) {
                        Log.i(TAG, "selectPanel:" + value);
                        setCurrentPanel((int) value);
                        updatePanel(false);
                    }
                    break;
                }
            }

        }
    };

    private long mLastKeyDownTime = 0;


    /**
     * For the current panel, reads the saved position, scrolls to that panel's left edge and
     * broadcasts it; the channel panel broadcasts before scrolling, the others after.
     */
    public void updatePanel(Boolean inner) {
        int lastChannels;
        switch (getCurrentPanel()) {
            case 1:
                // Defaults to 1 when no "catalog" preference is saved.
                long nCatalog = GlobalVar.GlobalVars().getPrefInt("catalog", 1);
                mScrool.smoothScrollTo(Catalog_fragmentView.getLeft(), 0);
                if (inner) action("setCatalogInner", nCatalog);
                else action("setCatalog", nCatalog);
                break;

            case 2:
                // Defaults to channel 1 when no "last_channel" preference is saved.
                lastChannels = GlobalVar.GlobalVars().getPrefInt("last_channel", 1);
                Log.i(TAG, "setChannel:" + lastChannels);
                action("setChannel", lastChannels);
                Log.i(TAG, "smoothScrollTo:" + Channel_fragmentView.getLeft());
                mScrool.smoothScrollTo(Channel_fragmentView.getLeft(), 0);

                break;
            case 3:
                // The 0 is still put into the intent, because action() here leaves out only
                // negative values.
                action("setGuide", 0);
                mScrool.smoothScrollTo(Guide_fragmentView.getLeft(), 0);
                break;

        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same registration scheme as the other fragments: a not-exported flag on API 33+, the
        // app's permission before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mEvents, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mEvents, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getContext().unregisterReceiver(mEvents);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMain = inflater.inflate(R.layout.fragment_catalog, container, false);
        mMain.setOnFocusChangeListener(this);
        mScrool = (HorizontalScrollView) mMain.findViewById(R.id.catalogScroll);

        Catalog_fragmentView = mScrool.findViewById(R.id.Catalog_fragmentView);
        Channel_fragmentView = mScrool.findViewById(R.id.Channel_fragmentView);
        Guide_fragmentView = mScrool.findViewById(R.id.Guide_fragmentView);

        return mMain;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Left and right are consumed even at the ends: right on panel 3 and left on panel 1
        // return true with no broadcast. From panel 0, right sends selectPanel 1 and left does
        // nothing. The switch itself happens in this fragment's receiver when the broadcast
        // arrives.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (getCurrentPanel() < 3) action("selectPanel", getCurrentPanel() + 1);

            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (getCurrentPanel() > 1)  action("selectPanel", getCurrentPanel() - 1);
            return true;
        }

        // Up and down are forwarded only on the channel and guide panels; on panels 0 and 1 they
        // fall through and return false.
        if (getCurrentPanel() == 2) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    action("channels_up", 0);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    action("channels_down", 0);
                    return true;
            }
        }

        if (getCurrentPanel() == 3) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    action("guide_up", 0);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    action("guide_down", 0);
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean focus() {
        return false;
    }

    /**
     * Logs every send and broadcasts through GlobalVar's context.
     */
    protected void action(String action, long newVal) {
        Log.i(TAG, "send:" + action + " value:" + newVal);
        Intent intent = new Intent("event");
        intent.putExtra("action", action);
        // Unlike ButtonsFragment, 0 is included; only negative values are left out, and receivers
        // then read their default instead.
        if (newVal >= 0)
            intent.putExtra("value", newVal);
        GlobalVar.GlobalVars().content().sendBroadcast(intent);
    }

    /**
     * Focus changes on the root view are only logged.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.i(TAG, "Focus Change" + hasFocus);
    }
}
