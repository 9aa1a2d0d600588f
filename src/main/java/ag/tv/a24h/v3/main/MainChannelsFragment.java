/*
 * Shows all channels in a horizontal list with favourites first, and plays a clicked channel.
 * Favourites are stored in the "FavCnl" preference as "#id|" entries with the newest first. A
 * "channel" event moves that id to the front and rebuilds the list. A scheduled task posts a
 * message every 10 seconds, and the handler refreshes the visible channel cards while the main
 * menu is shown.
 */
package ag.tv.a24h.v3.main;

import ag.common.models.Channels;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListHorizontal;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Fragmets.BaseFragment;
import ag.tv.a24h.views.ChannelsMainHolder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainChannelsFragment  extends BaseFragment {

    protected ListHorizontal mChannelsList;
    protected ApiViewAdapter mChannelAdapter;

    protected View MainMenuFragment;

    public MainChannelsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_main_channels, container, false);
        init();

        mChannelsList = mMainView.findViewById(R.id.channeList);

        RecyclerView.LayoutManager mLayoutManager2 = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mChannelsList.setLayoutManager(mLayoutManager2);

        // One background thread posts a message right away and then every 10000 ms. The work
        // itself runs in monitorHandler, not on this thread. onDestroyView shuts the executor
        // down.
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(
                new Runnable() {
                    public void run() {monitorHandler.sendMessage(monitorHandler.obtainMessage());}
                }, 0, 10000, TimeUnit.MILLISECONDS);

        updateChannelList();

        return mMainView;
    }

    private ScheduledExecutorService myScheduledExecutorService;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myScheduledExecutorService.shutdownNow();
    }

    /**
     * A Handler built without a Looper is bound to the thread that creates the fragment, so
     * updateScreen runs there.
     */
    Handler monitorHandler = new Handler() {
        public void handleMessage(Message msg) {
            MainChannelsFragment.this.updateScreen();
        }
    };

    protected void updateChannelList() {

        Channels[] all = DataMain.accessChannels();
        // The array is sized to all channels. Favourites fill it first, then every channel not
        // already listed.
        Channels[] view = new Channels[all.length];

        int z =0;
        String favCnl = GlobalVar.GlobalVars().getPrefStr("FavCnl");
        // For example, "#5|#3|" splits into "#5" and "#3", and substring(1) gives 5 and 3. A piece
        // that is not a number after its first character makes Integer.valueOf throw
        // NumberFormatException.
        String[] favCnlArray = favCnl.split("\\|");

        for (String sCnl : favCnlArray) {
            // Empty or one-character pieces, id 0 and ids unknown to DataMain are skipped.
            if (sCnl.length()<2) continue;
            int cnl_id = Integer.valueOf(sCnl.substring(1));
            if (cnl_id==0) continue;
            Channels cnl = DataMain.instanse().get(Integer.valueOf(sCnl.substring(1)));
            if (cnl == null) continue;
            view[z++] = cnl;
        }

        for (Channels cnl:all) {
            String sKey = "#"+cnl.getId()+"|";
            // The leading "#" and trailing "|" keep "#5|" from matching "#15|".
            if (favCnl.indexOf(sKey)>=0) continue;  // already in fav
            view[z++] = cnl;
        }

        mChannelAdapter = new ApiViewAdapter(view
                , new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {

                // Every callback, focus or click, first sends "scrollToPos" with 0.
                action("scrollToPos", 0);

                // For a redrawn, unselected view: if updateFocus returns true the event stops
                // here. Otherwise the view is marked selected.
                if (!view.isSelected()) { // после прорисовки восстанавливаем фокус
                    if (mChannelAdapter.updateFocus())
                        return;
                    view.setSelected(true);
                }

                // item start here
                if (bClick == FocusType.click) {
                    selectChannel(item.getId());
                }
            }
        }, ChannelsMainHolder.class, view[0].getId(), false);
        mChannelsList.setAdapter(mChannelAdapter);

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    protected void updateScreen() {
        // Nothing is refreshed before the list exists or while the fragment is detached.
        if (mChannelsList==null || getActivity()==null) return;

        MainMenuFragment = getActivity().findViewById(R.id.MainMenuFragment);
        if (MainMenuFragment != null && MainMenuFragment.getVisibility()==View.VISIBLE) {
            Log.i(TAG, "show:");
            // Only the children that are laid out are refreshed; rows off screen are not.
            for (int i1=0;i1 < mChannelsList.getChildCount(); i1++){
                View iv = mChannelsList.getChildAt(i1);

                RecyclerView.ViewHolder viewHolder = mChannelsList.getChildViewHolder(iv);
                if (viewHolder instanceof ChannelsMainHolder) {
                    ChannelsMainHolder catalogHolder = (ChannelsMainHolder) viewHolder;
                    catalogHolder.updateState();
                    catalogHolder.updateImage();
                }
            }

        }
    }

    protected  void selectChannel(long cnl_id) {
        // The id is narrowed to int for the lookup. The channel must exist, or playBack throws.
        Channels cnl = DataMain.instanse().get((int)cnl_id);
        cnl.playBack(0,getActivity());

        action("hideCatalog",0);
        action("showPlayer",0);
    }

    @Override
    protected  void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "channel":
                String favCnl = GlobalVar.GlobalVars().getPrefStr("FavCnl");
                // For example, with "#3|#5|" and value 5, removing the entry gives "#3|" and
                // prepending gives "#5|#3|", so an id is never stored twice.
                favCnl = favCnl.replace("#"+value+"|", ""); // delete old if exists
                favCnl = "#"+value+"|" + favCnl;
                GlobalVar.GlobalVars().setPrefStr("FavCnl", favCnl);
                updateChannelList();
                break;
        }
    }

}
