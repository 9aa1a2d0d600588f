/*
 * Shows the channel list of one catalog in the guide screen and coordinates with neighbouring
 * panels mostly by sending named events through action and receiving them in onEvent. load builds
 * an adapter for a catalog, placing accessible channels first, and its focus callback stores the
 * focused channel in mChannelsSelect and schedules a guide load through showGuides, which waits
 * 200 ms and cancels any earlier pending load. Requests such as showEpgChannel, selectChannelList
 * and selectChannelListReturn scroll the list and then re-post themselves after short delays until
 * the wanted row is bound and can take focus. mCatalog and mChannelsSelect are shared by these
 * paths and are rewritten by load and SearchChannel; a long press opens a menu for playback and
 * favorites.
 */
package ag.a24h.v4.epg2;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.BaseFragment;
import ag.a24h.dialog.DialogTools;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.EpgChannelHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListVertical;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaredrummler.android.device.DeviceName;

/**
 * Registered in load as the adapter's long-click listener, so onLongClick receives the pressed
 * row's holder.
 */
public class EpgChannel extends BaseFragment implements ApiViewAdapter.OnLongClickListener {
    public static final String TAG = "EpgChannel";

    protected ListVertical mChannelsView;    //Список каналов

    protected ApiViewAdapter mChannelsAdapter;

    /**
     * Channel last focused, matched by load or found by SearchChannel; drawChannel, showGuides,
     * selectGuideList and the F7 key read it, and it stays null until one of those paths sets it.
     */
    protected Channel mChannelsSelect;
    /**
     * Catalog whose channels are shown; load reassigns it on every call, to null if DataMain has
     * no catalog for the id, and SearchChannel replaces it with the catalog holding a searched
     * channel.
     */
    protected Categorie mCatalog;
    /**
     * Offset added to the scroll target on each showEpgChannel retry and negated after use, so
     * targets swing around the channel; at position 10 the tries go to 12, 8, 12 and so on.
     */
    protected int  dx = 2;
    /**
     * Counts showEpgChannel retries; it is reset to 0 when the row takes focus or once 50 retries
     * have passed.
     */
    protected int  nEpgRetry = 0;

    /**
     * Holds the pending guide load so a newer selection, or a move to the guide list, can cancel
     * it before it runs.
     */
    protected Handler mShowGuides = new Handler();
    protected Runnable runShowGuides;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_epg2_channel, container, false);
        init();

        mChannelsView = mMainView.findViewById(R.id.channelList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mChannelsView.setLayoutManager(linearLayoutManager);

        // The catalog id is read from the "selectCatalog" pref with 8 as default; updateChannel
        // stores it, and channel key 0 makes load preselect GlobalVar's last channel.
        int nCat = GlobalVar.GlobalVars().getPrefInt("selectCatalog", 8);
        load(nCat, 0, false);

      // Pressing right inside the list moves to the guide list of the selected channel through
      // selectGuideList.
      mChannelsView.setOnDelegate(new ListVertical.listDelegate() {
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
          return false;
        }

        @Override
        public boolean onRight() {
          selectGuideList();
          return true;
        }

        @Override
        public boolean onLeft() {
          return false;
        }

        @Override
        public boolean onDown() {
          return true;
        }

        @Override
        public boolean onUp() {
          return true;
        }
      });

        return mMainView;
    }

    /**
     * Narrows the panel to a scaled width of 561 and hides the closed-state view; the null checks
     * let events call it before the layout exists.
     */
    protected void showChannels() {
        if( mMainView != null && mMainView.findViewById(R.id.channelsView) != null) {
            Log.i(TAG, "showChannels");
            mMainView.findViewById(R.id.channelsView).getLayoutParams().width = GlobalVar.scaleVal(561);
            mChannelsView.setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.closeState).setVisibility(View.GONE);
        }
    }

    /**
     * Widens the panel to a scaled width of 621 and shows the closed-state view; the list itself
     * is not hidden here.
     */
    protected void hideChannels() {
        Log.i(TAG, "hideChannels");
        mMainView.findViewById(R.id.closeState).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.channelsView).getLayoutParams().width = GlobalVar.scaleVal(621);
    }

    /**
     * Drops any guide load still waiting in mShowGuides, so it cannot run after focus has moved to
     * the guide list, then announces the selected channel's id.
     */
    protected void selectGuideList() {
      if (runShowGuides != null)
        mShowGuides.removeCallbacks(runShowGuides);

      if (mChannelsSelect != null)
        action("selectGuideList", mChannelsSelect.getId());
    }

  /**
   * Left asks for the category list of the current catalog, right is consumed so the list keeps
   * focus, and F7 reloads the guide of the selected channel but still returns false.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_LEFT:    // выбор категории
          Log.i(TAG,  "selectCategory:" + mCatalog.getId());
          action("selectCategory", mCatalog.getId());
          return true;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          return true;
        case KeyEvent.KEYCODE_F7:
          if( mChannelsSelect != null ) {
            showGuides(mChannelsSelect.getId());
          }
          break;
      }
    }
    return false;
  }

    @Override
    protected void onEvent(String name, long id, Intent intent) {
        // Used only by selectChannelList, where it stays 0 when the last channel is not in the
        // catalog, so the list scrolls to the top.
        int pos = 0;

        switch (name) {
            // Acts only when the event id is the selected channel, then refocuses it with the
            // retry count starting at 0.
            case "returnPacket":
                //смена пакета возвращение к выбору канала
                if(mChannelsSelect != null && mChannelsSelect.getId() == id){
                    selectChannel(true,mChannelsSelect.getId(),0);
                }
                break;
            case "showChannels":
                // показать панель каналов
                showChannels();
                break;
            // For the catalog already shown, scrolls near the last played channel, or near the
            // first adapter item if that channel is not in it; any other id switches catalog and
            // reloads with no focus.
            case "showCategory":
                //показать каталог
                if(mCatalog != null && mCatalog.getId() == id){
                    long channel_id = GlobalVar.GlobalVars().getPrefInt("channel",1);
                    channel_id = mCatalog == null || mCatalog.existChannel(channel_id)  ? channel_id : mChannelsAdapter.getItemId(0);
                    scrollTo(channel_id);
                }else{
                    mCatalog = DataMain.instanse().getCatalog(id);
                    load(id,0, false);
                }
                break;
            // Shows the list and focuses the row of id; if the row is not yet bound, it reloads
            // with focus, scrolls to its position and re-posts this event every 100 ms until the
            // holder exists.
            case "selectChannelListReturn":
              action("showChannels", 0);
              mMainView.findViewById(R.id.channelList).setVisibility(View.VISIBLE);
                showChannels();
                if(mCatalog != null && mCatalog.existChannel(id)){
                    ApiViewAdapter.activeAdapter = mChannelsAdapter;
                    JViewHolder jViewHolder = (JViewHolder) mChannelsView.findViewHolderForItemId(id);
                    if( jViewHolder == null ) {
                      load(mCatalog.getId(),id,true);
                      long  _id =mChannelsAdapter.getPositionId(id);
                      mChannelsView.scrollToPosition((int)_id);
                      new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                          action("selectChannelListReturn", id);
                        }
                      }, 100);
                      break;
                    }
                    jViewHolder.itemView.requestFocus();
                }else {
                    SearchChannel(id, true, true);
                }
                break;
            // Selects the channel from the current catalog, or finds it elsewhere without
            // reloading the list (is_key false), then shows its name and widens the panel.
            case "hideChannels":
                //скрыть каналы
                if(mCatalog != null && mCatalog.existChannel(id)) {
                    mChannelsSelect = mCatalog.getChannel(id);
                }else {
                    SearchChannel(id,false, false);
                }
                drawChannel();
                hideChannels();
                break;
            // Without the live playback-guide flag, focuses the last played channel from the
            // "channel" pref; with it, selects the channel of DataMain's current guide instead.
            case "showEpgChannel":
                //автоматический выбор канала
                if (Channel.bPlaybackGuideLive == false) {
                    showChannels();
                    long lastChannel = GlobalVar.GlobalVars().getPrefInt("channel", 1);
                    if (mCatalog.existChannel(lastChannel)) {
                        JViewHolder jViewHolder = (JViewHolder) mChannelsView.findViewHolderForItemId(lastChannel);
                        if( jViewHolder != null ) {
                            ApiViewAdapter.activeAdapter = mChannelsAdapter;
                            if (jViewHolder.itemView.requestFocus()) {
                                nEpgRetry = 0;
                                final long idUpdateScroll = lastChannel;
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        action("updateScroll", idUpdateScroll);
                                    }
                                }, 500);
                                break;
                            }
                        }

                        // Example: the channel is at position 10 and dx is 2, so the list scrolls
                        // to 12 and dx becomes -2; the target is kept between 0 and count-1.
                        int ddx = mChannelsAdapter.getPositionId(lastChannel);
                        if( (ddx = ddx+dx) < 0) {
                          ddx = 0;
                        }
                        dx=-dx;
                        int count = mChannelsAdapter.getItemCount();
                        if(ddx >= count) {
                          ddx =  count-1;
                        }
                        mChannelsView.scrollToPosition(ddx);

                        // This repeats every 100 ms, at most 50 times and only while the view
                        // exists, until the row for lastChannel is bound and accepts focus.
                        // Alternating the scroll target nudges the list so the row gets laid out.
                        final long CHANNEEL_ID = lastChannel;
                        if (nEpgRetry++ < 50) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (getView() == null) return;
                                action("showEpgChannel", CHANNEEL_ID);
                            }
                        }, 100);
                        } else nEpgRetry = 0;

                        action("hideCategory", 1);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                            }
                        }, 500);
                    }else{
                        // The search switches mCatalog and reloads with focus, and the event is
                        // posted again only when the new catalog holds the channel; the handler
                        // rereads the pref each time, so the passed id is only forwarded.
                        SearchChannel(lastChannel,true,true);
                        final long CHANNEEL_ID = id;
                        if (mCatalog != null && mCatalog.existChannel(lastChannel))
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                action("showEpgChannel", CHANNEEL_ID);
                            }
                        }, 100);
                    }

                } else {
                    // Both branches below do the same thing: select the guide's channel, show its
                    // name and widen the panel, then show its guide and hide the category list.
                    action("loadEpgGuide", GlobalVar.GlobalVars().getPrefInt("channel",1));
                    Schedule guide = DataMain.instanse().getGuide();
                    if (guide != null) {
                        if(mCatalog != null && mCatalog.existChannel(guide.channel_id)) {
                            mChannelsSelect = DataMain.instanse().get(guide.channel_id);
                            drawChannel();
                            hideChannels();
                        }else {
                            mChannelsSelect = DataMain.instanse().get(guide.channel_id);
                            drawChannel();
                            hideChannels();
                        }

                        action("showEpgGuide", guide.channel_id);
                        action("hideCategory", 1);
                    }

                }
                break;
            case "selectChannelList":
                // An empty catalog sends focus back to the category list.
                if( mCatalog.channels.length == 0) {
                    action("selectCategory", mCatalog.getId() );
                }

                else {
                    ApiViewAdapter.activeAdapter = mChannelsAdapter;

                    JViewHolder select = null;
                    long  lastChannel = GlobalVar.GlobalVars().getPrefInt("channel",1);
                    Log.i(TAG, "selectChannelList:" + lastChannel);

                    if (mCatalog.existChannel(lastChannel)) {
                        action("loadEpgGuide", lastChannel);
                        pos = ((ApiViewAdapter) mChannelsView.getAdapter())
                                .getPositionId(lastChannel);
                        select =  (JViewHolder) mChannelsView
                                .findViewHolderForItemId(lastChannel);
                    }
                    else
                        select =  (JViewHolder) mChannelsView
                                .findViewHolderForAdapterPosition(0);

                    // A first request (id 0) whose row is not bound scrolls to it and retries once
                    // with id 2; that second try does nothing if the row is still missing.
                    if ( select == null && id == 0 ) {
                        mChannelsView.scrollToPosition(pos);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action("selectChannelList", 2);
                            }
                        }, 100);
                    }
                    else if (select != null) {
                        select.itemView.requestFocus();
                    }
                }
                break;
            case "channel":
                updateChannel(id);
                break;
        }
    }

    /**
     * Refreshes each bound channel row; a channel other than the selected one then either stores
     * the current catalog as "selectCatalog" or is searched in other catalogs and loaded without
     * focus.
     */
    protected void updateChannel(long id) { //обновление состояния каналов
        for (int i = 0; i < mChannelsView.getChildCount(); i++) {
            View view = mChannelsView.getChildAt(i);
            RecyclerView.ViewHolder viewHolder = mChannelsView.getChildViewHolder(view);
            if( viewHolder instanceof EpgChannelHolder ){
                ((EpgChannelHolder)viewHolder).updateState();
            }
        }

        if (mChannelsSelect != null && id == mChannelsSelect.getId() )  return;
        if (mCatalog != null && mCatalog.existChannel(id)) {
            GlobalVar.GlobalVars().setPrefInt("selectCatalog", (int) mCatalog.getId());
            for (int i = 0; i < mChannelsView.getChildCount(); i++) {
                View view = mChannelsView.getChildAt(i);
                RecyclerView.ViewHolder viewHolder = mChannelsView.getChildViewHolder(view);
                if( viewHolder instanceof EpgChannelHolder ){
                    ((EpgChannelHolder)viewHolder).updateState();
                }
            }

        } else SearchChannel(id, false, true);
    }

    /**
     * Scans the catalogs in order, skipping id 16, and takes the first one containing the channel:
     * it sets selection and catalog, announces updateCatalog, and reloads the list only when
     * is_key is set; with no match, state stays unchanged.
     */
    public void SearchChannel(long id, boolean focus, boolean is_key) { //Поиск канала
        Categorie[] catalogs = DataMain.instanse().getCatalogs();
        if (catalogs == null) return;

        for(Categorie catalog:catalogs){
            if(catalog.getId() == 16) continue;
            if(catalog.existChannel(id)){
                mChannelsSelect = catalog.getChannel(id);
                mCatalog = catalog;
                action("updateCatalog", catalog.getId());
                if (is_key) {
                    load(catalog.getId(), id, focus);
                }
                break;
            }
        }
    }

    public void load(long id_catalog,long channel_key,boolean focus){ //Отрисовка канала по каталогу
        // A channel key of 0 means the last played channel from GlobalVar.
        long channel_id = channel_key==0?GlobalVar.GlobalVars().lastChannel():channel_key;
        mCatalog = DataMain.instanse().getCatalog(id_catalog);
        if(mCatalog == null || mCatalog.channels==null) return;
        // Two passes fill an array the size of the catalog, so each channel lands once: accessible
        // ones first, then the rest, each group in catalog order, e.g. [A no, B yes, C yes]
        // becomes [B, C, A].
        Channel channels[] = new Channel[mCatalog.channels.length];
        boolean find = false;
        int i = 0;

        for (Channel channel: mCatalog.channels){
            if(channel.getId()==channel_id){
                mChannelsSelect = channel;
                drawChannel();
                find = true;
            }
            if(channel.access()){
                channels[i++]= channel;
            }
        }

        for (Channel channel: mCatalog.channels){
            if(!channel.access()) {
                channels[i++] = channel;
            }
        }

        // When the wanted channel is absent, the adapter starts on the first channel in the new
        // order, or 0 for an empty catalog.
        if( !find )
          channel_id =  channels.length > 0 ? channels[0].id : 0;
      int pos[] = {0};
        // On each focus or click, hides categories and shows the list; an unselected row becomes
        // the selection and schedules its guide, unless updateFocus reports handled, and an
        // already selected row is only stored; a click then plays, and other types reschedule the
        // guide.
        mChannelsAdapter = new ApiViewAdapter<Channel>(channels, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject catalog, FocusType type) {
                Log.i(TAG, "Focus: mChannels ");

                action("hideCategory",0);
                action("showChannels", 0);
                if (view == null) return;
                if( !view.isSelected() ) {
                  showGuides(catalog.getId());
                  mChannelsSelect = (Channel)catalog;
                  if (mChannelsAdapter.updateFocus()) {
                    return;
                  }
                  view.setSelected(true);
                }
                else
                  mChannelsSelect = (Channel)catalog;

                if ( type == FocusType.click)
                  startPlayback(mChannelsSelect);
                else
                  showGuides(catalog.getId());
            }
        }, EpgChannelHolder.class, channel_id, focus);

        mChannelsView.setAdapter(mChannelsAdapter);
        mChannelsAdapter.setOnLongClickListener(this);

    }
    /**
     * Only when playBack reports success does it hide the catalog, show the player and clear the
     * active adapter; the player controls are requested 100 ms later.
     */
    protected void startPlayback(Channel channel ) {
      if( channel.playBack(0, false, true)) {
        action("hideCatalog",0);
        action("showPlayer",0);
        ApiViewAdapter.activeAdapter = null;
        new Handler().postDelayed(new Runnable() {
          public void run() {
            action("showPlayerControls",0);
          }
        }, 100);
      }
    }
    /**
     * Scrolls to the channel's position plus the list's scroll margin, capped at the last item
     * (position 20, margin 3, 22 items gives 21); with bFocused it retries focus every 100 ms,
     * nShow counting up to 50.
     */
    protected void selectChannel(final boolean bFocused , final long lastChannel, int nShow) { //поиск канала
        int pos = mChannelsAdapter.getPositionId(lastChannel);
        if(pos + mChannelsView.scroll >= mChannelsAdapter.getItemCount()){
            pos = mChannelsAdapter.getItemCount()-1;
        }else{
            pos = pos + mChannelsView.scroll;
        }
        mChannelsView.scrollToPosition(pos);
        Log.i(TAG, "Search auto:"+pos +" count:"+ mChannelsAdapter.getItemCount());
        if (bFocused) {
            JViewHolder jViewHolder = (JViewHolder) mChannelsView.findViewHolderForItemId(lastChannel);
            if( jViewHolder == null || !jViewHolder.itemView.requestFocus()){
              if( nShow < 50 ) {
                final int FnShow = nShow;
                new Handler().postDelayed(new Runnable() {
                  public void run() {
                    selectChannel(bFocused,lastChannel, FnShow+1);
                  }
                }, 100);
              }
              return;
            }
            jViewHolder.focus(true);
        }
    }

  /**
   * Aims five rows past the channel, capped at the last item, and smooth-scrolls there after 100
   * ms; a target of 0 is skipped.
   */
  protected void scrollTo(long channel_id) {
    final int[] p = new int[1];
    p[0] = mChannelsAdapter.getPositionId(channel_id) + 5;
    if (p[0] >= mChannelsAdapter.getItemCount())  p[0] = mChannelsAdapter.getItemCount() - 1;
    if (mChannelsView == null) return;
    new Handler().postDelayed(new Runnable() {
      public void run() {
        Log.i(TAG, "VP:NULL");
        if (p[0] > 0)
          mChannelsView.smoothScrollToPosition(p[0]);
      }
    }, 100);
  }


    /**
     * Writes the selected channel's name into the header; without a selection the header is left
     * as it is.
     */
    protected void drawChannel(){
        if(mChannelsSelect==null) {

            return;
        }

        TextView selectChannels = mMainView.findViewById(R.id.selectChannels);
        selectChannels.setText(mChannelsSelect.name);
    }


    /**
     * Clears the guide at once, even with no selection, then loads it after 200 ms; each call
     * cancels the earlier pending runnable, so fast scrolling loads only the last channel. The
     * device check picks between two runnables with the same delay and body.
     */
    protected void showGuides(final long channel_id) { //отображение гуиды
        action("clearEpgGuide", channel_id);
        if(mChannelsSelect==null){
            return;
        }

        drawChannel();
        mChannelsSelect.backLoad = false;
        if ( runShowGuides != null )
          mShowGuides.removeCallbacks(runShowGuides);
        if ( DeviceName.getDeviceName()
          .equals("NVIDIA SHIELD Android TV") ) {
          mShowGuides.postDelayed(runShowGuides = new Runnable() {
            @Override
            public void run() {
              runShowGuides = null;
              Log.i(TAG, "showEpgGuide:" + channel_id);
              action("loadEpgGuide", channel_id);
            }
          }, 200);
        }
        else {
          mShowGuides.postDelayed(runShowGuides = new Runnable() {
            @Override
            public void run() {
              runShowGuides = null;
              Log.i(TAG, "showEpgGuide:" + channel_id);
              action("loadEpgGuide", channel_id);
            }
          }, 200);
        }
    }

  /**
   * Offers the delete menu for a favorite and the action menu otherwise; item 1 removes or adds
   * the pressed channel as a favorite and then reloads the catalog, and item 2 adds
   * mChannelsSelect, not the pressed channel, before playing it.
   */
  @Override
  public boolean onLongClick(JViewHolder holder) {
    Channel channel = (Channel) holder.data();
    Name menu[] = Name.fromStrings(
      getResources().getStringArray(
       Channel.isFav(channel) ? R.array.channel_delete : R.array.channel_action));
    DialogTools.select(getActivity().getResources().getString(R.string.channel_management, channel.name), menu, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ((PlayActivity) getActivity()).restoreView();
        switch (which) {
          case 0:
            startPlayback(channel);
            break;
          case 1: // удалить из избраного
            if( Channel.isFav(channel) ) {
              Users.favoritesDelete(Channel.Fav(channel).favorite.id, new Program.LoaderOne() {
                @Override
                public void onLoad(Program program) {
                  Channel.favorites(new Channel.Loader() {
                    @Override
                    public void onLoad(Channel[] channels) {
                      mChannelsAdapter.notifyDataSetChanged();
                      // After removal, the favorites list is fetched again and the catalog is
                      // reloaded, focusing the last played channel; the error callbacks do
                      // nothing.
                      load(mCatalog.getId(),0,true);
                    }
                    @Override
                    public void onError(int errno, Message error) {
                    }
                  });
                }
                @Override
                public void onError(int errno, Message error) {
                }
              });
            }
            else {
              Users.favorites(channel, new Channel.LoaderOne() {
                @Override
                public void onLoad(Channel channel) {
                  Channel.favorites(null);
                  // After adding, the catalog is reloaded with focus on the channel returned by
                  // the server.
                  load(mCatalog.getId(),channel.getId(),true);

                }
                @Override
                public void onError(int errno, Message error) {
                }
              });
            }
            break;
          case  2:  // Добавить в закладки
            if( Channel.isFav(channel) == false ) {
              Users.favorites(mChannelsSelect, new Channel.LoaderOne() {
                @Override
                public void onLoad(Channel channel) {
                  Channel.favorites(null);
                  startPlayback(mChannelsSelect);
                }

                @Override
                public void onError(int errno, Message error) {

                }
              });
            }
            break;
        }
      }
    });
    return true;
  }

}
