/*
 * Binds a Filter to a text-only menu row: draw() records the item id and shows the filter name,
 * focus() only changes the text colour, and updateState() marks the row selected when the bound
 * item's id equals the adapter's selectID.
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

public class MenuHolders extends JViewHolder {

    protected static int layoutId = R.layout.holder_v4_menu;
    /**
     * Id of the last bound item, -1 until the first draw(); it is set before super.draw() runs.
     */
    public long mItemId = -1;

    public MenuHolders(View itemView) {
        super(itemView );
    }

    public MenuHolders(final ViewGroup parent, final ApiViewAdapter adapter) {
        this(parent == null ? null : LayoutInflater.from( parent.getContext() ).inflate(R.layout.holder_v4_menu, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean has) {
        if ( has )
            ((TextView)this.itemView.findViewById(R.id.itemName)).setTextColor( Color.parseColor("#606060") );
        else
            ((TextView)this.itemView.findViewById(R.id.itemName)).setTextColor( Color.argb(178,238,238,238) );
    }

    public void updateState() {
        // With nothing bound there is no id to compare, so the selected state is left as it is.
        if ( this.data() == null )
            return;
        this.itemView.setSelected( this.adapter.selectID == this.data().getId() );
    }

    @Override
    public void draw(JObject field) {
        this.mItemId = field.getId();
        super.draw( field );
        // field must be a Filter, or this cast fails.
        Filter filter = (Filter) field;
        TextView tv = this.itemView.findViewById(R.id.itemName);
        tv.setText( filter.name );
    }//draw
}
