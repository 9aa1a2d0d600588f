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
 * One key of an on-screen keypad (digits, letters, "<" and "_"): the item's name is the key label.
 */
public class NumberHolders extends JViewHolder {

    private NumberHolders(View v) {
        super(v);
    }

    public NumberHolders(ViewGroup parent, final ApiViewAdapter adapter) {
        this(parent == null ? null :
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_v4_number, parent, false)
        );
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean hasFocus) {
        // Focused key: dark text on the light focus background; otherwise light gray text at about
        // 70% opacity.
        if (hasFocus)
            ((TextView) itemView.findViewById(R.id.name)).setTextColor(Color.parseColor("#606060"));
        else
            ((TextView) itemView.findViewById(R.id.name)).setTextColor(Color.argb(178, 238, 238, 238));
    }

    @Override
    public void draw(JObject item) {
        super.draw(item);
        ((TextView) itemView.findViewById(R.id.name)).setText(item.name);
        focus(itemView.isFocused());
    }
}
