/*
 * Shows a layout that holds the packets list fragment, then fills that fragment with the packets
 * DataMain reports as available. dismiss() removes the fragment from the activity's fragment
 * manager before the dialog closes.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsPacketsFragment;
import ag.a24h._leanback.common.CommonV3Activity;
import ag.a24h.dialog.EventDialog;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * The packets that can be bought, as a row of cards; a click buys through the activity's pay
 * flow ("pay_packet").
 */
public class PacketsDialog extends EventDialog {
    private static final String TAG = PacketsDialog.class.getSimpleName();

    protected SettingsPacketsFragment packetsFragment;

    public PacketsDialog(CommonV3Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_leanback_packets);
        initWindow();
        init();
        // The fragment is looked up in the activity's fragment manager. When it is not found
        // nothing is loaded, and the dialog opens without cards.
        packetsFragment = (SettingsPacketsFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.packets_list);
        if (packetsFragment != null) {
            DataObject[] packets = DataMain.instance().getAvailablePackets();
            // A null result from DataMain becomes an empty array, so setData always receives an
            // array.
            packetsFragment.setData(packets == null ? new DataObject[0] : packets, 210, true);
        }
    }

    @Override
    public void dismiss() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        Fragment list = manager.findFragmentById(R.id.packets_list);
        // The fragment belongs to the activity's manager, not to the dialog, so it would otherwise
        // stay behind. commitAllowingStateLoss lets the removal run even after the activity has
        // saved its state.
        if (list != null)
            manager.beginTransaction().remove(list).commitAllowingStateLoss();
        super.dismiss();
    }
}
