/*
 * Shows one category row: its name plus a horizontal list of the category's products, which load
 * asynchronously after binding. draw binds the category, sets up the list and asks the category
 * for its products. The reply goes to onLoad, which builds the inner adapter. That adapter's
 * selection callback scrolls the outer screen to this row and, on click, posts the category id and
 * then the product id as "mainEvent" actions.
 */
package ag.tv.a24h.v3.Holders;

import ag.common.models.EpgCategory;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListHorizontal;
import ag.tv.a24h.archive.view.ProductHolder;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class VCatalogTop extends JViewHolder implements JObject.Loader {
    public static final String TAG = VCatalogTop.class.getSimpleName();

    protected static int r = R.layout.holder_vcat_top;
    protected ApiViewAdapter adapterList;
    int height;
    protected ListHorizontal lh;

    EpgCategory obj;
    public long mItemId = -1;
    protected long nVal = -1;

    public VCatalogTop(View itemView) {
        super(itemView);
    }
    public VCatalogTop(ViewGroup viewGroup, ApiViewAdapter own){
        this(viewGroup == null ? null :
                LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_vcat_top, viewGroup, false));
        adapter = own;
    }

    /**
     * Marks the row selected when the outer adapter's selectID equals the bound item's id; before
     * the first draw there is no data and nothing changes.
     */
    public void updateState(){
        if(data() != null) {
            itemView.setSelected(adapter.selectID == data().getId());
        }
    }

    @Override
    public void draw(JObject aObj) {
        mItemId = aObj.getId();
        super.draw(aObj);

        obj = (EpgCategory)aObj;
        TextView tName = (TextView) itemView.findViewById(R.id.catName);
        tName.setText(obj.name);

        lh = (ListHorizontal) itemView.findViewById(R.id.mainList);
        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(WinTools.getActivity(), RecyclerView.HORIZONTAL, false);
        lh.setLayoutManager(mLayoutManager);
        // products can answer after the holder has been rebound to another category; comparing obj
        // with the captured cat drops a reply meant for an earlier binding.
        final EpgCategory cat = obj;
        obj.products(new JObject.Loader() {
            @Override
            public void onLoad(JObject[] list) {
                if (obj == cat) {
                    VCatalogTop.this.onLoad(list);
                }
            }
        });
    }

    @Override
    public void onLoad(JObject[] list) {
        // Each load replaces the inner adapter, and the adapter starts on the first product's id,
        // narrowed to int.
        adapterList = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                // Every select callback, whether from focus or a click, first scrolls the outer
                // screen to this row.
                scrollTo();
                if (!view.isSelected()) {
                    adapterList.updateFocus();
                } else {
                    nVal = item.getId();
                    // Only a click opens the product: the genre action goes first with the
                    // category id, then the product action with the product id.
                    if(bClick == FocusType.click) {
                        action("showProducGenre", obj.getId());
                        action("showProductMain", item.getId());
                    }
                }
            }
        }, ProductHolder.class, (int)list[0].getId(), false);
        lh.setAdapter(adapterList);
    }

    public boolean focusList(long nId){
        // Returns false when no holder for that id is currently attached to the list, for example
        // after the item has scrolled out.
        JViewHolder jh  = (JViewHolder) lh.findViewHolderForItemId(nId);
        if(jh != null){
            return jh.itemView.requestFocus();
        }
        return false;
    }

    public void scrollTo(){
        // The offset is (position + 2) * 200 before scaling, so position 1 gives 600, which
        // scaleVal then converts for the screen.
        long h = GlobalVar.scaleVal((getAdapterPosition() + 2) * 200);
        Log.i(TAG, "Pos:" +getAdapterPosition()+ " scrollToPos:" + h);

        action("scrollToPos", h);
    }
    protected void action(String action, long value) {
        GlobalVar.GlobalVars().runAction("mainEvent", action, value, null);
    }

}
