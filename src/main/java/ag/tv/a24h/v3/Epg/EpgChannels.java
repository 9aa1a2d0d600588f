/*
 * Shows the channels of one catalog category in a vertical list and drives the program guide
 * beside it. load builds the list adapter with allowed channels ahead of restricted ones.
 * Selecting a row calls showGuidesReal, which either resets the current EpgGuide or creates a new
 * one that renderGuide swaps into the child container 100 ms later. focus and focus2 put focus on
 * a channel row, scroll to it and show its guide, while dispatchKeyEvent and onEvent bring focus
 * back from the guide to the selected channel. mChanelSelect, itm and the "channel" and
 * "lastPlayChannel" preferences carry state between these paths.
 */
package ag.tv.a24h.v3.Epg;

import ag.common.models.Catalog;
import ag.common.models.Channels;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListVertical;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Epg.holders.EpgChannelHolder;
import ag.tv.a24h.v3.Fragmets.BaseFragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class EpgChannels extends BaseFragment {

    public static final String TAG = EpgChannels.class.getSimpleName();
    /**
     * Instances keyed by category id written as a string; newInstance looks fragments up here.
     */
    protected static Map<String,EpgChannels> ChannelViewAll = new HashMap<>();

    private static final String ARG_CAT_ID = "CATEGORY_ID";

    protected long main_category_id = 0;
    protected long channel_id;

    protected Catalog mCatalog;


    protected Channels mChanelSelect = null;

    protected ListVertical mChannelsView;
    protected ApiViewAdapter mChannels;
    protected EpgGuide itm;

    /**
     * Returns the fragment the map holds for this category, if any. Otherwise it builds a new one
     * and puts the category id in the arguments Bundle, which onCreate reads back.
     */
    public static EpgChannels newInstance(long category_id) {

        EpgChannels fragment = ChannelViewAll.get(String.valueOf(category_id));
        if(fragment==null) {
            fragment = new EpgChannels();
            Bundle args = new Bundle();
            args.putLong(ARG_CAT_ID, category_id);
            fragment.setArguments(args);
        }

        return fragment;
    }


    /***
     *
     * @return получить ID текущей категории отображаемых каналов
     */
    public long getCategory() {
        // Copied from the arguments in onCreate, so a freshly built instance reports 0 until the
        // fragment manager has created it.
        return main_category_id;
    }

    /**
     * Выбрать текущий канал в списке
     */
    protected void updateChannel() {
        if (mChannelsView!=null) {
            // This value is only logged; the holders themselves are refreshed through updateState.
            int channel_id = GlobalVar.GlobalVars().getPrefInt("channel",1);
            Log.i(TAG,"updateChannel:"+mChannelsView.getChildCount() +" new Channel"+channel_id);
            // Only the child views currently attached to the list are visited, not every adapter
            // item.
            for (int i = 0; i < mChannelsView.getChildCount(); i++) {
                View iv = mChannelsView.getChildAt(i);
                RecyclerView.ViewHolder viewHolder = mChannelsView.getChildViewHolder(iv);
                if (viewHolder instanceof EpgChannelHolder) {
                    EpgChannelHolder catalogHolder = (EpgChannelHolder) viewHolder;
                    catalogHolder.updateState();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            main_category_id = getArguments().getLong(ARG_CAT_ID);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_epg_channels, container,false);

        init();

        mChannelsView = (ListVertical) mMainView.findViewById(R.id.channelList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mChannelsView.setLayoutManager(mLayoutManager);

        // Called after mChannelsView is assigned, because load attaches the adapter only when the
        // list view exists.
        load();
        return mMainView;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key actions are not filtered, so key-down and key-up are handled alike.
        switch ( event.getKeyCode() ){
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // With no guide or no selected channel, the right key is consumed and does
                // nothing.
                if(itm!=null && mChanelSelect!=null){
                    View vw = getActivity().getCurrentFocus();
                    // Acts only when focus sits directly on a channel row; otherwise the break
                    // leads to return false and the key passes on.
                    if(vw!=null && vw.getParent()==mChannelsView){
                        // The guide gets the first try at taking focus. If it declines, focus
                        // returns to the selected channel's row, or to the list as a whole when
                        // that row is not laid out.
                        if(itm!=null && !itm.focus2()){
                            JViewHolder vj = (JViewHolder) mChannelsView.findViewHolderForItemId(mChanelSelect.getId());
                            if(vj!=null){
                                vj.itemView.requestFocus();

                            }else{
                                mChannelsView.focus();
                            }

                        }
                        return true;
                    }
                    break;
                }
                return true;
            default:
                return false;
        }
        return false;
    }

    /**
     * Загружаем список каналов
     */
    protected void load(){
        mCatalog = DataMain.instanse().getCatalog(main_category_id);
        if(mCatalog!=null && mCatalog.channels!=null){
            // Defaults to 1 when the preference was never written.
            int lastChannel = GlobalVar.GlobalVars().getPrefInt("channel",1);
            //Сначала разрешенные каналы, потом запрещеные
            Channels[] orderedChannels = new Channels[mCatalog.channels.length];
            // posSelect ends as the index of the remembered channel in the catalog's own order, or
            // the array length if it is absent; bSearch records whether it was found.
            int posSelect = 0;
            int index=0;
            boolean bSearch = false;
            for (Channels channel1 : mCatalog.channels) {

                if(channel1.getId()==lastChannel){ bSearch=true;}

                if (channel1.access()) {
                    orderedChannels[index++] = channel1;
                }
                if(!bSearch){ posSelect++;}
            }

            // The second pass appends the restricted channels, so each channel appears once and
            // the array is filled. Example: catalog [5 allowed, 7 restricted, 9 allowed] gives [5,
            // 9, 7].
            for (Channels channel1 : mCatalog.channels) {
                if (!channel1.access()) {
                    orderedChannels[index++] = channel1;
                }
            }
            // If the remembered channel is not in this category, the first ordered channel becomes
            // lastChannel, or 0 for an empty catalog.
            if(!bSearch) {
                if (orderedChannels.length >0 ) {
                    lastChannel = orderedChannels[0].id;
                }else{ lastChannel=0; }
            }

            mChannels = new ApiViewAdapter<Channels>(orderedChannels,new ApiViewAdapter.onSelectItem() {
                @Override
                public void select(View v,JObject o,FocusType focusType) {
                    //Показываем программу телепередач
                    updateScroll();
                    // A first selection of a row shows its guide. If updateFocus then reports
                    // true, the handler returns without recording the channel or marking the view
                    // selected.
                    if(!v.isSelected()){
                        showGuides(o.getId());
                        if(mChannels.updateFocus()){ return; }
                        v.setSelected(true);
                    }else{
                        showGuides(o.getId());
                    }

                    // Recorded so dispatchKeyEvent and onEvent can refocus this row later.
                    mChanelSelect = ((Channels)o);

                    //Воспроизведем канал
                    if(focusType==FocusType.click) {
                        // On click the id is saved under "last_channel", playback starts at offset
                        // 0, and the catalog is hidden in favour of the player.
                        GlobalVar.GlobalVars().setPrefInt("last_channel", mChanelSelect.id);
                        mChanelSelect.playBack(0, getActivity());

                        action("hideCatalog",0);
                        action("showPlayer",0);
                    }
                }
            },EpgChannelHolder.class,lastChannel,false);

            if(mChannelsView!=null) {
                mChannelsView.setAdapter(mChannels);
            }

        }
    }

    private final Handler mHideHandler = new Handler();

    /* Показ телегида */
    protected void showGuides(long cat_id){

        showGuidesReal(cat_id);
    }

    /**
     * Channel id for mGuideRunnable, which shows that guide when run and then resets the field to
     * 0.
     */
    protected long nPlanGuide = 0;
    protected final Runnable mGuideRunnable = new Runnable() {
        @Override
        public void run() {
            showGuidesReal(nPlanGuide);
            nPlanGuide = 0;
        }
    };


    protected void showGuidesReal(long cat_id){

        // Does nothing while the fragment has no activity.
        if(getActivity()!=null) {
            action("ShowGuideEpg", 0);
            // For the same channel the existing guide is only reset, and no fragment transaction
            // happens.
            if (itm!=null && itm.getChannelId() == cat_id) {
                itm.reset();
                channel_id = cat_id;
            } else {
                itm = EpgGuide.newInstance(cat_id);
                channel_id = cat_id;
                itm.clear();

                // Any render still pending is dropped first, so several channel changes within 100
                // ms commit only the last guide.
                mRenderHandler.removeCallbacks(mGuideRenderRunnable);
                mRenderHandler.postDelayed(mGuideRenderRunnable,100);

            }
        }
    }

    private final Handler mRenderHandler = new Handler();
    protected Runnable mGuideRenderRunnable = new Runnable() {
        @Override
        public void run() {
            renderGuide();
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels a pending render so renderGuide does not run after detach, when
        // getChildFragmentManager can no longer be used.
        mRenderHandler.removeCallbacks(mGuideRenderRunnable);
    }

    /**
     * Перерисовать окно телепередач
     */
    protected void renderGuide() {

        // The commit is asynchronous, so the guide may not yet be attached when reset runs. It may
        // come after the activity saved its state, when the user leaves right after a change.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.epgGuideList, itm);
        fragmentTransaction.commitAllowingStateLoss();
        itm.reset();
    }


    /**
     * Focuses the first channel of the catalog's original order at its adapter position and shows
     * its guide. It always returns false.
     */
    public boolean focus2() {
        // updateScroll first resets the guide's horizontal scroll and margins.
        updateScroll();
        if (mCatalog==null || mCatalog.channels.length == 0) {
            return false;
        }
        long pos = -1;
        Channels cnl = mCatalog.channels[0];
        mChanelSelect = cnl;
        if (pos == -1 && mCatalog != null && mCatalog.channels.length > 0) {
            // Uses the catalog's first channel, not the first row of the reordered list. Example:
            // catalog [7 restricted, 5 allowed] is listed as [5, 7], so position 1 is focused.
            pos = mChannels.getPositionId(cnl.getId());
        }

        if (pos != -1) {

            mChannelsView.scrollToPosition((int) pos);
            JViewHolder jv = (JViewHolder) mChannelsView.findViewHolderForAdapterPosition((int) pos);
            // If the row is not laid out right after scrolling, nothing is focused and no guide is
            // shown; unlike focus, this does not retry.
            if (jv != null) {
                bSelfActive = false;
                jv.itemView.requestFocus();
                showGuidesReal(cnl.getId());
            }
        }
        return false;
    }

    /**
     * Выбрать текущий канал
     */
    @Override
    public boolean focus(){
        updateScroll();
        // Defaults to 0 when nothing has been played.
        int cnl_id = GlobalVar.GlobalVars().getPrefInt("lastPlayChannel",0);
        Log.i(TAG,"focus:"+cnl_id);
        if(mChannels!=null){
            long pos =mChannels.getPositionId(cnl_id);
            // An id missing from this list falls back to the catalog's first channel.
            if (pos ==-1 && mCatalog!=null && mCatalog.channels.length>0){
                pos =mChannels.getPositionId( mCatalog.channels[0].getId() );
                cnl_id = (int) mCatalog.channels[0].getId();
            }

            if(pos !=-1){

                mChannelsView.scrollToPosition((int) pos);

                // scrollToPosition does not lay out at once, so the holder can still be null here.
                JViewHolder jv = (JViewHolder)mChannelsView.findViewHolderForAdapterPosition((int)pos);
                if(jv!=null){
                    bSelfActive = false;
                    jv.itemView.requestFocus();
                    showGuidesReal(cnl_id);

                    // When playback is not live, the guide takes focus 100 ms later and
                    // bSelfActive then returns to true; during live playback focus stays on the
                    // channel row.
                    if(!Channels.bPlaybackLive) {
                        mChannelsView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                itm.focus();
                                itm.updateScroll();
                                bSelfActive = true;
                            }
                        }, 100);
                    }else{
                        bSelfActive = true;
                    }
                }else{
                    // Список еще не отрисован, повторим позже
                    mChannelsView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                             focus();
                        }
                    }, 100);
                }
            }
        }
        return false;
    }

    @Override
    protected void onEvent(String action, long value,Intent intent) {
        switch (action) {
            case "returnToChanel":
            case "selectChannels":

                // Falls back to the adapter's focused item when no channel has been selected yet.
                if (mChanelSelect == null) {
                    mChanelSelect = (Channels) mChannels.getFocusedObj();
                }
                updateScroll();
                // The value is overwritten and the case falls through, so both events reuse the
                // focus restore of emptyList.
                value = R.id.epgCannelList;
            case "emptyList":
                // Only an emptyList event for the channel list, or the fall-through above, moves
                // focus back to the selected row or to the list.
                if (value == R.id.epgCannelList && mChanelSelect!=null) {
                    JViewHolder vj = (JViewHolder) mChannelsView.findViewHolderForItemId(mChanelSelect.getId());
                    if(vj!=null){
                        vj.itemView.requestFocus();
                    }else{
                        mChannelsView.focus();
                    }
                    // go to Channel
                }
                break;
            case "channel":
                // A channel change refreshes the state of the visible rows.
                updateChannel();
                break;
        }

    }

    public void reset2(){
        // An existing adapter is cleared; without one, the list is built by load for the category
        // id set in onCreate.
        if(mChannels!=null) {
            mChannels.clear();
        }else{load();}

        if(itm !=null && getActivity()!=null){
        }
    }

    protected void updateScroll(){
        if(getActivity()!=null){
            // Scrolls the guide area back to its left edge, then sets top and bottom margins of 40
            // scaled units on the guide container.
            HorizontalScrollView sv = (HorizontalScrollView) getActivity().findViewById(R.id.epgScroll);
            sv.smoothScrollTo(0,0);

            LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.epgGuideList);
            if(layout!=null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                params.setMargins( GlobalVar.scaleVal(0),  GlobalVar.scaleVal(40),0,GlobalVar.scaleVal(40));
                layout.setLayoutParams(params);
            }
        }

    }

    /**
     * Cleared while focus moves onto a channel row and set again once that move, including any
     * guide focus, has finished.
     */
    boolean bSelfActive = true;


}
