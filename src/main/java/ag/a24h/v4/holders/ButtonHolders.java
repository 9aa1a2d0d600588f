package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A text button in a horizontal row of buttons (the key-set switch of the search keyboard); the
 * selected button keeps its highlighted look while focus is elsewhere.
 */
public class ButtonHolders extends JViewHolder {

    private ButtonHolders(View v) {
        super(v);
    }

    public ButtonHolders(ViewGroup parent, final ApiViewAdapter adapter) {
        this(parent == null ? null :
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_v4_button, parent, false)
        );
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean hasFocus) {
        TextView name = itemView.findViewById(R.id.name);
        if (hasFocus)
            name.setTextColor(Color.parseColor("#606060"));
        else if (itemView.isSelected())
            name.setTextColor(Color.parseColor("#eeeeee"));
        else
            name.setTextColor(Color.argb(178, 238, 238, 238));
    }

    @Override
    public void draw(JObject item) {
        super.draw(item);
        ((TextView) itemView.findViewById(R.id.name)).setText(item.name);
        focus(itemView.isFocused());
    }
}
