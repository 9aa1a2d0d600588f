/*
 * Lists archive days of a channel, each row holding its own nested VerticalList of schedule
 * entries backed by a separate ScheduleAdapter. Binding a day formats its timestamp with the
 * system day format and asks the day's channel for that day's schedule; the answer arrives later
 * and installs a fresh ScheduleAdapter. Key moves that the nested list hands to its delegate
 * become global actions ("previous_day", "next_day", "return_channel_day", "select_info_day").
 * focusCurrent, focusCurrentItem and scrollToLive move the nested list to a given time or to the
 * live entry and retry through a Handler until the needed rows are laid out.
 */
package ag.a24h.epg.adapter;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.DayArchive;
import ag.a24h.widgets.ListDelegate;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Внутренний список элементов архива за сутки телеканала
 */
public class DayAdapter extends RecyclerView.Adapter<DayAdapter.ItemHolder> {
    public static final String TAG = DayAdapter.class.getSimpleName();
    protected Channel channel;

    /**
     * Empty by default so counts and lookups work before data arrives.
     */
    protected DayArchive[] mDataSet = new DayArchive[0];
    public void setChannel(Channel channel) { this.channel = channel; }
    public DayArchive[] getItems(){ return mDataSet; }
    public DayAdapter() {
        super();
        this.mDataSet = new DayArchive[0];
        setHasStableIds(true);
    }

    /**
     * Uses the given array by reference.
     */
    public DayAdapter(DayArchive[] data) {
        super();
        this.mDataSet = data;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Also rejects negative positions, so NO_POSITION (-1) gets the default id rather than an
        // array index.
        if ( mDataSet != null && position < mDataSet.length && position>=0 ) {
            return mDataSet[ position ].getId();
        }
        return super.getItemId(position);
    }
    /**
     * Linear scan returning the first day with that id, or null.
     */
    public DayArchive getItem(long id){
        for( DayArchive c: mDataSet ){
            if ( c.getId() == id ) return c;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mDataSet == null ? 0 : mDataSet.length;
    }

    public void set(DayArchive[] data ){
        mDataSet = data;
        notifyDataSetChanged();
    }


    /**
     * Index of the first day with this id, or -1 when absent; e.g. ids 10, 11, 12 and id 12 give
     * 2.
     */
    public int getPosition(long id) {
        int result = 0;
        for( DayArchive c: mDataSet ) {
            if ( c.getId() == id ) return result;
            ++result;
        }
        return -1;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_epg_day, parent, false);
        return new ItemHolder(v);
    }

    /**
     * Each day row owns a nested schedule list; the holder answers edge queries about that list
     * and steers its scrolling and focus.
     */
    public class ItemHolder extends  RecyclerView.ViewHolder {

        protected DayArchive data;
        /**
         * Starts as an empty ScheduleAdapter so the nested list has an adapter before the schedule
         * loads; setAdapter replaces it.
         */
        protected ScheduleAdapter scheduleAdapter = new ScheduleAdapter();

        public ScheduleAdapter getScheduleAdapter() {
            return scheduleAdapter;
        }

        /**
         * Refreshes only the schedule rows currently laid out as children, not every entry of the
         * adapter.
         */
        public void update(){
            for( int i = 0; i < mList.getChildCount(); i++ ) {
                View scheduleView = mList.getChildAt(i);
                RecyclerView.ViewHolder scheduleHolder = mList.getChildViewHolder(scheduleView);
                if ( scheduleHolder instanceof ScheduleAdapter.ItemHolder )
                    ((ScheduleAdapter.ItemHolder)scheduleHolder).update();
            }
        }

        /**
         * True only when the entry's row is laid out and is the last one. For a day whose
         * timestamp is already past, moving down is allowed only while the local hour is 10 or
         * less; e.g. at 11:30 it is refused.
         */
        public boolean canDown(Schedule schedule){
            boolean result = false;
            // findViewHolderForItemId sees only laid-out rows, so an entry scrolled off screen
            // yields null and false.
            ScheduleAdapter.ItemHolder itemHolder = (ScheduleAdapter.ItemHolder) mList.findViewHolderForItemId(schedule.getScheduleId());

            if ( itemHolder != null ) {
                boolean isLast = itemHolder.getAdapterPosition()+1 >= mList.getAdapter().getItemCount();

                // для прошедшего дня переход вниз только до 11 часов
                if ( data.timestamp >= System.currentTimeMillis()/1000 || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 10 )
                    result = isLast;
            }

            Log.i(TAG, "canDown:" + result);
            return result;
        }
        /**
         * True only when the entry's row is laid out at adapter position 0.
         */
        public boolean canUp(Schedule schedule){
            boolean result = false;
            ScheduleAdapter.ItemHolder itemHolder = (ScheduleAdapter.ItemHolder) mList.findViewHolderForItemId(schedule.getScheduleId());

            if ( itemHolder != null && itemHolder.getAdapterPosition() == 0 )
                result = true;

            Log.i(TAG,"canUp:" + result);
            return result;
        }
        public RecyclerView.Adapter getAdapter() {
            if ( mList == null ) return null;
            return mList.getAdapter();
        }

        /**
         * Swaps the field and the list's adapter together so later reads of
         * scheduleAdapter.mDataSet match what the list shows.
         */
        protected void setAdapter(ScheduleAdapter adapter){
            scheduleAdapter = adapter;
            mList.setAdapter(scheduleAdapter);
        }
        /**
         * The nested list starts with the empty adapter, jump scrolling and a vertical
         * LinearLayoutManager; dyScroll of 6 rows is the margin the focus and live-scroll helpers
         * add past their target.
         */
        public ItemHolder(View itemView) {
            super(itemView);
            mList = itemView.findViewById(R.id.epgGuideVerticalList);
            mList.setAdapter(scheduleAdapter);
            mList.setSmoothScroll(false);
            mList.setLayoutManager( new LinearLayoutManager(itemView.getContext()) );

            mList.dyScroll = 6;

            // Up and down publish previous_day or next_day with this day's id; left and right
            // publish fixed actions with 0. Each returns true to consume the move.
            mList.setListDelegate(new ListDelegate() {

                @Override
                public boolean onUp() {
                    GlobalVar.GlobalVars().action("previous_day", data.getId());
                    return true;
                }

                @Override
                public boolean onDown() {
                    GlobalVar.GlobalVars().action("next_day", data.getId());
                    return true;
                }

                @Override
                public boolean onLeft() {
                    GlobalVar.GlobalVars().action("return_channel_day", 0L);
                    return true;
                }

                @Override
                public boolean onRight() {
                    GlobalVar.GlobalVars().action("select_info_day", 0L);
                    return true;
                }

                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    return false;
                }

                @Override
                public boolean isFocus() {
                    return false;
                }

            });
        }
        public void changeWidth() {
        }

        public void current(boolean active) {
        }

        protected VerticalList mList;

        /**
         * Focuses the schedule entry running at stmp, in the same seconds as entry timestamps. An
         * empty schedule does nothing; a time before the first entry requests the previous day
         * instead. A match is scrolled dyScroll rows past itself when room allows, e.g. match at 3
         * of 20 entries scrolls to 9, then focusing begins at attempt 0.
         */
        public void focusCurrent(final int  attemp, long stmp) {

            if ( scheduleAdapter.getItemCount() == 0){
                return;
            }

            if ( stmp < scheduleAdapter.mDataSet[ 0 ].timestamp ) {
                GlobalVar.GlobalVars().action("previous_day", data.getId());
                return;
            }

            final Schedule[] mDataSet = scheduleAdapter.mDataSet;

            int position = 0;

            for(Schedule sc:mDataSet){
                // Match rule: timestamp <= stmp < etm(), start inclusive, end exclusive.
                if ( sc.etm() > stmp && sc.timestamp <= stmp ) {

                    int scrollPosition = position;
                    if ( position + mList.dyScroll < mDataSet.length ) {
                        scrollPosition += mList.dyScroll;
                    }
                    mList.scroll(scrollPosition);
                    break;
                }
                position++;
            }
            // With no match the loop leaves position equal to the length; this clamps it to the
            // last index.
            if ( position >= mDataSet.length ) position = mDataSet.length-1;

            focusCurrentItem( 0, position );
        }

        /**
         * Focuses the row at position and, on success, publishes schedule_focus with this day
         * row's item id and its DayArchive. When the row is not laid out or refuses focus, it
         * scrolls nearby and retries every 100 ms while attemp is below 100, about ten seconds in
         * all.
         */
        public void focusCurrentItem(final int attemp, final int position) {

            RecyclerView.ViewHolder holder = mList.findViewHolderForAdapterPosition(position);

            if ( holder != null ) {
                // An IllegalArgumentException during the focus request counts as a failed attempt
                // and falls through to the retry.
                try {
                    if (holder.itemView.isFocused() || holder.itemView.requestFocus() ) {
                        GlobalVar.GlobalVars().action("schedule_focus", getItemId(), data );
                        return;
                    }
                } catch(IllegalArgumentException e){
                }

            }

            // если фокус поставить не получилось, прокручиваем ближе к элементу и пробуем снова
            int p = position <= mList.dyScroll ? position - 1 : position + 2 ;
            // Scroll target is one row above when position <= dyScroll, else two below, clamped to
            // the last row; e.g. with dyScroll 6, position 3 gives 2 and position 10 gives 12.
            if ( p >= mList.getAdapter().getItemCount() ) p = mList.getAdapter().getItemCount()-1;
            // Position 0 or less gives 0, replacing the -1 the first rule would produce.
            if ( position <= 0 ) p = 0;

            mList.scrollToPosition(p);

            if ( attemp < 100 ) {
                // The Handler is bound to the calling thread's looper, so the retry runs on that
                // thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        focusCurrentItem(attemp + 1, position);
                    }
                }, 100);
            }
        }

        /**
         * Smooth-scrolls the nested list toward the entry airing now, to dyScroll rows past it or
         * the last row, e.g. live at 4 of 8 with dyScroll 6 targets 7. It stops once the live row
         * and the target are both laid out; otherwise, including while the schedule is still
         * empty, it retries every 50 ms while attemp is below 100.
         */
        public void scrollToLive(final int  attemp){

            if ( scheduleAdapter.getItemCount() != 0 ) {

                final Schedule[] mDataSet = scheduleAdapter.mDataSet;

                int position = 0;

                for(Schedule sc:mDataSet){
                    if ( sc.etm() > System.currentTimeMillis()/1000 && sc.timestamp <= System.currentTimeMillis()/1000 ) {

                        int p;
                        if ( position + mList.dyScroll < mList.getAdapter().getItemCount() ) {
                            p = position + mList.dyScroll;
                        } else {
                            p = mList.getAdapter().getItemCount()-1;
                        }
                        mList.smoothScrollToPosition(p);

                        // Only when both rows exist as views does it log the target and return
                        // without scheduling another attempt.
                        if ( mList.findViewHolderForAdapterPosition( position ) != null && mList.findViewHolderForAdapterPosition( p ) != null ) {
                            Log.i(TAG, "scroll to: " + p + " name: " + ((ScheduleAdapter) mList.getAdapter()).mDataSet[p].program.name);
                            return;
                        }
                        break;
                    }
                    position++;
                }
                // Nothing live: the loop ran off the end, so aim at the last entry, then keep
                // retrying below.
                if ( position == scheduleAdapter.mDataSet.length ) {
                    mList.smoothScrollToPosition( position-1 );
                }
            }


            if ( attemp < 100 ) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToLive(attemp + 1);
                    }
                }, 50 );

            }
        }
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position ) {

        // data is set before the request so the callbacks can tell whether this holder was rebound
        // meanwhile.
        holder.data = mDataSet[position];
        TextView name = (TextView)holder.itemView.findViewById(R.id.name);

        name.setText(holder.data.name);

        DayArchive data = holder.data;

        // The day timestamp is in seconds; times 1000 gives milliseconds for DateFormat, and the
        // formatted day names the schedule to request.
        DateFormat sdf = TimeFunc.sysDayFormat();
        String st = sdf.format(data.timestamp * 1000L);

        // The schedule loads asynchronously and installs a new ScheduleAdapter when it arrives. On
        // error the list gets an empty adapter, unless the row now shows another day.
        holder.data.channel.scheduleList(st, new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] s) {
                // A reference comparison, so a result for any earlier binding of this holder is
                // dropped, even one for the same day.
                if ( holder.data != data ) return;
                holder.setAdapter(new ScheduleAdapter(s));
                holder.changeWidth();
            }

            @Override
            public void onError(int errorCode, Message mes) {
                if ( holder.data == data ) holder.setAdapter(new ScheduleAdapter());
            }
        });
    }

}
