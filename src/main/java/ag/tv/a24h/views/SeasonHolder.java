/*
 * The two-argument constructor inflates the season tab layout and records the owning adapter; draw
 * then keeps the season in obj and writes its name into the tab's text view.
 */
package ag.tv.a24h.views;

import ag.common.models.JObject;
import ag.common.models.VodSeasons;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Season tab of an Amedia serial (AmediaSerials, AmediaSerialsFragment): the season's name,
 * marked selected while its episodes are shown.
 */
public class SeasonHolder extends JViewHolder {
    public static final String TAG = SeasonHolder.class.getSimpleName();

    public VodSeasons obj;

    public SeasonHolder(View itemView) {
        super(itemView);
    }

    public SeasonHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        // A null ViewGroup passes a null view on to the base constructor, as no layout can be
        // inflated without a parent's context.
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_amedia_season, viewGroup, false));
        adapter = own;
    }

    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);
        // The cast fails with a ClassCastException if the adapter hands this holder anything but a
        // VodSeasons.
        obj = (VodSeasons) aObj;
        TextView tName = itemView.findViewById(R.id.seasonName);
        tName.setText(obj.name);
    }
}
