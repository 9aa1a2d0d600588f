/*
 * Shows the channels of one catalog, driven by "event" broadcasts. "catalog", "setCatalogInner"
 * and "catalog_ex" rebuild the list from DataMain. "channels_up" and "channels_down" move focus by
 * one row, and "setChannel" restores the highlight. Channels the user can access come first.
 * Focusing a channel sends "selectChannels" after a 300 ms pause; clicking it plays the channel
 * and asks for the catalog to hide and the player to show. mChannels and mCatalog stay null until
 * a catalog has been loaded, which is why the up and down handlers check for null.
 */
package ag.tv.a24h.teleguide;

import ag.common.models.Catalog;
import ag.common.models.Channels;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.views.ChannelHolder;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * Фрагмент где расположен список каналов
 * */
public class TeleChannelsFragment extends Fragment implements View.OnFocusChangeListener {

    public final static String TAG = TeleChannelsFragment.class.getSimpleName();

    protected View mMain;

    protected ApiViewAdapter mChannels;
    protected RecyclerView mChanelView;
    protected TextView mCatName;
    protected ImageView mCatImage;

    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            long value = intent.getLongExtra("value", 0);

            switch (action)
            {
                case "setCatalogInner":
                case "catalog":
                    Log.i(TAG, "catalog:" + value);
                    // The old selection is dropped before reloading, so setChannel will not
                    // highlight a channel from the previous catalog.
                    mChanelSelect = null;
                    loadChannels(value);
                    break;
                case "channels_down":
                    channels_down();
                    break;
                case "channels_up":
                    channels_up();
                    break;
                case "setChannel":
                    setChannel(value);
                    break;
                case "catalog_ex":
                    mChanelSelect = null;
                    Log.i(TAG, "catalog_ex" + value);
                    loadChannels(value);
                    // Scrolls to the "last_channel" value that loadChannels has just written, then
                    // asks for the guide panel to show.
                    mChanelView.scrollToPosition(mChannels.getPositionId(GlobalVar.GlobalVars().getPrefInt("last_channel", 1)));
                    action("view_guides_show", 0);
                    break;
                case "selectPanel":
                {
                    // A value of 1 means the catalog panel took over. Cancelling the pending
                    // change stops a channel focused just before leaving from being announced.
                    if(value == 1) {
                        mHideHandler.removeCallbacks(mCatalogChange);
                    }
                }
                break;
                // Empties the current list while the catalog fragment waits to send the new
                // catalog.
                case "startSelectCatalog":
                    if (mChannels != null)
                        mChannels.clearData();
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        mMain = inflater.inflate(R.layout.fragment_tele_channels, container, false);

                mChanelView = (RecyclerView) mMain.findViewById(R.id.channelsList);

                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMain.getContext());
                mChanelView.setLayoutManager(mLayoutManager);

        mCatImage = (ImageView) mMain.findViewById(R.id.catImage);
        mCatName = (TextView) mMain.findViewById(R.id.catName);

        mMain.setOnFocusChangeListener(this);


        return mMain;
    }
    protected Catalog mCatalog = null;
    protected Channels mChanelSelect = null;

    /**
     * Two passes fill the same-length array, each keeping the original order. For example, A (no
     * access), B, C become B, C, A.
     */
    protected void loadChannels(long nCatalogId)
    {

        mCatalog = DataMain.instanse().getCatalog(nCatalogId);
        mCatName.setText(mCatalog.name);
        Picasso.get().load(mCatalog.logo.url).into(mCatImage);

        int lastChannel = GlobalVar.GlobalVars().getPrefInt("channel", 1);

        // accessible channels first, then the rest
        Channels[] iChannels = new Channels[mCatalog.channels.length];
        int count  = 0;

        for(Channels iCnl : mCatalog.channels) {
            if(iCnl.access()) {
                iChannels[count] = iCnl;
                count++;
            }
        }
        for(Channels iCnl : mCatalog.channels) {
            if(!iCnl.access()) {
                iChannels[count] = iCnl;
                count++;
            }
        }

        // position ends as the 1-based index of the stored "channel" in the reordered array, so
        // position-1 is its row. A match at index 2 gives position 3 and a scroll to row 2. With
        // no match, the first reordered channel is used and position is reset to 0.
        int position = 0;
        boolean bSearch = false;

        for (Channels iCnl : iChannels) {
            position++;
            Log.i(TAG,"iCnl:"+iCnl.name + " id:"+iCnl.getId());
            if(iCnl.getId() == lastChannel)
            {
                bSearch = true;
                break;
            }
        }
        if(!bSearch && iChannels.length > 0)
        {
            lastChannel = iChannels[0].id;
            position = 0;
        }
        Log.i(TAG, "channels lastChannel:"+lastChannel+" position: "+position);
        // Saved so that "catalog_ex" and a click can find this channel again.
        GlobalVar.GlobalVars().setPrefInt("last_channel",lastChannel);

        // A one-element array lets the callback change the flag. After each load, the first
        // callback only announces panel 2; later ones select.
        final  boolean[] bFirst = {true};
        mChannels = new ApiViewAdapter(iChannels, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(final View view, JObject item, FocusType bCilck) {
                if(bFirst[0]) {
                    action("selectPanel",2l);
                    bFirst[0] = false;
                }
                else {
                    action("selectPanel",2);
                    mChanelSelect = (Channels) item;
                    if( !view.isSelected()){
                        mChannels.updateFocus();
                    }
                    else {
                        // A click saves the channel, plays it from 0 and hides the catalog. A
                        // focus change only announces "startSelectChannels" and restarts the 300
                        // ms pause.
                        if (bCilck == FocusType.click) {
                            GlobalVar.GlobalVars().setPrefInt("last_channel", mChanelSelect.id);
                            mChanelSelect.playBack(0, getActivity());
                            action("hideCatalog", 0);
                            action("showPlayer", 0);
                        } else {
                            action("startSelectChannels", item.getId());
                            Log.i(TAG, "select channel:" + item.name + " focus:" + bCilck);
                            planingChange();
                        }
                    }
                }
            }
        }, ChannelHolder.class, lastChannel,false);



        mChanelView.setAdapter(mChannels);
        mChanelView.scrollToPosition(position-1);

        action("updatePanelIF", 2l);
    }


    /**
     * Focuses the row above the active one and scrolls so up to three rows above it show. With 20
     * items and active 10, row 9 is focused and row 6 is scrolled to. With active 19, z becomes
     * 20-18=2 and the scroll goes to row 16. If the row is not laid out, it is only scrolled into
     * view, without focus.
     */
    protected void channels_up() {
        if(mChannels!=null) {
            mChannels.getActive();
            JViewHolder vh = (JViewHolder) mChanelView.findViewHolderForAdapterPosition(mChannels.getActive() - 1);
            if (vh != null) {
                int z = 3;
                if (vh.getAdapterPosition() + 3 > mChannels.getItemCount())
                    z = mChannels.getItemCount() - vh.getAdapterPosition();
                mChanelView.scrollToPosition(vh.getAdapterPosition() - z);
                vh.itemView.requestFocus();
            } else if (mChannels.getActive() > 0)
                mChanelView.scrollToPosition(mChannels.getActive() - 1);
        }
    }
    /**
     * Does nothing on the last row. Otherwise it focuses the next row and scrolls three rows past
     * it. With 20 items and active 5, row 6 is focused and row 9 is scrolled to. With active 19,
     * 20 < 20 fails and nothing happens.
     */
    protected void channels_down() {
        if (mChannels != null) {
            JViewHolder vh;

            if(mChannels.getActive()+1 < mChannels.getItemCount()) {
                vh = (JViewHolder) mChanelView.findViewHolderForAdapterPosition(mChannels.getActive() + 1);
                if (vh != null) {
                    mChanelView.scrollToPosition(vh.getAdapterPosition() + 3);
                    vh.itemView.requestFocus();
                } else {
                    mChanelView.scrollToPosition(mChannels.getActive() + 1);
                }
            }
        }

    }
    protected void action(String action, long newVal) {
        Log.i(TAG, "send:" + action + " value:" + newVal);
        Intent intent = new Intent("event");
        intent.putExtra("action",action);
        if(newVal>=0) intent.putExtra("value", newVal);
        GlobalVar.GlobalVars().content().sendBroadcast(intent);
    }
    /**
     * When a channel was chosen in this list, its row replaces the looked-up one. The row is
     * marked selected, focus is refreshed and the visible rows update their state.
     */
    protected void setChannel(long value){
        Log.i(TAG, "setChannel:"+value);

        JViewHolder vh = (JViewHolder) mChanelView.findViewHolderForItemId(value);

        if(mChanelSelect!=null) {
            vh = (JViewHolder) mChanelView.findViewHolderForItemId(mChanelSelect.getId());
            Log.i(TAG,"mChanelSelect :"+ mChanelSelect.getId());
            if(vh!=null)
                vh.itemView.setSelected(true);

            mChannels.updateFocus();
            updateChannel();

        }
        // The fallback uses the catalog's first channel in its original order. This can differ
        // from the list's first row, since inaccessible channels were moved down.
        if(vh==null && mCatalog != null && mCatalog.channels.length > 0)
        {
            Log.i(TAG,"setChannel --- empty ");
            long id = mCatalog.channels[0].getId();
            vh = (JViewHolder) mChanelView.findViewHolderForItemId(id);
        }

        if(vh!=null) {
            Log.i(TAG, "setChannel position :" + vh.getLayoutPosition()+" channel:"+ vh.getItemId() + " cnl:"+vh.data().name);

            // Scrolls four rows above the target so some channels before it stay visible, then
            // focuses and selects it.
            mChanelView.scrollToPosition(vh.getAdapterPosition() - 4);
            vh.itemView.requestFocus();
            vh.selectItem(FocusType.select);
            vh.itemView.setSelected(true);
        }
        else
        {
            Log.i(TAG,"setChannel --- no channel ");
        }

    }

    @Override
    public void onFocusChange(View view, boolean b) {
        Log.i(TAG, "onFocusChange:" + b);
    }

    //change channels

    protected void planingChange()
    {
        mHideHandler.removeCallbacks(mCatalogChange);
        mHideHandler.postDelayed(mCatalogChange, UI_ANIMATION_DELAY);
    }

    private final Handler mHideHandler = new Handler();
    private int UI_ANIMATION_DELAY = 300;
    /**
     * Sends nothing if the selection was cleared by a catalog reload before the pause ended.
     */
    private final Runnable mCatalogChange = new Runnable() {
        @Override
        public void run() {
            if(mChanelSelect!=null) {
                action("selectChannels", mChanelSelect.getId());
            }

        }
    };

    /**
     * Only the rows currently attached to the RecyclerView are refreshed; the stored channel id is
     * read here only for the log line.
     */
    protected void updateChannel()
    {

        if(mChanelView!=null){
            int channel_id = GlobalVar.GlobalVars().getPrefInt("channel", 1);
        Log.i(TAG,"updateChannel:"+mChanelView.getChildCount() + " new Channel"+channel_id);

        for(int i=0;i<mChanelView.getChildCount();i++) {
            View iv = mChanelView.getChildAt(i);
            RecyclerView.ViewHolder vh = mChanelView.getChildViewHolder(iv);
            if(vh instanceof ChannelHolder) {
                ChannelHolder catalogHolder = (ChannelHolder) vh;
                catalogHolder.updateState();
            }

        }
    }
    }
}
