/*
 * Shows one text row for any item, labelled with item.toString(). The public constructor inflates
 * the select layout and stores the adapter, and focus swaps the label color.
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

public class SelectHolder extends JViewHolder {


    private SelectHolder(View v) {
        super(v);
    }

    public SelectHolder(ViewGroup parent, final ApiViewAdapter adapter) {
        this(parent == null ? null :
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_select, parent, false)
        );
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean hasFocus) {
        // A focused row gets dark gray text. An unfocused row gets light gray text at alpha 178 of
        // 255, about 70% opacity.
        if (hasFocus)
            ((TextView) itemView.findViewById(R.id.name)).setTextColor(Color.parseColor("#606060"));
        else
            ((TextView) itemView.findViewById(R.id.name)).setTextColor(Color.argb(178, 238, 238, 238));
    }

    @Override
    public void draw(JObject item) {
        super.draw(item);
        ((TextView) itemView.findViewById(R.id.name)).setText(item.toString());

    }

}
