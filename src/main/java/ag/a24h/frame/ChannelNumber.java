package ag.a24h.frame;

import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Common;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.widget.FrameBaseLayout;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Number entry of the player screens (PlayActivity's Number_fragment, EpgDialog's Epg_Number_fragment,
 * Main2Activity): ag.tv.a24h.frame.ChannelNumber's view, digits, Back and timer, on the current channel list.
 * Its root layout hands it the keys the screen gives that view; OK plays the channel of the typed number.
 */
public class ChannelNumber extends ag.tv.a24h.frame.ChannelNumber implements Common {
    private Channel channel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((FrameBaseLayout) view).owner = this;
        return view;
    }

    @Override
    protected void updateNameChannels() {
        channel = null;
        for (Categorie categorie : DataMain.instance().getCatalogs())
            for (Channel item : categorie.channels == null ? new Channel[0] : categorie.channels)
                if (String.valueOf(item.num).contentEquals(textNumber.getText()))
                    channel = item;
        textName.setText(channel == null ? "" : channel.name);
        mMain.setVisibility(textNumber.getText().length() == 0 ? View.GONE : View.VISIBLE);
        mMain.bringToFront();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (GlobalVar.isEnter(event) && channel != null) {
            channel.playBack(0, false, true);
            textNumber.setText("");
            updateNameChannels();
            return true;
        }
        // the older list's channel up/down keys are not this screen's
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9))
            return super.dispatchKeyEvent(event);
        return false;
    }

    @Override
    public void call(String name, long id, JObject data) {
    }
}
