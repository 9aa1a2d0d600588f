/*
 * Renders one programme-guide row from a Schedule. draw binds the entry, wires focus, click and
 * long-click listeners on the mainHolder view, fills in date, name and start time, then calls
 * updateState(false). updateState marks the row selected when the adapter's focused object has the
 * same id, and picks typeface and text colour from availability, airing time and whether the entry
 * matches the guide held by DataMain. focus paints the background when focus is gained; when it is
 * lost, it reapplies updateState(true) and clears the background, and the withoutFocus flag keeps
 * the two methods from calling each other in a loop.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Schedule;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

public class EpgGuideHolder extends JViewHolder {
    private String TAG = EpgGuideHolder.class.getSimpleName();

    /**
     * Layout resource for this row; the ViewGroup constructor inflates the same layout.
     */
    public static int r = R.layout.holder_v4_epg_guide;
    /**
     * Stays null until the first draw; updateState returns early while it is null.
     */
    public Schedule obj;

    /**
     * With a null parent nothing is inflated and null goes to the view constructor; the adapter is
     * then stored and receives key events from the whole row.
     */
    public EpgGuideHolder(ViewGroup parent, ApiViewAdapter adapter) {
        this(
            parent == null ?
            null :
            LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.holder_v4_epg_guide, parent, false)
        );
        this.adapter = adapter;
        itemView.setOnKeyListener(adapter);
    }

    public EpgGuideHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void focus(boolean hasFocus) {
        TextView name = (TextView) itemView.findViewById(R.id.gdnName);
        TextView time = (TextView) itemView.findViewById(R.id.gdnTime);

        if (hasFocus) {
            GlobalVar.GlobalVars().getPrefStr("guide");
            Schedule selected = DataMain.instanse().getGuide();
            // A match with the DataMain guide takes priority and gets the highlight background
            // whatever its time.
            if (selected != null && selected.getStrId().equals(obj.getStrId())) {
                Log.i(TAG, "Select:(" + obj.id + ") " + obj.program.name);
                itemView.findViewById(R.id.mainHolder).setBackgroundColor(Color.parseColor("#decf19"));
                name.setTextColor(Color.parseColor("#141414"));
                time.setTextColor(Color.parseColor("#141414"));
            } else if (
                    (obj.timestamp - TimeFunc.gmt())
                            <
                            (Calendar.getInstance().getTimeInMillis() /1000) ) {
                // Reached when the start time, shifted by TimeFunc.gmt(), lies before the current
                // epoch second: timestamp 1000 with gmt() 0 and now 2000 gives 1000 < 2000, so the
                // started-programme background is used.
                itemView.findViewById(R.id.mainHolder).setBackgroundColor(Color.parseColor("#eeeeee"));
                name.setTextColor(Color.parseColor("#141414"));
                time.setTextColor(Color.parseColor("#141414"));
            } else {
                name.setTextColor(Color.parseColor("#141414"));
                time.setTextColor(Color.parseColor("#141414"));
                // Entries that start later than now get this third background.
                itemView.findViewById(R.id.mainHolder).setBackgroundColor(Color.parseColor("#77eeeeee"));
            }
        } else {
            // updateState(true) resets typeface and colours without calling focus again;
            // Color.alpha(0) is 0, so the background becomes the transparent colour 0.
            updateState(true);
            itemView.findViewById(R.id.mainHolder).setBackgroundColor(Color.alpha(0));
        }
    }

    @Override
    public void draw(JObject data) {
        super.draw(data);

        obj = (Schedule) data;
        // Listeners sit on mainHolder, not itemView, so focus and click handling follow that inner
        // view.
        itemView.findViewById(R.id.mainHolder).setOnFocusChangeListener(this);
        itemView.findViewById(R.id.mainHolder).setOnClickListener(this);
        itemView.findViewById(R.id.mainHolder).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long clicks go to the adapter's listener with this holder; with no listener,
                // false leaves the event unconsumed.
                if (adapter.onLongClickListener != null)
                    return adapter.onLongClickListener.onLongClick(EpgGuideHolder.this);
                return false;
            }
        });

        TextView time = (TextView) itemView.findViewById(R.id.gdnTime);
        TextView date = (TextView) itemView.findViewById(R.id.gdnDate);

        // Only rows flagged showDate show the date header; GONE also removes its space from the
        // layout.
        if (obj.showDate) {
            date.setText(obj.date);
            date.setVisibility(View.VISIBLE);
        } else {
            date.setVisibility(View.GONE);
        }

        ((TextView) itemView.findViewById(R.id.gdnName)).setText(obj.program.name);


        // A zero timestamp means no start time and leaves the text empty; otherwise the seconds
        // value, shifted by TimeFunc.gmt(), is turned into milliseconds for the short formatter.
        if (obj.timestamp == 0)
            time.setText("");
        else
            time.setText(
                    TimeFunc.dataShort().format(
                            (obj.timestamp - TimeFunc.gmt())*1000l
                    )
            );
        updateState(false);
    }

    /**
     * With withoutFocus true only selection, typeface and colours change; with false, non-matching
     * rows get focus(false) and the matching row gets focus(true) only if it currently holds
     * focus.
     */
    public void updateState(boolean withoutFocus) {
        if (obj == null) return;
        TextView time = (TextView) itemView.findViewById(R.id.gdnTime);
        TextView name = (TextView) itemView.findViewById(R.id.gdnName);

        if (adapter.getFocusedObj() == null || adapter.getFocusedObj().getId() != obj.getId()) {
            itemView.setSelected(false);
            if (!withoutFocus)
                focus(false);
        } else {
            itemView.setSelected(true);
            if (itemView.isFocused() && !withoutFocus) {
                focus(true);
            }
        }

        name.setTypeface(null, Typeface.NORMAL);
        time.setTypeface(null, Typeface.NORMAL);
        if (obj.isAvaible()) {
            name.setTextColor(Color.parseColor("#606060"));
            time.setTextColor(Color.parseColor("#606060"));

            name.setTextColor(Color.parseColor("#eeeeee"));
            time.setTextColor(Color.parseColor("#eeeeee"));

            // Available entries stay bold until their end, timestamp plus duration, has passed, so
            // both running and upcoming ones stand out.
            if ((obj.timestamp + obj.duration) > (System.currentTimeMillis() / 1000l)) {
                name.setTypeface(null, Typeface.BOLD);
                time.setTypeface(null, Typeface.BOLD);
            }
        } else {
            // Unavailable entries are bold only while airing: timestamp 100, duration 50 and now
            // 120 give 150 > 120 and 100 < 120.
            if ((obj.timestamp + obj.duration) > (System.currentTimeMillis() / 1000l) &&
                    obj.timestamp < (System.currentTimeMillis() / 1000l)) {
                name.setTypeface(null, Typeface.BOLD);
                time.setTypeface(null, Typeface.BOLD);

            }
            name.setTextColor(Color.parseColor("#808080"));
            time.setTextColor(Color.parseColor("#808080"));
        }

        Schedule selected = DataMain.instanse().getGuide();
        // Applied last, a DataMain guide match overrides every colour chosen above.
        if (selected != null && selected.getStrId().equals(obj.getStrId())) {
            Log.i(TAG, "Select:(" + obj.id + ") " + obj.program.name);
            name.setTextColor(Color.parseColor("#f8e71c"));
            time.setTextColor(Color.parseColor("#f8e71c"));
        }
    }



}
