/*
 * Binds a Filter to a tile view inflated from holder_v4_filter. draw sets the name, then either
 * loads the image at a size scaled for the screen or clears and hides it, and finally reapplies
 * the focus look. A recycled tile therefore always matches its current filter and focus state.
 * focus animates the scale and recolors the name, and draw also calls it directly.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * Tile of a sub-filter in the horizontal filter row of the VOD screen: the filter's image, with
 * its name under it.
 */
public class FilterHolder extends JViewHolder {
    private static final String TAG = FilterHolder.class.getSimpleName();

    private FilterHolder(View v) {
        super(v);
    }

    public FilterHolder(ViewGroup parent, final ApiViewAdapter adapter) {
        // Only this constructor is public, so every tile is inflated here; a null parent gives the
        // base class a null view.
        this(parent == null ? null :
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_v4_filter, parent, false)
        );
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean hasFocus) {
        // Focus scales the tile up 5% over 100 ms and brightens the name.
        itemView.animate().setDuration(100).scaleX(hasFocus ? 1.05f : 1f).scaleY(hasFocus ? 1.05f : 1f);
        ((TextView) itemView.findViewById(R.id.name))
                .setTextColor(hasFocus ? Color.parseColor("#eeeeee") : Color.argb(178, 238, 238, 238));
    }

    @Override
    public void draw(JObject item) {
        super.draw(item);
        // The item must be a Filter; any other JObject fails this cast.
        Filter filter = (Filter) item;
        ((TextView) itemView.findViewById(R.id.name)).setText(filter.name);
        ImageView image = itemView.findViewById(R.id.image);
        if (filter.image != null && !filter.image.isEmpty()) {
            // The width and height requested from the image server go through GlobalVar.scaleVal,
            // keeping the 240 by 135 (16:9) tile ratio.
            String url = filter.image + "?w=" + GlobalVar.scaleVal(240) + "&h=" + GlobalVar.scaleVal(135);
            Picasso.get().load(url).into(image);
            image.setVisibility(View.VISIBLE);
        } else {
            // Clearing the drawable keeps a recycled tile from showing the previous filter's
            // picture, and GONE also frees its space.
            image.setImageDrawable(null);
            image.setVisibility(View.GONE);
        }
        // Refreshes scale and color for a view that may have been recycled while focused or
        // unfocused.
        focus(itemView.isFocused());
    }
}
