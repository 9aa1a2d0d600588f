/*
 * Binds an array of Schedule entries to RecyclerView rows, each showing a formatted start time and
 * a program name. Row ids come from getScheduleId, and getPosition looks rows up by that same id,
 * while getItem matches on getId instead. Each holder repaints itself in updateState from three
 * inputs: whether the entry is airing now (bold), whether it matches the guide entry from DataMain
 * (live colors), and whether the row has focus. Focus and click are reported as the GlobalVar
 * actions "select_schedule" and "schedule_play", each carrying the bound entry.
 */
package ag.a24h.epg.adapter;

import ag.a24h.R;
import ag.a24h.api.models.Schedule;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Handler;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ItemHolder> {
    public final static String TAG = "ScheduleAdapter";
    protected Schedule[] mDataSet;
    /**
     * Both fields are static, so one handler and one pending runnable are shared by every row of
     * every adapter; nothing in this class assigns focusRunnable, so the removal in updateState
     * only acts if other code sets it.
     */
    static protected Handler focusHandler = new Handler();
    static protected Runnable focusRunnable;

    public ScheduleAdapter() {
        mDataSet = new Schedule[0];
        setHasStableIds(true);
    }

    public ScheduleAdapter(Schedule[] item) {
        mDataSet = item;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions fall back to the default id from the superclass.
        if (mDataSet != null && position < mDataSet.length) {
            return mDataSet[position].getScheduleId();
        }
        return super.getItemId(position);
    }

    /**
     * Matches on getId, not on getScheduleId, which the row ids use; returns null when nothing
     * matches.
     */
    public Schedule getItem(long id) {
        for (Schedule it : mDataSet)
            if (it.getId() == id)
                return it;
        return null;
    }

    /**
     * Linear search that returns the index of the first entry whose schedule id matches, or
     * NO_POSITION when none does.
     */
    public int getPosition(long id) {
        int i = 0;
        for (Schedule it : mDataSet) {
            if (it.getScheduleId() == id)
                return i;
            i ++;
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemCount() {
        // A null data set counts as zero rows.
        return mDataSet == null ? 0 : mDataSet.length;
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        protected boolean isBold = false;
        protected boolean isFocus = false;
        protected Schedule data;
        protected TextView tTime;
        protected TextView tName;

        public ItemHolder(View v) {
            super(v);
            tTime = v.findViewById(R.id.gdnTime);
            tName = v.findViewById(R.id.gdnName);

            // The listener reads the holder's data field at event time, so it always acts on
            // whichever entry was bound last; the action is sent before the row is repainted.
            v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // The name view's selected state follows focus.
                    tName.setSelected(hasFocus);

                    if (hasFocus) {
                        GlobalVar.GlobalVars().action("select_schedule", data.getId(), data);
                    }

                    updateState(hasFocus);
                }
            });

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {

                    GlobalVar.GlobalVars().action("schedule_play", data.getId(), data);
                }
            });
        }

        public void update() {
            // Reapplies colors and weight using the view's current focus, for use after new data
            // is bound.
            updateState(itemView.isFocused());
        }

        public void updateState(boolean hasFocus) {
            if (data == null)
                return;

            // Times are compared in seconds, and both bounds are strict. For example, with
            // timestamp 1000, duration 600 and now 1300, 1600 > 1300 and 1000 < 1300, so the row
            // turns bold. The else branch resets the typeface only if this holder had set bold, so
            // other rows keep their typeface untouched.
            if (data.timestamp + data.duration > System.currentTimeMillis() /1000 &&
            data.timestamp < System.currentTimeMillis() /1000) {
                isBold = true;
                tName.setTypeface(null, Typeface.BOLD);
                tTime.setTypeface(null, Typeface.BOLD);
            } else if (isBold) {
                isBold = false;
                tName.setTypeface(null, Typeface.NORMAL);
                tTime.setTypeface(null, Typeface.NORMAL);
            }

            Schedule curent = DataMain.instanse().getGuide();
            // Entries are matched by string id, and a match gets live colors even without focus.
            if (curent != null && curent.getStrId().equals(data.getStrId())) {
                // Отображение текущей программы
                int colorT = itemView.getResources().getColor(
                        hasFocus ? R.color.epg_text_focus_live : R.color.epg_text_live);
                int colorB = itemView.getResources().getColor(
                        hasFocus ? R.color.epg_background_focus_live : R.color.epg_background);
                itemView.findViewById(R.id.mainHolder).setBackgroundColor(colorB);
                tName.setTextColor(colorT);
                tTime.setTextColor(colorT);
            } else if (hasFocus) {
                isFocus = true;
                if (focusRunnable != null)
                    focusHandler.removeCallbacks(focusRunnable);
                initFocus();
            } else {
                // Unfocused text color depends on availability; the background is reset only if
                // this holder had painted focus, which clears leftover focus colors when a holder
                // is reused.
                int colorT = itemView.getResources().getColor(
                        data.isAvaible() ? R.color.epg_text_color : R.color.epg_background_focus_unavaible);
                tName.setTextColor(colorT);
                tTime.setTextColor(colorT);
                if (isFocus) {
                    isFocus = false;
                    int colorB = itemView.getResources().getColor(R.color.epg_background);
                    itemView.findViewById(R.id.mainHolder).setBackgroundColor(colorB);
                }
            }
        }


        /**
         * Rechecks real focus, so nothing is painted if the view lost focus before this runs.
         */
        @SuppressLint("ResourceAsColor")
        protected void initFocus() {
            // Инициализируем фокус
            if (itemView.isFocused()) {
                isFocus = true;
                int colorT = itemView.getResources().getColor(R.color.epg_text_focus);
                tName.setTextColor(colorT);
                tTime.setTextColor(colorT);

                int colorB = itemView.getResources().getColor(data.isAvaible() ? R.color.epg_background_focus : R.color.epg_background_focus_unavaible);
                itemView.findViewById(R.id.mainHolder).setBackgroundColor(colorB);
            }
        }
    }

    /**
     * Replaces the array reference and refreshes every row.
     */
    public void set(Schedule[] data) {
        mDataSet = data;
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_epg_schedule, parent, false);
        return new ItemHolder(v);
    }

    @Override
        public void onBindViewHolder(ItemHolder holder, int position) {

        holder.data = mDataSet[position];
        // A zero timestamp shows no time. Otherwise TimeFunc.gmt() is subtracted before the
        // seconds are scaled to milliseconds; for example, timestamp 3600 with gmt() returning 0
        // formats 3600000 ms.
        if (holder.data.timestamp == 0) {
            holder.tTime.setText("");
        } else {
            holder.tTime.setText(
                    TimeFunc.dataShort().format(
                            (holder.data.timestamp - TimeFunc.gmt()) * 1000l));
        }


        holder.tName.setText(holder.data.program.name);
        // Called after data is assigned, so the state reflects the new entry.
        holder.update();
    }
}
