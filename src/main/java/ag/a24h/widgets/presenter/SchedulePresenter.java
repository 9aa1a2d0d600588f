/*
 * Draws one Schedule row for CommonPresenter: bind() sets the start time and programme name, and
 * update(), run on bind and on each focus change, picks the colours. The live row is found by
 * comparing string ids with the guide entry DataMain holds, so another Schedule object for the
 * same airing is still drawn as live.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Schedule;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.view.View;
import android.widget.TextView;

/**
 * Programme row of the schedule list: start time and name. The programme on air has the live
 * colours, one without archive is dimmed. A long press sends "schedule_click_long" with the
 * programme.
 */
public class SchedulePresenter extends CommonPresenter {

    @Override
    protected int layout() {
        return R.layout.holder_epg_schedule;
    }

    @Override
    protected CommonViewHolder createViewHolder(View view) {
        return new ScheduleViewHolder(view);
    }

    static class ScheduleViewHolder extends CommonViewHolder {

        ScheduleViewHolder(View view) {
            super(view);
            // Reads item when pressed, so one listener serves every bound programme; an unbound
            // row returns false and leaves the press unused.
            view.setOnLongClickListener(v -> {
                if (item == null) return false;
                Schedule schedule = (Schedule) item;
                GlobalVar.GlobalVars().action("schedule_click_long", schedule.getId(), schedule);
                return true;
            });
        }

        @Override
        protected void bind() {
            Schedule data = (Schedule) item;
            TextView time = view.findViewById(R.id.gdnTime);
            // Timestamp 0 shows no time; others are shifted by the GMT offset in seconds.
            if (data.timestamp == 0)
                time.setText("");
            else
                time.setText(TimeFunc.dataShort().format((data.timestamp - TimeFunc.gmt()) * 1000L));
            ((TextView) view.findViewById(R.id.gdnName)).setText(data.program == null ? "" : data.program.name);
        }

        @Override
        public void update() {
            if (item == null) return;
            Schedule data = (Schedule) item;
            boolean focus = view.isFocused();
            Schedule live = DataMain.instance().getGuide();
            int text;
            int background;
            // Live is tested before focus and availability, so the live row keeps the live colours
            // even when it has no archive.
            if (live != null && live.getStrId().equals(data.getStrId())) {
                text = focus ? R.color.epg_text_focus_live : R.color.epg_text_live;
                background = focus ? R.color.epg_background_focus_live : R.color.epg_background;
            } else if (focus) {
                text = R.color.epg_text_focus;
                background = data.isAvaible() ? R.color.epg_background_focus : R.color.epg_background_focus_unavaible;
            } else {
                // Unfocused rows without archive use the unavailable focused background colour as
                // their text colour.
                text = data.isAvaible() ? R.color.epg_text_color : R.color.epg_background_focus_unavaible;
                background = R.color.epg_background;
            }
            int color = view.getResources().getColor(text);
            ((TextView) view.findViewById(R.id.gdnTime)).setTextColor(color);
            ((TextView) view.findViewById(R.id.gdnName)).setTextColor(color);
            // Only the mainHolder view gets the background; the row view itself keeps its own.
            view.findViewById(R.id.mainHolder).setBackgroundColor(view.getResources().getColor(background));
        }
    }
}
