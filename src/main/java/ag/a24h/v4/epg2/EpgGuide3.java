/*
 * Shows one channel's programme schedule as a vertical, focusable list on a TV-style screen.
 * Events arriving in onEvent pick the channel and target entry, then loadData asks the channel for
 * a day of schedule with this fragment as the loader. onLoad may chain more requests: an earlier
 * day while the first entry is still in the future, a later day while no current entry is found.
 * It then builds a fresh adapter and scrolls to the entry held in nGuideId. The checkTop flag
 * marks a pending load that blocks key moves and selection until onLoad, onError or scrollGuide
 * clears it.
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
import ag.a24h.dialog.DialogTools;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.EpgGuideHolder;
import ag.common.models.JObject;
import ag.common.tools.TimeFunc;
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

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Receives guideList results through onLoad and onError, and long presses on rows through
 * onLongClick.
 */
public class EpgGuide3 extends BaseFragment implements Schedule.Loader, ApiViewAdapter.OnLongClickListener {
    protected static String TAG = "EpgGuide3";

    /**
     * Whether the guide currently owns key input; left and right clear it as focus leaves, and
     * events or a row selection set it again.
     */
    protected boolean bEnable = false;
    /**
     * Stays true until onLoad has built a list, and is set back by clearEpgGuide.
     */
    protected boolean bEmpty = true;
    protected ListVertical mGuideView;
    protected ApiViewAdapter mGuidesAdapter;
    /**
     * Created in onCreateView and shut down in onDestroyView.
     */
    protected ScheduledExecutorService myScheduledExecutorService;

    protected Channel mChannel;

    // Guide id for select
    protected long nGuideSelectId;

    /**
     * Id of the entry to scroll to and focus; zero or less means none is chosen yet, so
     * searchGuild picks the programme running now.
     */
    protected long nGuideId = 0;
    /**
     * Length of the previous onLoad array; loadData with reload resets it to 0, and onLoad stops
     * chaining requests when a new result has the same length.
     */
    protected int lastLoad = 0;
    /**
     * Entry last chosen in the list, used by the right key, click handling and the long-press
     * dialog.
     */
    protected Schedule mSelectGuide = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_epg_guide3, container, false);
        init();
        mGuideView = mMainView.findViewById(R.id.epgGuideVerticalList);
        LinearLayoutManager llm = new LinearLayoutManager(mMainView.getContext());
        // Row offset that selectGuide and scrollGuide add or subtract so the target row is brought
        // into view away from the list edge.
        mGuideView.scroll = 7;
        mGuideView.setLayoutManager(llm);
        // Each callback yields false while bEnable is off.
        mGuideView.setOnDelegate(new ListVertical.listDelegate() {
            @Override
            public boolean onUp() {
                if (!bEnable)
                    return false;
                return true;
            }

            @Override
            public boolean onDown() {
                if (!bEnable)
                    return false;
                return true;
            }

            @Override
            public boolean onLeft() {
                if (!bEnable) ;
                return false;
            }

            @Override
            public boolean onRight() {
                if (!bEnable)
                    return false;
                if (!bEnable)
                    return true;
                // With a selection, right opens the info view for that entry.
                if (mSelectGuide != null)
                    action("infoGuide", mSelectGuide.getId(), mSelectGuide);
                return true;
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // While a day load is pending, every key is swallowed so the list cannot move
                // while its data is replaced.
                if (checkTop)
                    return true;
                // Up on an entry may start loading the previous day; if that sets checkTop the key
                // is consumed.
                if (
                        mSelectGuide != null &&
                                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    checkTop(mSelectGuide);
                }
                if (checkTop)
                    return true;
                // Down may start loading the next day through checkDown, with the same consuming
                // check after it.
                if (
                        mSelectGuide != null &&
                                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    checkDown(mSelectGuide);
                }

                if (checkTop)
                    return true;

                return false;
            }
        });


        // Refreshes the state of the visible rows right away and then every two minutes. This is
        // timed on the executor's own thread and the refresh itself runs on the UI thread.
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                // The timer thread only posts; updateGuides runs on the view's UI thread.
                mGuideView.post(EpgGuide3.this::updateGuides);
            }
        }, 0, 2, TimeUnit.MINUTES);
        return mMainView;
    }

    @Override
    public void onDestroyView() {
        // Stops the timer so no refresh is posted after the view is gone.
        myScheduledExecutorService.shutdownNow();
        super.onDestroyView();
    }

    /**
     * Refreshes only the rows currently attached to the list; holders of any other type are
     * skipped.
     */
    protected void updateGuides() {
        if (mGuideView == null)
            return;
        for (int i = 0; i < mGuideView.getChildCount(); i++) {
            View cell = mGuideView.getChildAt(i);
            RecyclerView.ViewHolder holder = mGuideView.getChildViewHolder(cell);
            if (holder instanceof EpgGuideHolder) {
                ((EpgGuideHolder) holder).updateState(false);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is acted on; while disabled every key-down is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!bEnable)
                return true;
            switch (event.getKeyCode()){
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(mChannel != null){
                        // Disabling first means later keys are swallowed until an event re-enables
                        // the guide.
                        bEnable = false;
                        action("selectChannelListReturn", mChannel.getId());
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mSelectGuide != null) {
                        bEnable = false;
                        action("infoGuide", mSelectGuide.getId(), mSelectGuide);
                    }
                    // Right is consumed even with no selection.
                    return true;
                default:
                    return false;
            }
            return true;
        }
        // For key-up and other actions only up and down report as handled.
        return event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP;
    }

    @Override
    protected void onEvent(String event, long dId, Intent data) {
        switch (event) {
            // scrollGuide reads the adapter's data, so this expects a list to have been loaded
            // already; it then scrolls to dId and takes focus.
            case "return_epg":
                bEnable = true;
                nGuideId = dId;
                scrollGuide(0, true);
                break;

            case "channel":
                updateGuides();
                break;
            case "guideUpdate":
                updateGuides();
                break;

            // Ignored while no list is loaded; otherwise this adapter becomes the active one and
            // focus moves to nGuideId.
            case "selectGuideList":
                if (mGuidesAdapter == null || mGuidesAdapter.getItemCount() == 0)
                    break;
                ApiViewAdapter.activeAdapter = mGuidesAdapter;
                if (mChannel == null || mChannel.getId() != dId)
                    mChannel = DataMain.instanse().get(dId);
                bEnable = true;
                selectGuide(0);
                break;

            // Both events are forwarded as epgProductHideInfo with the same id.
            case "productHideDetail_epg":
            case "epgProductHide":
                action("epgProductHideInfo", dId);
                break;

            // Acts only when dId differs from the current channel; the same channel leaves the
            // list untouched.
            case "loadEpgGuide":
                if (mChannel == null || mChannel.getId() != dId) {
                    mChannel = DataMain.instanse().get(dId);
                    // Not cached locally, so the channel is fetched first and the day is loaded in
                    // the callback; a fetch error leaves everything as it was.
                    if (mChannel == null) {
                        Channel.one((int) dId, new Channel.LoaderOne() {
                            @Override
                            public void onLoad(final Channel data) {
                                mChannel = data;
                                nGuideId = 0;
                                bEnable = true;
                                loadData(0,true);
                            }

                            @Override
                            public void onError(int code, Message message) {

                            }
                        });
                        break;
                    }
                    // Clearing nGuideId lets searchGuild choose the entry running now.
                    nGuideId = 0;
                    loadData(0,true);
                }
                break;
            case "clearEpgGuide":
                // Only a different channel clears the list; the list is hidden only if one was
                // built, and a loading message is shown instead.
                if (mChannel == null || mChannel.getId() != dId) {
                    bEmpty = true;
                    mChannel = null;
                    Schedule[] list = new Schedule[1];
                    Schedule empty = new Schedule();
                    empty.program = new Program();
                    empty.program.name = "";
                    list[0] = empty;
                    if (mGuidesAdapter != null)
                        mGuideView.setVisibility(View.GONE);

                    // getString needs an attached activity.
                    if (getActivity() == null)
                        break;

                    ((TextView) mMainView.findViewById(R.id.emptyEpg)).setText(getString(R.string.loading_epg));
                    mMainView.findViewById(R.id.emptyEpg).setVisibility(View.VISIBLE);

                }
                break;
            // Uses the guide entry stored in DataMain as the target.
            case "showEpgGuide":
                bEnable = true;
                Schedule select = DataMain.instanse().getGuide();
                // такой уже выбран
                if (select != null &&
                        mSelectGuide != null &&
                        mSelectGuide.channel_id == select.channel_id &&
                        mChannel != null &&
                        mChannel.getId() == select.channel_id &&
                        mSelectGuide.getId() == select.getId()) {

                    // Already showing this entry: if its row can take focus, nothing else is
                    // needed.
                    JViewHolder holder = (JViewHolder) mGuideView.findViewHolderForItemId(select.getId());
                    if (holder != null && holder.itemView.requestFocus())
                        break;
                }

                ApiViewAdapter.activeAdapter = mGuidesAdapter;

                // With no stored entry only the active adapter changes.
                if (select == null)
                    break;
                if (mChannel == null || mChannel.getId() != select.channel_id)
                    mChannel = DataMain.instanse().get(select.channel_id);
                mSelectGuide = select;
                nGuideId = mSelectGuide.getId();
                // Setting checkTop blocks the select callback and key moves until scrollGuide has
                // focused the entry.
                checkTop = true;
                // Entry timestamps are seconds, so multiplying by 1000 gives the milliseconds
                // loadData expects; a reload restarts onLoad's chaining.
                loadData(mSelectGuide.timestamp * 1000L,true);
                action("hideChannels", dId);
                break;
        }
    }

    /**
     * date is in milliseconds and 0 means default: the DataMain entry's day if it belongs to this
     * channel, else today; the result arrives in onLoad or onError.
     */
    protected void loadData(long date,boolean reload) {
        if(mChannel == null)
            return ;
        if(reload)
            lastLoad = 0;
        if(date == 0) {
            Schedule select = DataMain.instanse().getGuide();
            if(select!= null && select.channel_id == mChannel.id)
                date = select.timestamp * 1000L;
        }

        String day = TimeFunc.sysDayFormat().format(date == 0?System.currentTimeMillis():date);
        mChannel.guideList(day, this);
    }

    /**
     * Retries focusing nGuideId: while its row is not laid out, scrolls near its position and
     * tries again 50 ms later, up to nShow 100.
     */
    protected void selectGuide(final int nShow) {
        if (nGuideId <= 0)
            return;
        JViewHolder holder = (JViewHolder) mGuideView.findViewHolderForItemId(nGuideId);
        if (holder == null) {
            long pos = mGuidesAdapter.getPositionId(nGuideId);
            // Even attempts scroll past the row, odd ones before it; with position 20 and scroll
            // 7, attempt 0 goes to 27 and attempt 1 to 13.
            mGuideView.scrollToPosition((int) pos + (nShow % 2 == 0 ? mGuideView.scroll : -mGuideView.scroll));
            if (nShow < 100) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectGuide(nShow + 1);
                    }
                }, 50);
            }

        } else {
            holder.itemView.requestFocus();
        }
    }

    /**
     * Set while an adjacent-day or selected-entry load is in flight; the key delegate, checkTop,
     * checkDown and the select callback all stand still while it is set.
     */
    protected boolean checkTop = false;

    /**
     * Only when no target is set: sec is now in seconds plus the gmt offset, the scale of the
     * timestamps. Reads entries in order, so it expects them sorted by start, and picks the entry
     * just before the first future one.
     */
    protected long searchGuild(Schedule[] data) {
        long sec = ((int) (System.currentTimeMillis() / 1000)) + TimeFunc.gmt();
        if (nGuideId <= 0) {
            Schedule old = null;
            for (Schedule item : data) {
                // With starts 100, 200 and 300 and sec 250, 300 is the first future start, so the
                // 200 entry is chosen; if the first entry is already future or none is future,
                // nGuideId stays 0.
                if (sec < item.timestamp) {
                    if (old == null)
                        break;
                    nGuideId = old.getId();
                    Log.i(TAG, "Search auto:" + old.program.name);
                    break;
                }
                old = item;
            }
        }

        return nGuideId;
    }

    @Override
    public void onError(int code, Message message) {
        checkTop = false;
    }

    @Override
    public void onLoad(final Schedule[] data) {
        // The channel was cleared while the request ran, so the result is dropped.
        if(mChannel==null)
        {
            checkTop = false;
            return;
        }
        // Empty result: only the message text changes, not visibility.
        if (data == null || data.length == 0) {
            ((TextView) mMainView.findViewById(R.id.emptyEpg)).setText(R.string.empty_epg);
            checkTop = false;
            return;
        }

        // A late result for a previously shown channel is ignored.
        if (data.length > 0 && data[0].channel_id != mChannel.id) {
            checkTop = false;
            return;
        }

        boolean more = true;
        // An unchanged length is taken to mean the extra request brought no new entries, so
        // chaining stops and input is unblocked.
        if (lastLoad == data.length) {
            more = false;
            ApiViewAdapter.bBlock = false;
            checkTop = false;
        }
        lastLoad = data.length;

        // The first entry starts in the future, so the previous day (first start minus 86400 s) is
        // requested without reload, keeping lastLoad for the comparison above.
        if ((int) (System.currentTimeMillis() / 1000) + TimeFunc.gmt() < data[0].timestamp && more) {
            this.loadData((data[0].timestamp - (86400L)) * 1000L,false);
            return;
        }


        nGuideId = searchGuild(data);

        // No current entry: while more may come, request the day after the last entry; otherwise
        // fall back to the last entry.
        if (nGuideId == 0) {
            if (more) {
                long date = ((data[data.length - 1].timestamp + 86400L) * 1000L);
                String day = TimeFunc.dayFormat().format(date);
                Log.i(TAG, "load future:" + mChannel.name + " date" + date + " day:" + day);
                this.loadData(date,false);
                return;
            }
            nGuideId = data[data.length - 1].getId();
            checkTop = false;
        }
        // Snapshot of checkTop before the delayed scroll, deciding whether scrollGuide takes
        // focus.
        final boolean bFocused = checkTop;
        Log.i(TAG, "schedule:" + nGuideId);
        // Each load replaces the adapter; the target id and focus flag go into it.
        mGuidesAdapter = new ApiViewAdapter<>(data,
                new ApiViewAdapter.onSelectItem() {
                    @Override
                    public void select(View view, final JObject item, FocusType type) {
                        if (mChannel == null)
                            return;
                        if (checkTop)
                            return;
                        if (view == null)
                            return;
                        bEnable = true;

                        if (!view.isSelected()) {
                            mGuideView.clearSelect();

                            if (mGuidesAdapter.updateFocus())
                                return;
                            view.setSelected(true);
                        }
                        nGuideSelectId = item.getId();

                        if (!checkTop) {
                            nGuideId = nGuideSelectId;
                            Log.i(TAG, "scroll set:" + nGuideId);
                            mSelectGuide = (Schedule) item;
                            action("selectGuide", item.getId(), item);
                        }
                        action("hideChannels", mChannel.getId());

                        if (type != FocusType.click)
                            return;

                        if (mSelectGuide.isAvaible()) {
                            mSelectGuide.playBack();
                        } else {
                            action("showGuideProduct", mSelectGuide.program.id);
                        }
                    }
                },
                EpgGuideHolder.class, nGuideId, bFocused);
        mGuidesAdapter.setOnLongClickListener(this);
        // The position is only logged.
        long pos = mGuidesAdapter.getPositionId(nGuideId);
        Log.i(TAG, "pos: " + pos + " count: " + mGuidesAdapter.getItemCount());

        mGuideView.setAdapter(mGuidesAdapter);
        mGuideView.setVisibility(View.VISIBLE);

        Runtime info = Runtime.getRuntime();
        long free = info.totalMemory() - info.freeMemory();
        Log.i(TAG, "usedMemory(EPG):" + free);
        Handler handler = new Handler();
        // Runs 10 ms later, after the adapter is set: unblocks the adapter, scrolls to the target
        // and swaps the empty message for the list.
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ApiViewAdapter.bBlock = false;
                                    scrollGuide(0, bFocused);
                                    mMainView.findViewById(R.id.emptyEpg).setVisibility(View.GONE);
                                    mGuideView.setVisibility(View.VISIBLE);
                                }
                            }, 10
        );
        bEmpty = false;
    }

    /**
     * Loads the day after the item, but only if the channel is available at that moment and the
     * day is not loaded yet. checkTop stays set until onLoad, onError or scrollGuide clears it.
     */
    protected void checkDown(Schedule item) {
        if (!bEnable)
            return;
        if (checkTop)
            return;

        // One day later in seconds; dayFormat takes milliseconds, hence the multiplication by 1000
        // below.
        long next = item.timestamp + (86400);
        if (mChannel == null || !mChannel.isAvailable(next))
            return;
        String day = TimeFunc.dayFormat().format(next * 1000);
        if (mChannel.existDay(day))
            return;
        checkTop = true;
        nGuideId = item.getId();
        mChannel.guideList(day, this);
    }


    /**
     * Up on an entry: loads the previous day unless the next day is available and already loaded,
     * or it is unavailable and the entry sits below position 7. It also stops if the day before is
     * unavailable or already loaded; otherwise checkTop stays set until the result is handled.
     */
    protected void checkTop(Schedule item) {
        if (!bEnable)
            return;
        if (checkTop)
            return;
        if (mChannel == null)
            return;
        if (mGuidesAdapter == null)
            return;
        long sel = mGuidesAdapter.getPositionId(item.getId());
        long next = item.timestamp + (86400);
        if (mChannel.isAvailable(next)) {
            String day = TimeFunc.dayFormat().format(next);
            if (mChannel.existDay(day)) {
                checkTop = false;
                return;
            }
        } else {
            if (sel > 7) {
                checkTop = false;
                return;
            }
        }

        long m = (item.timestamp - (86400L)) * (long) 1000;
        // Integer days of m, plus one, times 86400 give the start of the day after m in seconds; m
        // of 13,600,000 ms gives 0 days, so availability is checked at 86400.
        if (!mChannel.isAvailable((long) ((Math.round(m / 1000 / 24 / 3600) + 1) * 24 * 3600))) {
            checkTop = false;
            return;
        }

        String day = TimeFunc.dayFormat().format(m);
        if (mChannel.existDay(day)) {
            checkTop = false;
            return;
        }

        checkTop = true;
        nGuideId = item.getId();
        mChannel.guideList(day, this);
    }

    /**
     * Finds the row index of nGuideId in the adapter's data (0 if absent), scrolls near it, then
     * after 100 ms focuses the row, retrying every 10 ms up to nShow 20.
     */
    protected void scrollGuide(final int nShow, final boolean focus) {

        Schedule[] list = (Schedule[]) mGuidesAdapter.getDataSet();

        Log.i(TAG, "search:" + (mSelectGuide == null ? "-----" :
                        (mSelectGuide.program.name +
                         " id: " + mSelectGuide.getId() +
                         " date:" + mSelectGuide.date +
                         " cnl:" + mSelectGuide.channel_id +
                         " str:" + mSelectGuide.getStrId() +
                         " time:" + mSelectGuide.timestamp +
                         " s:" + TimeFunc.dataShort().format((mSelectGuide.timestamp - TimeFunc.gmt()) * 1000L) +
                         " end:" + mSelectGuide.timeEnd() +
                         " count:" + list.length
                        )
        ));
        int ps = 0;
        boolean found = false;
        for (Schedule sch:list)
        {
            Log.i(TAG,"sch:"+sch.getId()+ " nGuideId:"+nGuideId+ " name:"+sch.program.name+ " str:"+sch.getStrId()+" t:"+sch.timestamp+" s:"+TimeFunc.dataShort().format((sch.timestamp-TimeFunc.gmt())*1000L)+" end:"+sch.timeEnd());
            if(sch.getId()==nGuideId)
            {
                Log.i(TAG,"find sch:"+sch.getId()+ " nGuideId:"+nGuideId);
                found = true;
                break;
            }
            ps ++;
        }
        // Not found: start from the top
        if (!found)
            ps = 0;
        Schedule old = (Schedule) mGuidesAdapter.getObject(nGuideId);
        // Past row 15 the index moves one further.
        if(ps>15)
            ps = ps + 1;
        if(ps<0)
            ps = 0;
        // Even attempts aim scroll rows below, odd ones above; a negative result uses below
        // instead, so index 3 with scroll 7 gives 10 either way, and 20 becomes 21 and then 28.
        int pos = ps + (nShow % 2 == 0 ? mGuideView.scroll : - mGuideView.scroll);
        if (pos < 0)
        {
            pos = ps + mGuideView.scroll;
        }

        Log.i(TAG, "scrollGuide: ps1  = " +  pos);
        // Clamped to the last row.
        if(pos >= mGuidesAdapter.getItemCount())
            pos = mGuidesAdapter.getItemCount() - 1;
        mGuideView.scrollToPosition(pos);
        mGuideView.postDelayed(new Runnable() {
                                   @Override
                                   public void run() {
                                       JViewHolder holder = (JViewHolder) mGuideView.findViewHolderForItemId(nGuideId);
                                       if (holder == null && nShow < 20) {
                                           new Handler().postDelayed(new Runnable() {
                                               @Override
                                               public void run() {
                                                   scrollGuide(nShow + 1, focus);
                                               }
                                           }, 10);
                                       } else {
                                            // If focus was asked for and the row refuses it,
                                            // retry; otherwise, including when retries run out,
                                            // the pending-load block is cleared.
                                            if(focus && holder!= null && nShow < 20 && !holder.itemView.requestFocus()&&!holder.itemView.isFocused())
                                            {
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        scrollGuide(nShow+1,focus);
                                                    }
                                                },10) ;
                                            }
                                           else
                                            checkTop = false;
                                       }
                                   }
                               }
                , 100);
    }

    /**
     * Options depend on favourite status: option 0 plays mSelectGuide when available, 1 removes or
     * adds the favourite and refreshes favourites, 2 adds it and starts channel playback. Errors
     * are ignored, and true marks the press as handled.
     */
    @Override
    public boolean onLongClick(JViewHolder holder) {
        if (mChannel == null)
            return false;

        Schedule sc = (Schedule) holder.data();
        Name[] list = Name.fromStrings(getResources().getStringArray(Channel.isFav(mChannel) ? R.array.channel_delete : R.array.channel_action));
        DialogTools.select(getActivity().getResources().getString(R.string.channel_management,mChannel.name), list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (mSelectGuide.isAvaible()) {
                            mSelectGuide.playBack();
                        }
                        break;
                    case 1:
                        if (Channel.isFav(mChannel)) {
                            Users.favoritesDelete(Channel.Fav(mChannel).favorite.id, new Program.LoaderOne()  {
                                @Override
                                public void onLoad(Program program) {
                                    Channel.favorites(new Channel.Loader() {
                                        @Override
                                        public void onError(int code, Message message) {

                                        }

                                        @Override
                                        public void onLoad(Channel[] data) {

                                        }
                                    });
                                }
                                @Override
                                public void onError(int code, Message message) {
                                }
                            });
                        } else
                            Users.favorites(mChannel, new Channel.LoaderOne() {
                                @Override
                                public void onLoad(Channel data) {
                                    Channel.favorites(null);
                                }

                                @Override
                                public void onError(int code, Message message) {

                                }
                            });
                        break;
                    case 2:
                        // Option 2 does nothing when the channel is already a favourite.
                        if (Channel.isFav(mChannel))
                            break;
                        Users.favorites(mChannel, new Channel.LoaderOne() {
                            @Override
                            public void onLoad(Channel data) {
                                Channel.favorites(null);
                                mChannel.playBack(0,false,true);
                            }

                            @Override
                            public void onError(int code, Message message) {

                            }
                        });
                        break;


                }
            }
        });
        return true;
    }
}
