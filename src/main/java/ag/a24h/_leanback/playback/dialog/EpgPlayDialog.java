package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.playback.epg.EpgChannelsFragment;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

/**
 * The EPG over the player: the channels of a category with the programme now on the focused one.
 * Its fragments live in the activity's fragment manager, so the playback screen keeps one
 * instance and shows it again rather than inflating the layout twice.
 */
public class EpgPlayDialog extends EventDialog {
    private static final String TAG = "EpgPlayDialog";

    public static boolean isShow = false;

    protected EpgChannelsFragment channelsFragment;

    public EpgPlayDialog(EventsHandler eventsHandler) {
        super(eventsHandler, R.style.MenuDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_epg_play);
        init();
        initWindow();
        Window window = getWindow();
        if (window != null)
            window.getAttributes().windowAnimations = R.style.EpgDialogTheme;
        channelsFragment = (EpgChannelsFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.epg_channels);
    }

    @Override
    public void show() {
        if (isShow || getActivity().isFinishing())
            return;
        isShow = true;
        super.show();
        Metrics.page("play_epg", 0);
        action("show_epg", 0L);
        showChannels();
    }

    /**
     * Opens the category of the playing channel with that channel focused, or the category of the
     * first channel when nothing plays.
     */
    protected void showChannels() {
        ChannelList channel = ChannelList.getCurrent();
        if (channel == null) {
            ChannelList[] all = ChannelList.getAllChannelList();
            if (all != null && all.length > 0)
                channel = all[0];
        }
        if (channel == null || channelsFragment == null) {
            Log.i(TAG, "no channels");
            return;
        }
        CategoryList category = CategoryList.search(channel.getId());
        if (category == null)
            return;
        Log.i(TAG, "showChannels: " + category.name + " channel: " + channel.getId());
        action("def_catalog", category.getId(), category);
        channelsFragment.showChannels(category.getId(), true);
    }

    @Override
    protected void onEvent(String event, long code, Intent data) {
        super.onEvent(event, code, data);
        switch (event) {
            case "hide_epg":
            case "hide_epg_quick":
                dismiss();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            Metrics.back("play");
            dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void dismiss() {
        if (!isShow)
            return;
        isShow = false;
        super.dismiss();
        action("hide_epg", 0L);
        action("focus_playback", 0L);
    }
}
