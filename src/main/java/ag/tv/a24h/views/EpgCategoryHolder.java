/*
 * Binds an EpgCategory to a row in a category list. The constructor inflates epg_category_item and
 * keeps the owning adapter. draw records the item id and shows the name, and updateState marks the
 * row selected when its id equals the adapter's selectID.
 */
package ag.tv.a24h.views;

import ag.common.models.EpgCategory;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class EpgCategoryHolder extends JViewHolder {
    protected static int layoutRes = R.layout.epg_category_item;
    /**
     * Id of the item last passed to draw, or -1 before the first draw.
     */
    public long mItemId = -1;
    int height;
    public EpgCategoryHolder(View itemView) {
        super(itemView);
        layoutRes = R.layout.catalog_item;
    }

    public EpgCategoryHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.epg_category_item, viewGroup, false));
        adapter = own;
    }

    public void updateState(){
        // Does nothing until data has been bound, because the selection test needs the item's id.
        if (data()==null) return;
        itemView.setSelected(adapter.selectID == data().getId());
    }

    @Override
    public void draw(JObject aObj) {
        mItemId = aObj.getId();
        super.draw(aObj);
        final EpgCategory obj = (EpgCategory) aObj;

        TextView tName   = itemView.findViewById(R.id.catName);
        tName.setText(obj.name);
    }
}
