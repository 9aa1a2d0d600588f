/*
 * Draws the day name of a DayArchive item; update() does nothing because a header has no focus,
 * playing or access state.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.models.system.DayArchive;

import android.view.View;
import android.widget.TextView;

/**
 * Day header between the programmes of the schedule list; it takes no focus.
 */
public class EpgDayPresenter extends CommonPresenter {

    @Override
    protected int layout() {
        return R.layout.presenter_epg_day;
    }

    @Override
    protected CommonViewHolder createViewHolder(View view) {
        return new DayViewHolder(view);
    }

    static class DayViewHolder extends CommonViewHolder {

        DayViewHolder(View view) {
            super(view);
            // Not focusable, so D-pad moves pass over the header and it never gets the focus that
            // would run update().
            view.setFocusable(false);
        }

        @Override
        protected void bind() {
            ((TextView) view.findViewById(R.id.name)).setText(((DayArchive) item).name);
        }

        @Override
        public void update() {
        }
    }
}
