/*
 * Displays one Filter's name as a menu row. draw stores the item id and the name view, focus
 * recolours the name, and updateState marks the row selected when its id equals the adapter's
 * selectID.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class GenreHolder extends JViewHolder {
    /**
     * Holds -1 until the first draw.
     */
    public long mItemId = -1;
    protected static int r = R.layout.holder_v4_genre;
    TextView tName;

    public GenreHolder(ViewGroup parent, ApiViewAdapter adapter) {
        this(
            parent == null ?
            null :
            LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.holder_v4_menu, parent, false)
        );
        this.adapter = adapter;
    }

    public GenreHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void focus(boolean hasFocus) {
        // Relies on tName set by draw; before any draw it is null.
        if (hasFocus) {
            tName.setTextColor(Color.parseColor("#606060"));
         } else {
            tName.setTextColor(Color.argb(178, 238, 238, 238));
        }

        tName.setSelected(hasFocus);
    }

    public void updateState() {
        // Without bound data the selection state is left unchanged.
        if (data() == null) return;
        itemView.setSelected(adapter.selectID == data().getId());
    }

    @Override
    public void draw(JObject data) {
        mItemId = data.getId();
        super.draw(data);
        Filter filter = (Filter)data;

        tName = (TextView) itemView.findViewById(R.id.itemName);
        tName.setText(filter.name);

    }

}
