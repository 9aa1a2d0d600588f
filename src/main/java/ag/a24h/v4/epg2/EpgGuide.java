/*
 * Shows one channel's program schedule as a vertical list and keeps it positioned on a sensible
 * row. Events from onEvent set mChannel, mSelectGuide and nGuideId, then call loadData, which asks
 * the channel for one day of schedule with this fragment as the loader. onLoad either requests a
 * different day (when the day is entirely past or nothing has started yet) or builds a new
 * ApiViewAdapter and, 10 ms later, moves focus to the row named by nGuideId. Focus is placed by
 * delayed retries because rows exist only after the RecyclerView lays them out. A single-thread
 * scheduled executor refreshes visible rows until onDestroyView stops it.
 */
package ag.a24h.v4.epg2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.EpgGuideHolder;
import ag.common.models.JObject;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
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

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EpgGuide extends BaseFragment implements Schedule.Loader , ApiViewAdapter.OnLongClickListener {
    public static final String TAG = "EpgGuide";
    /**
     * Id of the schedule row to focus after the next load; -1 means none, and onLoad then
     * recomputes it from mSelectGuide or the current time.
     */
    protected long nGuideId = -1; //Модуль id для установки
    /**
     * Set to the id of the most recently selected row by the adapter's select callback.
     */
    protected long nGuideSelectId = -1; // ID передачи, выбраной для onSelect
    /**
     * Last row the user selected; when non-null, onLoad builds the adapter in focus mode and keeps
     * this row if it belongs to mChannel.
     */
    protected Schedule mSelectGuide = null;

    protected ListVertical mGuideView;
    protected Channel mChannel;
    protected ApiViewAdapter mGuidesAdapter;


    protected int scroll = 8;
    protected ScheduledExecutorService myScheduledExecutorService;

    boolean isLoading=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_epg2_guide, container, false);
        init();
        mGuideView = mMainView.findViewById(R.id.epgGuideVerticalList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());

        mGuideView.setLayoutManager(layoutManager);


        //Цикл обновления
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Refreshes the visible rows every two minutes, with the first run right away. The task
        // is timed on the executor thread and the refresh itself runs on the main thread.
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                mGuideView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateGuides();
                    }
                });
            }
        }, 0, 2, TimeUnit.MINUTES);

        mGuideView.setOnDelegate(new ListVertical.listDelegate() {
            @Override
            public boolean onLeft() {
                return false;
            }

            @Override
            public boolean onRight() {
                return true;
            }

            @Override
            public boolean onDown() {
                return true;
            }

            @Override
            public boolean onUp() {
                return true;
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return false;
            }
        });

        return mMainView;
    }

    public void clear() {
        if (mGuideView!=null)
            mGuideView.clearSelect();
    }

    /**
     * Each case works from the event name and an id, which is a channel id for every case except
     * "return_epg", where it is a schedule id.
     */
    @Override
    protected void onEvent(String event, long id, Intent data) {
        switch (event){
            case "channel":
                // A new channel drops the old selection so onLoad picks the program airing now;
                // the same channel only redraws row states.
                if (mChannel==null || mChannel.getId()!=id) {
                    mChannel = DataMain.instanse().get(id);
                    mSelectGuide=null;
                    nGuideId=-1;
                    loadData(0, true);
                }else
                    updateGuides();

                break;

            case "guideUpdate":
                updateGuides();
                break;

            case "loadEpgGuide":
                // The adapter is detached first so rows of the previous channel are not shown
                // during the load; an uncached channel is fetched by id before loading today.
                if (mChannel==null || mChannel.getId()!=id) {
                    nGuideId = -1;
                    mChannel = DataMain.instanse().get(id);
                    mGuideView.setAdapter(null);
                    if (mChannel == null) {
                        Channel.one((int) id, new Channel.LoaderOne() {
                            @Override
                            public void onLoad(Channel channel) {
                                mChannel = channel;
                                loadData(0, true);
                            }

                            @Override
                            public void onError(int code, Message error) {

                            }
                        });
                    } else {
                        mSelectGuide=null;
                        nGuideId=0;
                        loadData(0, true);
                    }
                }
                break;

            case "selectGuideList":

                // Nothing to focus when no list has been loaded, so the event is ignored.
                if (mGuidesAdapter==null || mGuidesAdapter.getItemCount()==0)
                    return;

                if (mGuidesAdapter!=null)
                    ApiViewAdapter.activeAdapter=mGuidesAdapter;

                if (mChannel==null || mChannel.getId()!=id)
                    mChannel = DataMain.instanse().get(id);

                selectGuide(true);

                break;

            case "showEpgGuide":
                Schedule item= DataMain.instanse().getGuide();

                // правельный фокус
                if (item!=null && mSelectGuide!=null && mSelectGuide.channel_id==item.channel_id && mChannel.getId()==item.channel_id && mSelectGuide.getId()==item.getId()){
                    JViewHolder holder = (JViewHolder)mGuideView.findViewHolderForItemId(item.getId());
                    if (holder!=null && holder.itemView.requestFocus()){
                        return;
                    }
                }

                ApiViewAdapter.activeAdapter=mGuidesAdapter;

                if (item!=null) {
                    if (mChannel==null || mChannel.getId()!=item.channel_id)
                        mChannel = DataMain.instanse().get(item.channel_id);

                    mSelectGuide = item;
                    nGuideId = mSelectGuide.getId();
                    // Schedule timestamps are in seconds while loadData takes milliseconds, hence
                    // the factor 1000.
                    loadData(mSelectGuide.timestamp*1000L, true);
                    action("hideChannels", id);
                }
                break;

            case "return_epg":
                JViewHolder holder = (JViewHolder)mGuideView.findViewHolderForItemId(id);
                if (holder!=null)
                    holder.itemView.requestFocus();
                break;
        }
    }

    /**
     * Focuses a row by id; when it is not bound yet, scrolls toward it and retries every 100 ms.
     * Example: target at position 20 of 30 items scrolls to 28; at 25 the value 33 exceeds the
     * count, so it scrolls to the last item, 29.
     */
    protected void focusGuide(long id) {
        JViewHolder holder = (JViewHolder)mGuideView.findViewHolderForItemId(id);

        if (holder!=null) {
            mSelectGuide = (Schedule) holder.data();
            loadData(mSelectGuide.timestamp, true);
        } else {
            int nPos = mGuidesAdapter.getPositionId(id);
            int nItems = mGuidesAdapter.getItemCount();
            nPos = ((nItems<nPos+8)?mGuidesAdapter.getItemCount() -1:nPos+8);
            mGuideView.getLayoutManager().smoothScrollToPosition(mGuideView, null, nPos);
            mGuideView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusGuide(id);
                }
            }, 100);
        }
    }

    /**
     * Focuses the program from DataMain.getGuide(), or the row named by nGuideId, and otherwise
     * hands focus back to the channel list.
     */
    protected void selectGuide(boolean bFocused) {
        Schedule guide= DataMain.instanse().getGuide();
        // The global guide belongs to another channel, so the program airing now on this channel
        // is used instead: the item before the first one that starts after now. Example: starts
        // 10:00, 11:00, 12:00 with now 11:30 stops at 12:00 and takes 11:00.
        if (mChannel!=null && guide!=null && guide.channel_id!=mChannel.getId()){
            // Current time in seconds, shifted by TimeFunc.gmt() so it compares with schedule
            // timestamps.
            int now =(int)(System.currentTimeMillis()/1000) + TimeFunc.gmt();
            for (int i=1;i<mGuidesAdapter.getItemCount(); i++){
                Schedule item=(Schedule) mGuidesAdapter.getObjectByPos(i);
                if (item.timestamp>now) {
                    guide = (Schedule) mGuidesAdapter.getObjectByPos(i-1);
                    Log.i(TAG,"mGuidePlay"+guide.program.name);
                    break;
                }
            }
        }

        if (guide!=null) {
            JViewHolder holder = (JViewHolder)mGuideView.findViewHolderForItemId(guide.getId());
            Log.i(TAG,"mGuidePlay"+guide.program.name);
            if (holder!=null) {
                Log.i(TAG,"mGuidePlay"+guide.program.name+" select");
                holder.itemView.requestFocus();
            } else {
                Log.i(TAG,"mGuidePlay"+guide.program.name+" null");
                mGuideView.scrollToPosition(mGuidesAdapter.getPositionId(guide.getId()));
                // With bFocused the method reruns once after 100 ms without it, giving the scroll
                // time to bind the row; that second pass focuses the list itself if the row is
                // still missing.
                if (bFocused)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectGuide(false);
                        }
                    }, 100);
                else
                    mGuideView.requestFocus();
            }
        }else if (nGuideId>0){
                JViewHolder holder = (JViewHolder)mGuideView.findViewHolderForItemId(nGuideId);
                if (holder!=null && holder.itemView.requestFocus()) {
                }else
                    action("selectChannelListReturn", mChannel.getId());
        }  else
            action("selectChannelListReturn", mChannel.getId());
    }

    /**
     * date is in milliseconds, 0 meaning today; bAuto false lets the method skip days the channel
     * already holds. The result arrives through onLoad.
     */
    protected void loadData(long date, boolean bAuto){
        isLoading=false;

        String day = TimeFunc.sysDayFormat().format(date==0 ? System.currentTimeMillis() : date);

        Log.i(TAG,"loadData:"+day+" select:"+nGuideId+" channel:"+(mChannel!=null?mChannel.name:null));
        // For today, if DataMain's current program is on this channel, its day is used when the
        // channel does not yet have that day, and its id becomes the row to focus.
        if (date==0) {
            Schedule current = DataMain.instanse().getGuide();
            if (current!=null && mChannel!=null) {
                Log.i(TAG, "Current:" + current.program.name + " date:" + TimeFunc.sysDayFormat().format(current.timestamp * 1000L));
                if (current.channel_id == mChannel.id) {
                    String temp = TimeFunc.sysDayFormat().format(current.timestamp * 1000L);
                        day = (!mChannel.exist(temp)?temp:day);
                    nGuideId=current.getId();
              }
            }
        }

        Log.i(TAG, "view_guides_show:" + day);
        if (mChannel!=null) {
            // A day already loaded is skipped by recursing one day later. Example: a non-auto
            // request for a cached Monday becomes a request for Tuesday, and so on until an
            // uncached day.
            if (mChannel.existDay(day) && !bAuto){
                loadData(date + 24L * 60L * 60L * 1000L, false);
                return;
            }
            mChannel.guideList(day, this);
        }
        Log.i(TAG, "Focus: load "+day+" tm:"+date+" channel:"+(mChannel!=null?mChannel.name:null));
    }

    @Override
    public void onLoad(Schedule [] guides) {
        isLoading=false;

        // A null result leaves the current list untouched.
        if (guides==null)
            return;

        Log.i(TAG,"onLoad channel:"+mChannel.name);

        int now =(int)(System.currentTimeMillis()/1000) + TimeFunc.gmt();

        // Every program of this day started before now, so the day is over and the day after the
        // last start is requested instead. Example: last start Monday 23:30 leads to loading
        // Tuesday.
        if (guides.length > 0 && guides[guides.length-1].timestamp < now){
            long nextIndex = (guides[guides.length-1].timestamp+24L*60L*60L)*1000;
            String loadDate = TimeFunc.dayFormat().format(nextIndex);
            Log.i(TAG,"load future:"+mChannel.name+" date"+nextIndex+" day:"+loadDate);
            loadData((guides[guides.length - 1].timestamp + 60L * 60L * 24L) * 1000, false);
        }else {
            // Results for a different channel arrive after the channel changed and are dropped.
            if (guides.length > 0 && guides[0].channel_id != mChannel.id)
                return; // не правельний канал



            boolean bFocus=(mSelectGuide!=null);
            // A selection is kept only if it belongs to the loaded channel; otherwise the row is
            // chosen below.
            nGuideId = (mSelectGuide!=null && mSelectGuide.channel_id == mChannel.getId() ? mSelectGuide.getId():-1);

            Schedule current=null;

            if (nGuideId<0) {

                // последняя уже начавшаяся передача
                for (Schedule g : guides) {
                    if (now >= g.timestamp) {
                        current = g;
                        continue;
                    }
                    if (current != null) {
                        nGuideId = current.getId();
                        Log.i(TAG, "Search auto:" + current.program.name);
                    }
                    break;
                }

                // No pick in a list of more than two items: if nothing has started, the previous
                // day is loaded; otherwise the day after current's start is loaded unless
                // TimeFunc.checkNow accepts that time, in which case current is used.
                if (nGuideId == -1 && guides.length>2) {
                    if (current==null) {
                        loadData((now-24L*60L*60L)*1000,false);
                        return;
                    }
                    // программа прошла
                    long nextIndex = (current.timestamp+24L*60L*60L)*1000;
                    if (!TimeFunc.checkNow(nextIndex)) {
                        Log.i(TAG, "Search:" + TimeFunc.dateFormat().format(nextIndex));
                        loadData(nextIndex, false);
                        return;
                    }

                    nGuideId = current.getId();
                }
            }

            // The adapter receives the row id to preselect and whether focus should be moved to
            // it.
            mGuidesAdapter = new ApiViewAdapter(guides, new ApiViewAdapter.onSelectItem() {
                @Override
                public void select(View view, JObject item, FocusType type) {
                    if (view==null)
                        return;

                    // Only a newly selected view clears the other selections; when updateFocus
                    // reports true, the callback stops there.
                    if (!view.isSelected()){
                        mGuideView.clearSelect();
                        if (mGuidesAdapter.updateFocus())
                            return;
                        view.setSelected(true);
                    }

                    nGuideSelectId=item.getId();
                    action("hideChannels",mChannel.getId());

                    JViewHolder holder = (JViewHolder)mGuideView.findViewHolderForItemId(item.getId());




                    if (holder!=null){
                        holder.focus(true);

                        Schedule g=(Schedule) item;
                        int nPos = holder.getAdapterPosition();
                        // Lets uploadGuide prepend the previous day when the selection is near the
                        // top.
                        uploadGuide(nPos, g);

                        // дозагрузка концевой
                        if (nPos+1 == mGuidesAdapter.getItemCount() && !TimeFunc.checkNow(g.timestamp+g.duration)) {
                            long nextIndex=(g.timestamp+g.duration+60L*60L*24L)*1000;
                            String loadDate = TimeFunc.dayFormat().format(nextIndex);
                            if (mChannel.existDay(loadDate))
                                return;

                            Log.i(TAG, "Search:"+loadDate);
                            nGuideId=g.getId();
                            ApiViewAdapter.bBlock=true;
                            mChannel.guideList(loadDate, new Schedule.Loader() {
                                @Override
                                public void onLoad(Schedule []items) {
                                    mGuidesAdapter.setDataSet(items);
                                    isLoading=false;
                                }

                                @Override
                                public void onError(int code, Message error) {

                                }
                            });
                            return;
                        }
                    }
                    mSelectGuide=(Schedule) item;

                    // A click on a program that isAvaible starts its playback; any focus change is
                    // broadcast as "selectGuide".
                    if (type == FocusType.click && mSelectGuide.isAvaible())
                        mSelectGuide.playBack();

                    action("selectGuide", item.getId(), item);

                    Log.i(TAG, "select:"+mSelectGuide.program.name+" focus:"+type);
                }
            }, EpgGuideHolder.class, nGuideId, bFocus);

            mGuidesAdapter.setOnLongClickListener(this);
            // The static block flag is held while the adapter attaches and released 10 ms later,
            // just before positioning runs.
            if (bFocus)
                ApiViewAdapter.bBlock=true;

            mGuideView.setAdapter(mGuidesAdapter);
            mGuideView.scroll=8;

            boolean finalBFocus = bFocus;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ApiViewAdapter.bBlock = false;
                    selectGuide(finalBFocus, 0);
                }
            }, 10);
        }
    }

    /**
     * When the selected row is within the first eight positions and the channel's backLoad flag is
     * false, requests the previous day so the list can grow upward.
     */
    protected void uploadGuide(long nPos, Schedule g) {
        Log.i(TAG,"uploadGuide:"+nPos+" backLoad"+mChannel.backLoad+"  nPos:"+nPos);

        if (nPos<=7 && !mChannel.backLoad) {
            Schedule item=(Schedule) mGuidesAdapter.getObjectByPos(0);

            // адаптация для загрузки
            long index= (g.timestamp-60L*60L*24L)*1000;

            // дата это больше достижимого
            if (index < System.currentTimeMillis()-1000L*24*3600*(mChannel.archived_days+1))
                return;

            String archiveDay = TimeFunc.dayFormat().format(index);
            String first = TimeFunc.dayFormat().format(item.timestamp*1000L);
            // дней прошло округляется для поправной ориентаци
            long b=(Math.round(index/1000/24/3600)+1)*24*3600;
            if (!mChannel.isAvailable(b))
                return;

            Log.i(TAG, "Prev:"+archiveDay+" loadDate: "+first);
            // Loads only if the previous day differs from the day of the first item already shown;
            // onLoad recomputes nGuideId from mSelectGuide, so the id set here is overwritten
            // there.
            if (!first.equals(archiveDay)) {
                Log.i(TAG, "uploadGuide:"+TimeFunc.dayFormat().format(g.timestamp*1000L));
                Log.i(TAG, "uploadGuide:"+archiveDay+"exist:"+mChannel.existDay(archiveDay));
                Log.i(TAG, "Search:"+archiveDay);
                nGuideId=g.getId();
                mChannel.guideList(archiveDay, this);
                return;
            }
        }
    }

    /**
     * Scrolls so the nGuideId row is visible and, in focus mode, retries focusing it every 100 ms
     * up to 100 times, about ten seconds; i counts attempts.
     */
    protected void selectGuide(boolean bFocus, int i) {
        int nShow = mGuidesAdapter.getPositionId(nGuideId);
        nShow=(nShow>15?nShow+1:nShow);
        Schedule g = (Schedule)mGuidesAdapter.getObject(nGuideId);

        // With scroll 8 this is 7. During the first five attempts in focus mode the scroll target
        // is 7 rows past the row, so the row settles above the bottom edge. Example: position 20
        // becomes 21 then 28, clamped to 24 in a 25-item list.
        int nSel = (15-mGuideView.scroll);
            if (bFocus & i<5) {
                nShow += nSel;
                nShow=(nShow>=mGuidesAdapter.getItemCount()?mGuidesAdapter.getItemCount()-1:nShow);
            }

            if (nShow<0)
                nShow=0;


        mGuideView.scrollToPosition(nShow);

        Log.i(TAG,"Search auto:"+nShow+" count:"+mGuidesAdapter.getItemCount() );


        if (bFocus) {
            JViewHolder holder = (JViewHolder)mGuideView.findViewHolderForItemId(nGuideId);


            // Focus is requested on the row's mainHolder child; only success marks the holder as
            // focused.
            if (holder!=null && holder.itemView.findViewById(R.id.mainHolder).requestFocus()) {
                holder.focus(true);
            } else {
                if (i<100) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectGuide(bFocus, i+1);
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * Only rows currently attached to the list are refreshed; off-screen rows get their state when
     * bound again.
     */
    protected void updateGuides(){
        if (mGuideView==null)
            return;
        for (int i=0; i < mGuideView.getChildCount();i++){
            View v=mGuideView.getChildAt(i);
            RecyclerView.ViewHolder holder=mGuideView.getChildViewHolder(v);
            if (holder!=null && holder instanceof  EpgGuideHolder)
                ((EpgGuideHolder)holder).updateState(false);
        }
    }

    /**
     * Puts focus back on mSelectGuide's row, retrying every 50 ms for up to 1000 attempts; without
     * a selection nothing happens.
     */
    protected void focusGuide(int i){
        Log.i(TAG,"focusGuide:"+(mSelectGuide==null)+" n:"+i);
        if (mSelectGuide==null)
            return;

        if (i>1000)
            return;

        JViewHolder holder = (JViewHolder)mGuideView.findViewHolderForItemId((int) mSelectGuide.getId());
        Log.i(TAG,"focusGuide: jv"+(holder==null)+" guide:"+mSelectGuide.program.name);

        if (holder==null) {
            int nPos=mGuidesAdapter.getPositionId((int) mSelectGuide.getId());
            // Rows below position 4 are scrolled to two positions earlier; other rows are scrolled
            // to directly.
            mGuideView.scrollToPosition((nPos<4?nPos-2:nPos));

        }else if (holder.itemView.requestFocus())
            return;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                focusGuide(i+1);
            }
        },50);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Up and down never move the list themselves: key-down recovers focus on the selected
        // program and key-up is swallowed too. Left clears the selection and returns to the
        // channel list; right asks for details of the selection.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    Log.i(TAG,"KeyFack");

                        focusGuide(0);

                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (mChannel!=null) {
                        mSelectGuide = null;
                        action("selectChannelListReturn", mChannel.getId());
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mSelectGuide!=null)
                        action("infoGuide", mSelectGuide.getId(), mSelectGuide);
                    return true;

                default:
                    break;

            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                          return true;
        }

        return false;
    }

    @Override
    public boolean onLongClick(JViewHolder holder) {
        final Schedule g = (Schedule)holder.data();
        String [] menu = getResources().getStringArray(Channel.isFav(mChannel)?R.array.channel_delete:R.array.channel_action);

        Name[] name = Name.fromStrings(menu);

        WinTools.select(getActivity().getResources().getString(R.string.channel_management, mChannel.name), name, new DialogInterface.OnClickListener() {
            @Override

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Play back
                        mChannel.playBack(0,false, true);
                        break;
                    case 1:
                        if (Channel.isFav(mChannel)) {
                            Users.favoritesDelete(Channel.Fav(mChannel).favorite.id, new Program.LoaderOne() {
                                @Override
                                public void onLoad(Program c) {
                                    Channel.favorites(new Channel.Loader() {
                                        @Override
                                        public void onLoad(Channel[] channels) {

                                        }

                                        @Override
                                        public void onError(int code, Message error) {

                                        }
                                    });
                                }

                                @Override
                                public void onError(int code, Message error) {

                                }
                            });
                        } else
                            Users.favorites(mChannel, new Channel.LoaderOne() {
                                @Override
                                public void onLoad(Channel channel) {
                                    Channel.favorites(null);
                                }

                                @Override
                                public void onError(int code, Message error) {

                                }
                            });
                        break;
                    case 2:
                        if (!Channel.isFav(mChannel)) {
                            Users.favorites(mChannel, new Channel.LoaderOne() {
                                @Override
                                public void onLoad(Channel channel) {
                                    Channel.favorites(null);
                                    mChannel.playBack(0, false, true);
                                }

                                @Override
                                public void onError(int code, Message error) {

                                }
                            });
                            break;
                        }
                }
            }
        });
        return true;
    }

    /**
     * Stopping the executor ends the two-minute refresh so it no longer posts work to the
     * destroyed list.
     */
    @Override
    public void onDestroyView() {
        myScheduledExecutorService.shutdownNow();
        super.onDestroyView();
    }

    /**
     * A failed schedule load is ignored and the list keeps whatever it showed before.
     */
    @Override
    public void onError(int code, Message error) {

    }
}
