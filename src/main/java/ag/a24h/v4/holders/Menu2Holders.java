/*
 * Binds a menu entry's name into holder_v4_menu2 and colors it by state. draw ends by calling
 * focus, so a recycled entry shows the right color for its current focus and selection.
 */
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
 * Entry of the side main menu (air, search, program and video filters): the filter's name. The
 * entry chosen last stays marked (selected) while focus is elsewhere.
 */
public class Menu2Holders extends JViewHolder {

    private Menu2Holders(View v) {
        super(v);
    }

    public Menu2Holders(ViewGroup parent, final ApiViewAdapter adapter) {
        this(parent == null ? null :
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_v4_menu2, parent, false)
        );
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean hasFocus) {
        TextView name = itemView.findViewById(R.id.itemName);
        // Focus wins over selection. A selected but unfocused entry gets full light text, and any
        // other entry gets the same light gray at alpha 178 of 255.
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
        ((TextView) itemView.findViewById(R.id.itemName)).setText(item.name);
        focus(itemView.isFocused());
    }
}
