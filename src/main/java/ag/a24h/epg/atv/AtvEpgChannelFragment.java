/*
 * Shows the channels of one category in a vertical grid on the EPG screen and keeps that list in
 * step with the category panel, the schedule panel and the player. Other panels drive it through
 * named events handled in onEvent, and it answers by passing events with a channel id, and often
 * the channel, to action(...). The flag in focus records whether this list owns input, and focus
 * events and schedule requests are dropped while it is false. The panel is either expanded (width
 * 560, parent at translation 0) or collapsed (width 670, parent shifted left by 610, title and
 * close marker shown). A long press opens a menu to play a channel or change its favorite state.
 */
package ag.a24h.epg.atv;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.Users;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.BooleanTrigger;
import ag.a24h.dialog.DialogTools;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.VerticalGrid;
import ag.a24h.widgets.presenter.CommonPresenter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class AtvEpgChannelFragment extends Base24hFragment {

    private final static String TAG = AtvEpgChannelFragment.class.getSimpleName();


    /**
     * Index in channels of the selected channel, or -1 when its id is not in the list;
     * dispatchKeyEvent uses it to detect the first and last rows.
     */
    private int position =0;
    private VerticalGrid verticalGridSupportFragment;
    private View mClose;
    private TextView mSelectChannel;
    private View mList;
    /**
     * Holder of the last selected cell, cast to CommonPresenter.CommonViewHolder when a favorite
     * change or a "channel" event needs the cell redrawn.
     */
    private Presenter.ViewHolder currentViewHolder;

    /**
     * True while the channel list has input; channel_focus events and delayed schedule requests
     * act only while it is set.
     */
    private final BooleanTrigger focus = new BooleanTrigger();
    /**
     * Duration in milliseconds of the slide animations in hide_channel and return_channel.
     */
    private final static int timeHide = 300;

    /**
     * Category whose channels are shown; reset to null while a new list is being loaded and set
     * again once the adapter has the new data.
     */
    private Categorie mCatalogCurrent;
    /**
     * Runs the delayed schedule request; runShowSchedule holds the last posted runnable so it can
     * be removed before a newer one is posted.
     */
    private final Handler showSchedule = new Handler();
    /**
     * Channel whose title is shown and whose schedule is requested; set from focus events, from
     * the playing channel or by showChannelTitle.
     */
    Channel current;
    private Runnable runShowSchedule;

    public AtvEpgChannelFragment() {
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_atv_epg_channel, container,false);
        init();

        mClose = mMainView.findViewById(R.id.closeState);
        mClose.setVisibility(View.GONE);
        mSelectChannel = mMainView.findViewById(R.id.selectChannels);
        mList = mMainView.findViewById(R.id.channelList);

        setup();

        return mMainView;
    }


    private void setup() {
        // The grid is a child fragment declared in the layout; the listeners are attached only
        // when it is found.
        verticalGridSupportFragment = (VerticalGrid) getChildFragmentManager()
                .findFragmentById(R.id.channelGridList);

        if (verticalGridSupportFragment != null) {
            // On selection, store the holder and row index and raise channel_focus with the
            // channel attached; that event comes back through onEvent and is acted on only while
            // focus is true.
            verticalGridSupportFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item == null) return;
                currentViewHolder = itemViewHolder;
                Channel channel = (Channel) item;
                position = getPosition(channel.getId());
                GlobalVar.GlobalVars().action("channel_focus", channel.getId(),channel);
            });

            // A click raises channel_play with the id only; onEvent looks the channel up again in
            // channels before playing it.
            verticalGridSupportFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                Channel network = (Channel) item;
                GlobalVar.GlobalVars().action("channel_play", network.getId());
            });

        }
    }

    /**
     * Sorted channels of mCatalogCurrent in the same order as the adapter, so an index from
     * getPosition is also a grid position.
     */
    private Channel[] channels;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the key. Up on row 0 and down on the last row are consumed so
        // focus stays in the grid; with 5 channels, down at position 4 is swallowed. Down is also
        // consumed when no list is loaded, and left and right are always consumed.
        int action = event.getAction();
        boolean flag = false;
        if (action == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (position == 0) flag = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (channels == null || position == (channels.length - 1)) flag = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left hands input back to the category list and clears focus, so pending
                    // schedule requests and later focus events are ignored.
                    if( mCatalogCurrent != null) {
                        action("show_category", mCatalogCurrent.getId());
                        focus.setValue(false);
                    }
                    flag = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right moves to the schedule of the current channel, if there is one.
                    if(current != null)
                        action("epg_select_channel", current.getId(),current);
                    flag = true;
                    break;
            }
        }

        if (flag || super.dispatchKeyEvent(event))  return true;
        return false;
    }

    /**
     * Linear search of channels by id; returns null when no list is loaded or the id is absent.
     */
    private Channel getItem(long id){
        if( channels!= null) {
            for( Channel ch : channels){
                if(ch.getId() == id) {
                    return ch;
                }
            }
        }
        return null;
    }

    @Override
    protected void onEvent(String event, long Id, Intent data) {
        super.onEvent(event, Id,data);
        switch (event){
            case "show_channels":
                Log.i(TAG,"show_channels:"+ Id);
                showChannels(Id);
                break;
            case "show_channels_focus":
                Log.i(TAG,"show_channels_focus:"+ Id);
                show_channels_focus(Id);
                break;
            case "epg_select_category":
                Log.i(TAG,"epg_select_category:"+ Id);
                // Ignored until a category is loaded; with an empty list the method returns,
                // because focusList reads the first channel.
                if(mCatalogCurrent == null) break;
                if( channels == null || channels.length ==0 ) {
                    return;
                }
                // Only an event naming the category shown here moves input into the list.
                if( Id == mCatalogCurrent.getId()){
                    focus.setValue(true);
                    focusList();
                    channel_focus(Id);
                }
                break;

            case "return_channel":
                Log.i(TAG,"return_channel:"+ Id);
                // Input and visibility are restored before return_channel slides the panel back.
                focus.setValue(true);
                mList.setVisibility(View.VISIBLE);
                return_channel(Id);
                break;

            case "channel":
                Log.i(TAG,"channel:"+ Id);
                updateChannel();
                break;

            case "channel_focus":
                if(focus.getValue()) {
                    Log.i(TAG,"channel_focus:"+ Id);
                    // The channel sent with the event arrives as the serializable extra "obj".
                    current = (Channel) data.getSerializableExtra("obj");
                    channel_focus(Id);
                }
                break;

            case "channel_play":
                Log.i(TAG,"channel_play:"+ Id);
                // An id not in the current list gives null, which startPlayback ignores.
                Channel channel = getItem(Id);
                startPlayback(channel);
                break;

            case "hide_channel":
                focus.setValue(false);
                // Focus is always cleared, but the collapse runs only when the list is visible, so
                // repeated hide events do not restart it.
                if (mList.getVisibility() == View.INVISIBLE) break;
                Log.i(TAG,"hide_channel:"+ Id);
                mList.setVisibility(View.INVISIBLE);
                hide_channel(Id);
                break;

            case "channel_fav":
                // A favorite change is applied only when it names the current channel.
                if( current != null && Id == current.getId()){
                    fav(false);
                }
                break;

            case "channel_click_long":
                Log.i(TAG,"channel_click_long:"+ Id);
                if(current != null) {
                    if (Id == current.getId()) {
                        channel_click_long();
                    }
                }
                break;

        }
    }

    /**
     * Redraws the last selected cell, for example after the channel's data changed.
     */
    private void updateChannel(){
        if( currentViewHolder == null ) return;
            ((CommonPresenter.CommonViewHolder)currentViewHolder).update();
    }

    /**
     * playBack(0, false, true) reports whether playback started. Only then is the category saved
     * in the "selectCatalog" preference, the catalog hidden and the player shown. Player controls
     * are requested 100 ms later, after showPlayer has been sent.
     */
    final void startPlayback(Channel channel ){
        if(channel == null ) return;
        if (channel.playBack(0, false,true)) {

            if(mCatalogCurrent != null) {
                GlobalVar.GlobalVars().setPrefInt("selectCatalog", (int)mCatalogCurrent.getId());
            }

            action("hideCatalog", 0);
            action("showPlayer", 0);
            new Handler().postDelayed(() -> action("showPlayerControls", 0), 100);
            if(mCatalogCurrent != null) {
                GlobalVar.GlobalVars().setCategory(mCatalogCurrent.id);
            }
        }
    }


    /**
     * Precondition: channels is non-empty. Defaults to the first channel but prefers the playing
     * channel when it is in this list, selects its row and hides the category panel; a missing
     * grid or category ends in the caught NullPointerException.
     */
    private void focusList(){

        Channel playBackChannels = DataMain.instance().getChannel();
        current = channels[0];

        if( playBackChannels != null ) {
            if( getPosition(playBackChannels.getId()) != -1 ) {
                current = playBackChannels;
            }
        }

        try {

            verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(current.getId()));

            action("hide_category", mCatalogCurrent.getId());

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Index of the channel with that id, or -1. With ids [7, 12, 30], id 12 gives 1 and id 5 gives
     * -1.
     */
    private int getPosition( long id){
        if( channels != null) {
            int i = 0;
            for (Channel ch : channels) {
                if (ch.id == id) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    /**
    * присвоить список каналов из id категории
    * присвоить текущий канал
     * расчитать его позицию в списке каналов
    * */
    private void show_channels_focus(long id) {

        // Cleared first so the category stays null while the list is being replaced.
        mCatalogCurrent = null;

        Categorie _category = DataMain.instance().getCatalog(id);

        channels = _category.getSortList();

        // заполняем gridList
        ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).setData(channels);

        mCatalogCurrent = _category;

        // текущий канал из Global
        Channel playBackChannels = Channel.current;

        // Together with the next check, current ends up equal to the playing channel whenever it
        // was null or differed; with current id 12 and playing id 30, current becomes channel 30.
        if( current == null ) {
            current = playBackChannels;
        }

        if( current != null && (playBackChannels == null || current.getId() != playBackChannels.getId()) ) {
            current = playBackChannels;
        }

        // текущая передача в архивном канале или просто с EPG
        if( playBackChannels == null || Channel.bPlaybackLive || playBackChannels.archived_days == 0) {
            focus.setValue(true);
            mList.setVisibility(View.VISIBLE);
            mList.requestFocus();
            new Handler().postDelayed(() -> {
                if(current != null)
                    verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(playBackChannels.getId()));
            },10);

            mMainView.getLayoutParams().width = GlobalVar.scaleVal(560);
            ((View)mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(0)).setDuration(0).start();
            current = playBackChannels;
            if( playBackChannels != null) {
                action("return_channel", current.getId(), current);
                action("show_schedule",playBackChannels.getId(), playBackChannels);
            }
        } else {
            // During archive playback the list starts collapsed with the playing channel's title.
            // After 500 ms it raises epg_select_channel_archive and collapses without animation.
            if( playBackChannels != null) {
                focus.setValue(false);
                showChannelTitle(playBackChannels.getId());
                Log.i(TAG, "epg_select_channel_archive:" + playBackChannels.name );
                new Handler().postDelayed(() -> {
                    if(current != null)  {
                        action("epg_select_channel_archive", current.getId(), current);
                        hide_channel_quick(current.getId());
                    }}
                    ,500);
            }
        }
        // Drops a schedule request still pending from the previous list.
        if(runShowSchedule != null )
            showSchedule.removeCallbacks(runShowSchedule);
    }

    /**
     * Same collapsed layout as hide_channel, but the translation is set at once instead of
     * animated.
     */
    private void hide_channel_quick(long id){
        mClose.setVisibility(View.VISIBLE);
        mMainView.getLayoutParams().width = GlobalVar.scaleVal(670);
        showChannelTitle(id);
        ((View)mMainView.getParent()).setTranslationX( GlobalVar.scaleVal(- 610));
    }

    /**
     * Collapses the panel: the close marker shows, width grows to 670, the title is set and the
     * parent slides left by 610 over timeHide milliseconds.
     */
    private void hide_channel(long id){
        mClose.setVisibility(View.VISIBLE);

        mMainView.getLayoutParams().width = GlobalVar.scaleVal(670);
        showChannelTitle(id);

        ((View)mMainView.getParent()).animate()
                .translationX(GlobalVar.scaleVal(- 610))
                .setDuration(timeHide)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    /**
    * присвоить список каналов из id категории
    * прокрутить до текущего канала
     * расчитать его позицию в списке каналов
    * */
    private void showChannels(long id) {

        // Reloads the list without changing focus or current; if the grid has no adapter it
        // returns with mCatalogCurrent left null.
        mCatalogCurrent = null;

        if (verticalGridSupportFragment.getAdapter() == null) return;

        Categorie _category = DataMain.instance().getCatalog(id);

        channels = _category.getSortList();

        // заполняем gridList
        ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).setData(channels);

        mMainView.getLayoutParams().width = GlobalVar.scaleVal(560);

        // прокручиваем до текущего канала
        Channel playBackChannels = DataMain.instance().getChannel();
        if( playBackChannels != null ) {
            // Scrolls only when the playing channel belongs to this category; scrollToPosition
            // moves the view without selecting a row.
            if(_category.existChannel(playBackChannels.id) ) {
                verticalGridSupportFragment.getVerticalGridView().scrollToPosition(getPosition(playBackChannels.getId()));
            }
        }
        mCatalogCurrent = _category;
    }


    /**
     * Sets current to this list's channel with that id; when the id is absent, current becomes
     * null and the title keeps its old text.
     */
    private void showChannelTitle(long ch){
        current = getItem(ch);
        if( current == null) return;
        Log.i(TAG,"showChannelTitle:"+ current.name +" #"+ current.getId());
        mSelectChannel.setText(current.name);
    }

    /**
     * Acts only when the event names the current channel: input goes to the grid, the row is
     * selected, the panel returns to width 560 and slides back to 0.
     */
    private void return_channel(long Id){
        if( current == null) {
            return;
        }
        if(current.getId() != Id ) return;

        verticalGridSupportFragment.getVerticalGridView().requestFocus();
        verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(Id));

        mClose.setVisibility(View.GONE);
        mMainView.getLayoutParams().width = GlobalVar.scaleVal(560);
        showChannelTitle(Id);
        ((View)mMainView.getParent()).animate()
                    .translationX(GlobalVar.scaleVal(0))
                    .setDuration(timeHide)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                    }
            });

    }

    /**
     * position is updated even when current is null. While focused it raises show_schedule_prepare
     * at once, then debounces the full request by 500 ms. If selection crosses three channels
     * within 500 ms, only the last one posts show_schedule.
     */
    private void channel_focus(long Id) {
        position = getPosition(Id);
        if( current == null) {
            return;
        }
        if( focus.getValue()) {
            action("show_schedule_prepare", 0);
        }
        showChannelTitle(current.getId());
        if(runShowSchedule != null )
            showSchedule.removeCallbacks(runShowSchedule);
        showSchedule.postDelayed( runShowSchedule = this::showSchedule, 500);
    }

    /**
     * Focus is checked again when the delay ends, so pressing left within 500 ms of a selection
     * sends no schedule request and no metric.
     */
    private void showSchedule(){
        if( current == null) return; // актуально при выборе ячейки мышкой
        if( focus.getValue()) {
            Metrics.event("select_channel",current.id);
            action("show_schedule", current.id,current);
        }
    }

    /**
     * Redraws the selected cell after the favorites list reloads and, when select is true, moves
     * input back to it after the menu.
     */
    private void updateFav(boolean select){
            if( currentViewHolder == null ) return;
            ((CommonPresenter.CommonViewHolder)currentViewHolder).update();
            if( select) {
                currentViewHolder.view.requestFocus();
            }
        }

    /**
     * Removes the channel from favorites by its favorite record id when it is a favorite,
     * otherwise adds it. On success either path reloads favorites before redrawing, and errors are
     * passed to GlobalVar error with 2L.
     */
    private void fav(boolean select) {
        if( Channel.isFav(current)) {
            Channel favoriteNetwork = Channel.Fav(current);
            if( favoriteNetwork != null ) {
                Users.favoritesDelete(favoriteNetwork.favorite.id, new Program.LoaderOne() {
                    @Override
                    public void onLoad(Program p) {
                        loadFav(select);
                    }

                    @Override
                    public void onError(int errno, Message status) {
                        GlobalVar.GlobalVars().error(status,2L);
                    }
                });
            }
        } else {
            Users.favorites(current, new Channel.LoaderOne() {
                @Override
                public void onLoad(Channel network) {
                    loadFav(select);
                }

                @Override
                public void onError(int errno, Message status) {
                    GlobalVar.GlobalVars().error(status,2L);
                }
            });
        }

    }

    /**
     * Reloads the favorites list, then refreshes the selected cell so its favorite mark matches.
     */
    private void loadFav(boolean select) {
        Channel.favorites(new Channel.Loader() {
            @Override
            public void onLoad(Channel[] objects) {
                updateFav(select);
            }

            @Override
            public void onError(int errno, Message status) {
                GlobalVar.GlobalVars().error(status,2L);
            }
        });
    }

    /**
     * The menu entries come from one of two string arrays, chosen by the current favorite state.
     * Index 0 plays, 1 toggles the favorite and 2 adds to favorites, then plays. Index 2 does
     * nothing when the channel is already a favorite.
     */
    private void channel_click_long() {
        String[] ln = null;
        if( Channel.isFav(current)) {
            ln = getResources().getStringArray(R.array.channel_delete);
        } else {
            ln = getResources().getStringArray(R.array.channel_action);
        }

        Name[] favorites = Name.fromStrings(ln);
        if(getActivity() == null) return;
        Metrics.event("epg_channel_info",current.id);
        DialogTools.select(getActivity().getResources().getString(R.string.channel_management,current.name ),favorites,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The view is restored before the chosen action runs.
                        if(getActivity() == null) return;
                        ((PlayActivity)getActivity()).restoreView();

                        switch (which) {
                            case 0:
                                Metrics.event("epg_channel_play",current.id);
                                startPlayback(current);
                                break;

                            case 1:
                                Metrics.event("epg_toggle_favorite",current.id);
                                fav(true);
                                break;
                            case 2:
                                if(!Channel.isFav(current)) {
                                    Metrics.event("epg_favorite_play",current.id);
                                    Users.favorites(current, new Channel.LoaderOne() {
                                        @Override
                                        public void onLoad(Channel channel) {
                                            // Requests a favorites reload without a loader and
                                            // starts playback without waiting for it.
                                            Channel.favorites(null);
                                            startPlayback(current);
                                        }

                                        @Override
                                        public void onError(int errno, Message status) {
                                            GlobalVar.GlobalVars().error(status,2L);
                                        }
                                    });
                                }
                                break;
                        }
                    }
                });
    }
}
