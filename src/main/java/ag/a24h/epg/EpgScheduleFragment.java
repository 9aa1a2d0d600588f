/*
 * Shows a channel's programme guide as a vertical list of day rows, each day row holding its own
 * schedule list, and reacts to app-wide events delivered through onEvent. Choosing a channel
 * (show_schedule or epg_select_channel_archive) builds the day range with channelDay, installs a
 * new DayAdapter, asks the channel to load one day's schedule, and once it arrives scrolls the
 * list and focuses the live or guide programme. The focus helpers retry on a Handler every 100 or
 * 500 ms, up to 100 times, because a day's view holder only exists after the RecyclerView has
 * scrolled to and bound that row. The methods share mChannelCurrent, mSchedule and current_day,
 * and selecting a schedule posts mGuideRunnable, which loads the programme and publishes it as
 * show_program.
 */
package ag.a24h.epg;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.DayArchive;
import ag.a24h.common.BaseFragment;
import ag.a24h.epg.adapter.DayAdapter;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.ListDelegate;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

public class EpgScheduleFragment extends BaseFragment {
    public final static String TAG = "EpgScheduleFragment";
    protected VerticalList mList;

    protected TextView mTitle;
    protected DayAdapter dayAdapter = new DayAdapter();
    protected  Channel mChannelCurrent;
    protected  Categorie mCatalogCurrent;
    /**
     * Day key of the day holding the focused schedule, as produced by dayId;
     * epg_select_channel_archive sets it to -1 so the next schedule_focus treats its day as
     * changed.
     */
    protected long current_day;

    /**
     * Time in ms of the last key event or show_epg; left-key and return_channel_day only send
     * return_channel when more than 1000 ms have passed since it.
     */
    protected long start_show_time = 0;
    /**
     * Time in ms of the last progress refresh; it starts at 0, so the first progress call always
     * refreshes.
     */
    protected long time = 0;

    /**
     * Schedule currently selected; mGuideRunnable and the info actions read it, and
     * epg_select_channel resets it to null.
     */
    protected Schedule mSchedule;

    /**
     * Owns the delayed mGuideRunnable so a new schedule_focus can cancel a pending one with
     * removeCallbacks.
     */
    private final Handler mHideHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView =  inflater.inflate(R.layout.fragment_epg_schedule, container, false);
        init();

        mList = mMainView.findViewById(R.id.channelList);
        // This is the empty default adapter; show_schedule and epg_select_channel_archive replace
        // it once a channel is chosen.
        mList.setAdapter(dayAdapter);
        mList.setAutoScroll(false);

        mList.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        mList.setListDelegate(new ListDelegate() {
            @Override
            public boolean onUp() {
                // Only on the first day row does the bound holder decide, from the selected
                // schedule, whether moving up is allowed; on any other row, or when the holder is
                // not bound, the result is true.
                if (dayAdapter.getPosition(current_day)==0) {
                    DayAdapter.ItemHolder holder = (DayAdapter.ItemHolder) mList.findViewHolderForItemId(current_day);
                    if (holder != null)
                        return holder.canUp(mSchedule);
                }
                return true;
            }

            @Override
            public boolean onDown() {
                // Mirror of onUp for the last day row, using the holder's canDown verdict.
                if (dayAdapter.getPosition(current_day) == dayAdapter.getItemCount()-1) {
                    DayAdapter.ItemHolder holder = (DayAdapter.ItemHolder) mList.findViewHolderForItemId(current_day);
                    if (holder != null)
                        return holder.canDown(mSchedule);
                }
                return true;
            }

            @Override
            public boolean onLeft() {
                // Reads mChannelCurrent without a null check, so a channel must have been chosen
                // before this runs.
                if ((System.currentTimeMillis()  - start_show_time) > 1000)
                    GlobalVar.GlobalVars().action("return_channel", mChannelCurrent.getId());
                return true;
            }

            @Override
            public boolean onRight() {
                if (mSchedule != null) {
                    action("select_info", mSchedule.getScheduleId(), mSchedule);
                }
                return true;
            }

            @Override
            public boolean isFocus() {
                return false;
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Stamps every key event for the one-second check; returning false leaves the
                // event to normal handling.
                start_show_time = System.currentTimeMillis();
                return false;
            }
        });

        mTitle = mMainView.findViewById(R.id.emptyEpg);
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);

        switch  (event){
            case "progress":
                progress();
                break;
            case "show_epg":
                start_show_time = System.currentTimeMillis();
                break;
            case "show_schedule":
                Log.i(TAG,"show_schedule");
                mMainView.setVisibility(View.VISIBLE);
                // The Channel travels as a Serializable extra under "obj"; a null channel is
                // ignored by show_schedule.
                show_schedule((Channel) data.getSerializableExtra("obj"));
                break;
            case "schedule_play":
                schedule_play((Schedule) data.getSerializableExtra("obj"));
                break;
            case "show_channels_focus":
                show_channels_focus(id);
                break;
            case "hide_channel":
                // Only restores the view when it was hidden; an INVISIBLE view is left as is.
                if (mMainView.getVisibility() == View.GONE)
                    mMainView.setVisibility(View.VISIBLE);
                break;
            case "hide_category":
                Log.i(TAG,"hide_category");
                show_channels_focus(id);
                mMainView.setVisibility(View.VISIBLE);
                break;
            case "categorie_focus":
                Log.i(TAG,"categorie_focus");
                mMainView.setVisibility(View.GONE);
                break;
            case "epg_select_channel":
                Log.i(TAG,"epg_select_channel");
                // если сфокусирован канал который уже показывается в списке
                if (mChannelCurrent != null
                    && id == mChannelCurrent.getId()
                    && mList.getAdapter().getItemCount() != 0
                    && mTitle.getVisibility() != View.VISIBLE )
                {
                    // Clearing the selection lets focusList move focus to today's row at the
                    // current time.
                    mSchedule = null;
                    focusList(0);
                }
                break;
            case "epg_select_channel_archive":
                mMainView.setVisibility(View.VISIBLE);
                epg_select_channel_archive((Channel) data.getSerializableExtra("obj"));
                break;
            case "select_schedule":
                Log.i(TAG,"select_schedule:"+id);
                // Stored before schedule_focus because that method reads mSchedule, not the id it
                // is passed.
                mSchedule = (Schedule) data.getSerializableExtra("obj");
                schedule_focus(mSchedule.getScheduleId());
                break;
            case "schedule_focus":
                Log.i(TAG,"schedule_focus");
                // Unlike select_schedule, mSchedule is left unchanged here.
                schedule_focus(id);
                break;
            case "select_info_day":
                if (mSchedule!=null) {
                    action("select_info", mSchedule.getScheduleId(), mSchedule);
                }
                break;
            case "return_schedule":
                // Acts only when the returning programme id matches the selected schedule's
                // programme.
                if (mSchedule !=null && mSchedule.program.getId()==id)
                    return_schedule(mSchedule);
                break;
            case "return_channel_day":
                if ((System.currentTimeMillis()  - start_show_time) > 1000)
                    GlobalVar.GlobalVars().action("return_channel", mChannelCurrent.getId());
                break;
            case "next_day":
                Log.i(TAG,"next_day");
                // The id is a day key; next_day and previous_day look it up in the adapter and
                // stop when it is absent.
                next_day(id, 0);
                break;
            case "previous_day":
                Log.i(TAG,"previous_day: "+id);
                previous_day(id, 0);
                break;
        }
    }

    /**
     * Finds the day row by the schedule's day key and refocuses the schedule within it; nothing
     * happens when that row is not currently bound.
     */
    protected void return_schedule(Schedule schedule) {
        long day_id = dayId(schedule.timestamp);
        DayAdapter.ItemHolder holder = (DayAdapter.ItemHolder) mList.findViewHolderForItemId(day_id);
        if (holder != null) {
            holder.focusCurrentItem(0, holder.getScheduleAdapter().getPosition(schedule.getScheduleId()));
        }
    }

    protected void progress() {
        long time1 = System.currentTimeMillis();
        // Throttles holder refreshes to at most one per 60 000 ms however often progress events
        // arrive.
        if ((time1 - time) > 60000) {
            time = time1;
            // Only children currently attached to the list are refreshed; recycled rows refresh
            // when rebound.
            for (int j = 0; j < mList.getChildCount(); j++) {
                View child = mList.getChildAt(j);
                RecyclerView.ViewHolder holder1 = mList.getChildViewHolder(child);

                if (holder1 instanceof DayAdapter.ItemHolder)
                    ((DayAdapter.ItemHolder) holder1).update();
            }
        }
   }

   protected void show_channels_focus(long id){
       // Remembered so schedule_play can save the catalog id before starting playback.
       mCatalogCurrent = DataMain.instanse().getCatalog(id);
   }

   protected void schedule_play(Schedule schedule){
        // Only schedules reporting isAvaible are played; the catalog id is cast to int for the
        // "selectCatalog" preference.
        if (schedule.isAvaible()) {
            if (mCatalogCurrent != null)
                GlobalVar.GlobalVars().setPrefInt("selectCatalog", (int) mCatalogCurrent.getId());
            schedule.playBack();
        }
    }

    protected void schedule_focus(long id) {
        // Requires mChannelCurrent to be set, since its id is read unconditionally.
        action("hide_channel", mChannelCurrent.getId());

        mHideHandler.removeCallbacks(mGuideRunnable);
        // With no selection the runnable runs at once and returns immediately; with one it waits
        // 500 ms, so rapid focus moves cancel earlier programme loads.
        mHideHandler.postDelayed(mGuideRunnable, mSchedule == null ? 0 : 500);
        if (mSchedule == null)
            return;

        int ind = dayId(mSchedule.timestamp);
        // On a day change every bound day row recomputes whether it is current and redraws;
        // unbound rows are skipped and pick up the state when rebound.
        if (current_day != ind) {
            current_day = ind;
            DayAdapter adapter = (DayAdapter) mList.getAdapter();
            Log.i(TAG, "focus day:" + ind);
            for (DayArchive day: adapter.getItems()
                 ) {
                DayAdapter.ItemHolder holder = (DayAdapter.ItemHolder) mList.findViewHolderForItemId(day.getId());
                if (holder != null) {
                    holder.current(day.getId()==ind);
                    holder.update();
                }
            }

        } else {
            // Same day as before: only scroll so that day's row is visible.
            int pos = dayAdapter.getPosition(ind);
            mList.smoothScrollToPosition(pos);
            Log.i(TAG, "skip day:" + ind + " pos: " + pos);
        }
    }

    protected int dayId(long timestamp){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp*1000);
        // Day key used as the item id in the day list. The timestamp is in seconds, hence the
        // *1000. Day 40 of year Y gives Y*366+40, so every caller must pass seconds, not
        // milliseconds.
        return calendar.get(Calendar.YEAR)*366+calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Builds the day rows ending at the given time in seconds, one per 86400 s step back; 0 means
     * now.
     */
    protected DayArchive[] channelDay(long timestamp){
        if (timestamp == 0)
            timestamp = System.currentTimeMillis() / 1000;

        // With archived_days 3, count is 4, so rows cover timestamp-3 days up to timestamp; with 0
        // archived days two rows, yesterday and the given day, are built.
        int count = mChannelCurrent.archived_days==0?2:mChannelCurrent.archived_days + 1;
        DayArchive[] days = new DayArchive[count];

        for (int i = 1; i <= count; i++) {
            // i runs from 1 to count, so the first row is the oldest day and the last row is the
            // given timestamp itself.
            long time = timestamp - (count - i) * 86400;
            int ind = dayId(time);
            days[i - 1] = new DayArchive(ind, time, mChannelCurrent);
        }

        return days;
    }

    protected  void epg_select_channel_archive(Channel channel) {
        Log.i(TAG, "epg_select_channel_archive");
        mList.setVisibility(View.VISIBLE);
        // Forces the next schedule_focus to treat its day as new and redraw the day rows.
        current_day = -1;

        mTitle.setText(R.string.loading_epg);
        mTitle.setVisibility(View.VISIBLE);

        // Second pass: the adapter for this channel is already installed, so load and focus the
        // guide day.
        if (mChannelCurrent!=null && channel.getId()==mChannelCurrent.getId()){
            Schedule first =  DataMain.instanse().getGuide();

            // A guide schedule from another channel stops the work here, leaving the loading text
            // shown.
            if (first!= null && first.channel_id != mChannelCurrent.getId())
                return;

            // Guide timestamps are seconds, so they are turned into ms for formatting and back to
            // seconds for dayId.
            long timestamp = first==null? System.currentTimeMillis():
                                          (first.timestamp * 1000);
            String day = TimeFunc.sysDayFormat().format(timestamp);
            final long day_id = dayId(timestamp/1000);

            mChannelCurrent.scheduleList(day, new Schedule.Loader() {
                @Override
                public void onLoad(Schedule[] items) {
                    if (items.length>0) {
                        mTitle.setVisibility(View.GONE);

                        // Scroll first, then focus after 10 ms, giving the list a chance to bind
                        // the target row.
                        int pos = dayAdapter.getPosition(day_id);
                        mList.scrollToPosition(pos);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                focusLive(0);
                            }
                        }, 10);

                    } else {
                        mTitle.setText(R.string.empty_epg);
                    }
                }

                @Override
                public void onError(int error, Message msg) {

                }
            });
        } else {
            // First pass: install a fresh adapter for the new channel, then rerun after 100 ms,
            // when mChannelCurrent matches and the branch above runs.
            mChannelCurrent = channel;
            DayArchive[] items = channelDay(0);
            dayAdapter = new DayAdapter(items);
            dayAdapter.setChannel(mChannelCurrent);
            mList.setAdapter(dayAdapter);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    epg_select_channel_archive(channel);
                }
            }, 100);
        }
    }

   /**
    * Targets the guide schedule's day, or today when there is no guide; each retry scrolls to that
    * row and tries again after 100 ms, up to 100 times.
    */
   protected void focusLive(int count){
        Schedule first =  DataMain.instanse().getGuide();
        long timestamp = System.currentTimeMillis()/1000;
        long day_id = dayId(first!=null?first.timestamp:timestamp);
        DayAdapter.ItemHolder holder = (DayAdapter.ItemHolder) mList.findViewHolderForItemId(day_id);
        if (holder == null){
            int pos = dayAdapter.getPosition(day_id);
            mList.scrollToPosition(pos);
            if (count<100)
                new Handler().postDelayed(() -> focusLive(count + 1), 100);
        } else {
            // Without a guide schedule the row scrolls to its live item; otherwise the guide
            // schedule's item is focused.
            if (first == null)
                holder.scrollToLive(0);
            else {
                holder.focusCurrentItem(0,holder.getScheduleAdapter().getPosition(first.getScheduleId()));
                holder.update();
            }
        }
   }

   protected void show_schedule(Channel channel) {
       if (channel == null)
           return;
        mChannelCurrent = channel;
        mTitle.setText(R.string.loading_epg);
        mTitle.setVisibility(View.VISIBLE);

        long timestamp1 = System.currentTimeMillis();
        long timestamp2 = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();

        // From 11:00 local time onward the day range is shifted to end tomorrow, so a tomorrow row
        // exists.
        if (calendar.get(Calendar.HOUR_OF_DAY) > 10)
            timestamp2 = timestamp2 + 24 * 3600 * 1000;

        // channelDay takes seconds, hence the division of the ms value.
        DayArchive[] days = channelDay(timestamp2/1000);

        String day1 = TimeFunc.sysDayFormat().format(timestamp1);
        // day2 is yesterday; its schedule is requested without a callback so it is loaded before
        // the user scrolls back.
        String day2 = TimeFunc.sysDayFormat().format(timestamp1 - 24 * 3600 * 1000);

        mChannelCurrent.scheduleList(day2, null);
        dayAdapter = new DayAdapter(days);
        dayAdapter.setChannel(mChannelCurrent);
        // The new adapter is only attached to the list in show_schedule_day's onLoad, after data
        // arrives.
        show_schedule_day(day1);
    }

    protected void show_schedule_day(String day){
        mChannelCurrent.scheduleList(day, new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] items) {
                if (items.length>0) {
                    // If the day's first item starts in the future, nothing of it is live yet, so
                    // yesterday's schedule is loaded instead.
                    if (items[0].timestamp> System.currentTimeMillis()/1000) {
                        String previousDay = TimeFunc.sysDayFormat().format(System.currentTimeMillis() - 24 * 3600 * 1000);
                        show_schedule_day(previousDay);
                        return;
                    }

                    // The row to show is the day of the first loaded item, not necessarily today.
                    long day_id = dayId(items[0].timestamp);
                    mList.setAdapter(dayAdapter);
                    mTitle.setVisibility(View.GONE);

                    int pos = dayAdapter.getPosition(day_id);
                    mList.scrollToPosition(pos);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToLive(pos);
                        }
                    }, 10);

                } else {
                    mTitle.setText(R.string.empty_epg);
                }
            }

            @Override
            public void onError(int error, Message msg) {

            }
        });
    }

    protected void scrollToLive(int pos) {
        scrollToLive(pos, 0);
    }

    private void scrollToLive(int pos, int count) {
        // Keeps scrolling and retrying every 100 ms until the holder at pos is bound, up to 100
        // times like focusLive.
        DayAdapter.ItemHolder holder = (DayAdapter.ItemHolder) mList.findViewHolderForAdapterPosition(pos);
        // The holder is bound; wait another 100 ms before asking it to scroll to its live item.
        if (holder != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.scrollToLive(0);
                }
            }, 100);
        } else{
            mList.scrollToPosition(pos);
            if (count < 100)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToLive(pos, count + 1);
                    }
                }, 100);
        }
    }

    /**
     * Moves focus to the first item of the row after the day key today; count limits retries to
     * 100.
     */
    protected void next_day(final long today, int count) {

        int pos = dayAdapter.getPosition(today);
        if (pos == -1)
            return;
        pos++;

        // Already on the last row: the range can only grow from 11:00 onward, and only while the
        // last row is not in the future.
        if (pos >= dayAdapter.getItemCount()) {

            Calendar calendar = Calendar.getInstance();
            if (calendar.get(Calendar.HOUR_OF_DAY) > 10) {
                DayArchive last = dayAdapter.getItems()[dayAdapter.getItemCount()-1];
                if (last.timestamp > System.currentTimeMillis()/1000)
                    return;
                // Now plus 86400 s, so the rebuilt range ends tomorrow; after tomorrow loads,
                // next_day retries after 100 ms with the same key.
                long time = System.currentTimeMillis() / 1000 + 24 * 3600;
                DayArchive[] items = channelDay(time);
                dayAdapter.set(items);
                String day = TimeFunc.sysDayFormat().format(time * 1000);
                mChannelCurrent.scheduleList(day, new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] items) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                next_day(today, count + 1);
                            }
                        }, 100);
                    }

                    @Override
                    public void onError(int error, Message msg) {

                    }
                });
            }
            return;
        }

        if (pos >= dayAdapter.getItemCount()) pos = dayAdapter.getItemCount()-1;
        long next = dayAdapter.getItemId(pos);

        DayArchive day = dayAdapter.getItem(next);
        if (day == null)
            return;
        final long timestamp = day.timestamp;

        final DayAdapter.ItemHolder holder = (DayAdapter.ItemHolder) mList.findViewHolderForAdapterPosition(pos);
        if ( holder == null){
            mList.smoothScrollToPosition(pos);
            if (count<100)
                new Handler().postDelayed(() -> next_day(today, count + 1), 100);
        } else {
            // Focuses the first schedule item of the next day.
            holder.focusCurrentItem(0, 0);
        }
    }

    /**
     * Moves focus to the last item of the row before the day key today; nothing happens on the
     * first row or for an unknown key.
     */
    protected void previous_day(final long today, int count) {
        int pos = dayAdapter.getPosition(today);
        if (pos == -1)
            return;

        if (pos == 0)
            return;

        pos--;
        if (pos<0) pos=0;

        long next = dayAdapter.getItemId(pos);
        // Previous row's timestamp plus one day, which is the day of the row being left.
        final long timestamp = dayAdapter.getItem(next).timestamp + 3600 * 24;
        final String day = TimeFunc.sysDayFormat().format(timestamp*1000);

        // If loadDay returns false, that day's schedule is requested with no callback and focus
        // does not move on this call.
        if (!mChannelCurrent.loadDay(day)){
            mChannelCurrent.scheduleList(day, null);
            return;
        }

        final DayAdapter.ItemHolder holder = (DayAdapter.ItemHolder) mList.findViewHolderForItemId(next);
        if ( holder == null){
            mList.smoothScrollToPosition(pos);
            if (count<100)
                new Handler().postDelayed(() -> previous_day(today, count + 1), 500);
        } else {
            // Focuses the last schedule item of the previous day.
            holder.focusCurrentItem(0, holder.getAdapter().getItemCount()-1);
        }
    }

   /**
    * Focuses today's row at the current time; stops when today is not in the adapter, otherwise
    * retries every 100 ms up to 100 times while the row is unbound.
    */
   protected void focusList(int count){
       DataMain.instanse().getChannel();
       long timestamp = System.currentTimeMillis()/1000;
       long day_id = dayId(timestamp);
       DayAdapter.ItemHolder holder = (DayAdapter.ItemHolder) mList.findViewHolderForItemId(day_id);
       if (holder == null){
           int pos = dayAdapter.getPosition(day_id);
           if (pos == -1)
               return;
           mList.smoothScrollToPosition(pos);
           if (count<100)
               new Handler().postDelayed(() -> focusList(count + 1), 100);
       } else {
            holder.focusCurrent(0, timestamp);
       }
   }

   /**
    * Loads the selected schedule's programme and publishes it as show_program with the schedule
    * id.
    */
   protected final Runnable mGuideRunnable = new Runnable() {
            @Override
            public void run() {
                if (mSchedule==null)
                    return;

                Program.one(mSchedule.program.getId(), new Program.LoaderOne(){
                    @Override
                    public void onLoad(final Program program) {
                        // The selection may have been cleared or changed during the load, so a
                        // result for another programme is dropped.
                        if (mSchedule== null)
                            return;

                        if (program.getId() != mSchedule.program.id)
                            return;

                        // Episode names win over the programme name and get the series prefixed,
                        // e.g. series 3 with episode "Pilot" gives "3. Pilot".
                        String temp = program.name;
                        if (mSchedule.episode != null) {
                            temp = mSchedule.episode.name;
                            if (mSchedule.episode.series > 0)
                                temp = mSchedule.episode.series + ". " + temp;
                        }

                        // The composed name is written into the loaded Program object before it is
                        // sent.
                        program.name = temp;

                        action("show_program", mSchedule.getScheduleId(), program);
                    }

                    @Override
                    public void onError(int error, Message msg) {

                    }
                });
            }
    };
}
