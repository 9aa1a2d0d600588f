package ag.tv.a24h.views;

import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Row of the channel's programme list (TeleGuideFragment): start time and title, with the day
 * above the first programme of a day. The programme on air is shown activated, the ones still
 * to come dimmed; updateState() refreshes this as time goes on ("guideUpdate").
 */
public class GuideHolder extends JViewHolder {
    public static final String TAG = GuideHolder.class.getSimpleName();

    public Guide obj;

    public GuideHolder(View itemView) {
        super(itemView);
    }

    public GuideHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_tele_guide, viewGroup, false));
        adapter = own;
    }

    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);
        obj = (Guide) aObj;

        TextView tTime = itemView.findViewById(R.id.guideTime);
        tTime.setText(obj.time());

        TextView tName = itemView.findViewById(R.id.guideName);
        tName.setText(obj.subtitle != null && obj.subtitle.length() > 0 ? obj.subtitle : obj.name);

        TextView tDate = itemView.findViewById(R.id.guideDate);
        // The day heads the first programme of each day in the list.
        int pos = getAdapterPosition();
        boolean firstOfDay = true;
        if (adapter != null && pos > 0) {
            JObject prev = adapter.getObjectByPos(pos - 1);
            firstOfDay = !(prev instanceof Guide) || ((Guide) prev).day() != obj.day();
        }
        if (firstOfDay || obj.showDate) {
            tDate.setText(obj.date());
            tDate.setVisibility(View.VISIBLE);
        } else {
            tDate.setVisibility(View.GONE);
        }

        updateState();
    }

    /**
     * Selected: the adapter's selected programme. Activated: the programme on air now. Dimmed:
     * a programme that has not begun, so it has no archive yet.
     */
    public void updateState() {
        if (obj == null)
            return;
        if (adapter != null)
            itemView.setSelected(adapter.selectID == obj.getId());
        boolean started = !TimeFunc.checkNow(obj.tm);
        boolean ended = !TimeFunc.checkNow(obj.etm);
        itemView.setActivated(started && !ended);
        itemView.setAlpha(started ? 1f : 0.5f);
    }
}
