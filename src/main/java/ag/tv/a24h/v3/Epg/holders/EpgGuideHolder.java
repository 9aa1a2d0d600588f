/*
 * View holder for one programme row in the EPG guide list. draw registers the holder as focus and
 * click listener on the inner mainHolder, shows the date only for entries flagged showDate, and
 * fills in the start time and name. It then calls updateState, which sets the selection, text
 * colour and weight from the adapter's focused item, the current time and the stored guide
 * preference.
 */
package ag.tv.a24h.v3.Epg.holders;

import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;

import android.graphics.Color;
import android.graphics.Typeface;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

public class EpgGuideHolder extends JViewHolder {
    public static int r = R.layout.holder_epg_guide;
    private String TAG = EpgGuideHolder.class.getSimpleName();

    public EpgGuideHolder(View itemView) {
        super(itemView);
    }

    public EpgGuideHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate(r, viewGroup, false));
        adapter = own;
        itemView.setOnKeyListener(own);
    }

    /**
     * Stays null until draw runs; updateState does nothing while it is null.
     */
    public Guide obj;
    int fonSize;

    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);
        obj = (Guide) aObj;

        //выставляем событие на выделение ячейки, если не стоит слушалка она не выделается
        itemView.findViewById(R.id.mainHolder).setOnFocusChangeListener(this);
        itemView.findViewById(R.id.mainHolder).setOnClickListener(this);

        TextView tTime = (TextView) itemView.findViewById(R.id.gdnTime);
        TextView tDate = (TextView) itemView.findViewById(R.id.gdnDate);

        if (obj.showDate) {
            tDate.setText(obj.date());
            tDate.setVisibility(View.VISIBLE);
        } else {
            tDate.setVisibility(View.GONE);
        }
        // tm minus gmt() is taken as seconds and multiplied by 1000 to give the milliseconds the
        // formatter expects.
        tTime.setText(TimeFunc.dataShort().format(1000L * (obj.tm - TimeFunc.gmt())));

        TextView tName = (TextView) itemView.findViewById(R.id.gdnName);
        tName.setText(obj.name);
        updateState();
    }


    public void updateState() {
        if (obj != null) {
            // The row is selected only when the adapter's focused object has the same id as this
            // entry.
            if (adapter.getFocusedObj() != null && adapter.getFocusedObj().getId() == obj.getId()) {
                itemView.setSelected(true);
            } else {
                itemView.setSelected(false);
            }

            TextView tTime = (TextView) itemView.findViewById(R.id.gdnTime);
            TextView tName = (TextView) itemView.findViewById(R.id.gdnName);
            // Rows get redrawn for other entries, so bold is cleared here before it may be applied
            // again below.
            tName.setTypeface(null, Typeface.NORMAL);
            tTime.setTypeface(null, Typeface.NORMAL);

            // Both times are compared in seconds against the current clock. Entries that have
            // started are white, and bold while still running; entries that have not started are
            // grey. For example, start 1000, end 4600 and now 2000 give white bold.
            if (obj.tm - TimeFunc.gmt() < Calendar.getInstance().getTimeInMillis() / 1000) {
                tName.setTextColor(Color.parseColor("#ffffff"));
                tTime.setTextColor(Color.parseColor("#ffffff"));
                // и выделяем текущую
                if (obj.etm - TimeFunc.gmt() > Calendar.getInstance().getTimeInMillis() / 1000) {
                    tName.setTypeface(null, Typeface.BOLD);
                    tTime.setTypeface(null, Typeface.BOLD);
                }
            } else {
                tName.setTextColor(Color.parseColor("#555555"));
                tTime.setTextColor(Color.parseColor("#555555"));
            }
            // Compared last, so a match with the stored "guide" preference overrides the
            // time-based colour with the play colour.
            String guide_id = GlobalVar.GlobalVars().getPrefStr("guide");
            if (guide_id.equals(obj.getStrId())) {
                Log.i(TAG, "Select:(" + obj.id + ") " + obj.name);
                tName.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.play));
                tTime.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.play));
            }
        }
    }
}
