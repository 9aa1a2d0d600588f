/*
 * Binds an EpgCategory to a row with its name and a horizontal RecyclerView of products. draw
 * shows a progress bar, asks the category for its products, drops those airing now, and installs a
 * new ApiViewAdapter of ProductHolder rows. Selecting a product broadcasts events through action.
 * restore, restorePos, prevPos and nextPos move focus inside the product list and depend on mList,
 * which draw sets.
 */
package ag.tv.a24h.views;

import ag.common.models.EpgCategory;
import ag.common.models.JObject;
import ag.common.models.Product;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.archive.view.ProductHolder;

import android.content.Intent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class EpgCategoryHolderTop extends JViewHolder {
    public static final String TAG = EpgCategoryHolderTop.class.getSimpleName();

    protected static int layoutRes = R.layout.epg_category_item;
    public long mItemId = -1;
    int height;
    protected RecyclerView          mList;
    protected ApiViewAdapter        mProduct;
    public EpgCategoryHolderTop(View itemView) {
        super(itemView);
        layoutRes = R.layout.catalog_item;
    }

    public EpgCategoryHolderTop(ViewGroup viewGroup, ApiViewAdapter own) {
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.epg_category_item_list, viewGroup, false));
        adapter = own;
    }

    /**
     * Set to true when restore or restorePos found no holder to focus.
     */
    boolean bFocused=false;

    public void updateState(){
        if (data()==null) return;
        itemView.setSelected(adapter.selectID == data().getId());
    }

    public boolean loaded(){
        // True only after the products callback has installed an adapter holding at least one
        // product. A list whose products were all airing stays false.
        return mProduct!=null && mProduct.getItemCount() != 0;
    }

    /**
     * Looks up the holder by stable item id and falls back to position 0, then focuses and selects
     * it. Holders not laid out yet return null, which sets bFocused.
     */
    public void restore(long product_id){
        Log.i(TAG, "restore:"+data().getId());
        if(mList!=null) {
            JViewHolder vh = (JViewHolder) mList.findViewHolderForItemId(product_id);
            if (vh == null) vh = (JViewHolder) mList.findViewHolderForAdapterPosition(0);
            if (vh != null) {
                Log.i(TAG, "restore:ok");
                vh.itemView.requestFocus();
                vh.selectItem(FocusType.select);
            } else bFocused = true;
        } else bFocused = true;
    }

    /**
     * The argument is used as an adapter position, cast to int. When mList is null nothing
     * happens, not even bFocused.
     */
    public void restorePos(long product_id) {
        Log.i(TAG, "Reset:"+data().getId());
        if(mList!=null) {
            JViewHolder vh = (JViewHolder) mList.findViewHolderForAdapterPosition((int) product_id);
            if (vh != null) {
                vh.itemView.requestFocus();
                vh.selectItem(FocusType.select);
            } else bFocused = true;
        }
    }

    /**
     * Moves focus one product back. With active 5 it focuses 4 and scrolls to 2. At position 0 it
     * broadcasts categoryProductPanel with value 1. mList must be set before this is called.
     */
    public void prevPos(){
        ApiViewAdapter adp = (ApiViewAdapter) mList.getAdapter();
        int ap = adp.getActive();
        if (ap > 0) {
            JViewHolder vh = (JViewHolder) mList.findViewHolderForAdapterPosition(ap - 1);
            if (vh != null) {
                vh.itemView.requestFocus();
                mList.scrollToPosition(ap - 3);
            } else{
                // An unlaid-out neighbour only scrolls, and only when ap - 3 is not negative.
                if (ap > 2) mList.scrollToPosition(ap - 3);
            }
        } else {
            Log.i(TAG, "send  categoryProductPanel1");
            action("categoryProductPanel" , 1);
        }
    }

    /**
     * Moves focus one product forward. With active 5 of 10 it focuses 6 and scrolls to 8. At the
     * last product nothing happens.
     */
    public void nextPos(){
        ApiViewAdapter adp = (ApiViewAdapter) mList.getAdapter();
        int ap = adp.getActive();
        if (ap < adp.getItemCount()-1) {
            JViewHolder vh = (JViewHolder) mList.findViewHolderForAdapterPosition(ap + 1);
            if (vh != null) {
                vh.itemView.requestFocus();
                mList.scrollToPosition(ap+3);
            } else {
                // An unlaid-out neighbour only scrolls, and only when ap + 3 stays below the last
                // index.
                if (ap < adp.getItemCount()-4) mList.scrollToPosition(ap + 3);
            }
        }
    }

    @Override
    public void draw(JObject aObj) {
        // Recorded before the asynchronous load, so the callback can tell whether the row was
        // rebound meanwhile.
        mItemId = aObj.getId();
        super.draw(aObj);
        final EpgCategory obj = (EpgCategory) aObj;
        TextView tName   = itemView.findViewById(R.id.catName);
        tName.setText(obj.name);

        final ProgressBar pbLoading = itemView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.VISIBLE);
        mList       = itemView.findViewById(R.id.productList);
        // A new layout manager and, later, a new adapter are made on every draw.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mList.setLayoutManager(mLayoutManager);
        obj.products(new JObject.Loader(){
            @Override
            public void onLoad(final JObject[] list) {
                // Results for a category this row no longer shows are dropped.
                if (mItemId != obj.getId()) return;
                Product[] prdlist;
                // The first product's id from the unfiltered list, or 0 when empty, is passed to
                // the adapter constructor.
                int lastProduct = list.length > 0 ? (int) list[0].getId() : 0;
                // keep only products that are not currently airing
                int cnt=0;
                // The first pass counts products not airing now, so the array gets the exact size.
                // Five products with two airing give an array of 3.
                for (Product prd : (Product[]) list) if(!TimeFunc.checkNow(prd.tms)) cnt++;
                prdlist = new Product[cnt];
                int zcnt=0;
                for (Product prd : (Product[]) list) {
                    if (!TimeFunc.checkNow(prd.tms)) prdlist[zcnt++] = prd;
                    // Every product gets this row's adapter position, including those filtered
                    // out.
                    prd.genrePos = getAdapterPosition();
                }

                // A one-element array lets the listener clear the flag, so focus moves to product
                // 0 only on the first selection.
                final boolean[] bFst = {true};
                mProduct = new ApiViewAdapter(prdlist, new ApiViewAdapter.onSelectItem(){
                    @Override
                    public void select(View view, JObject item, FocusType bCilck) {
                        if(bFst[0]) {
                            JViewHolder vh = (JViewHolder) mList.findViewHolderForAdapterPosition(0);
                            Log.i(TAG, "selectGenre:"+obj.getId() + " viewHolder:" + (vh == null));
                            if (vh != null) {
                                vh.itemView.requestFocus();
                            }
                            bFst[0] = false;
                        }
                        // Every selection broadcasts the category id. showTopProduct is sent only
                        // on a click on a view already selected.
                        action("selectTopCategory", obj.getId());
                        if (view.isSelected() && bCilck == FocusType.click) action("showTopProduct", item.getId());
                    }
                }, ProductHolder.class, lastProduct, false);
                pbLoading.setVisibility(View.GONE);
                mList.setAdapter(mProduct);

                // Visibility uses the unfiltered length, so a row whose products are all airing
                // stays visible with an empty list.
                if(list.length == 0) itemView.setVisibility(View.GONE);
                else itemView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sends an "event" broadcast through GlobalVar's context. The value extra is added only when
     * newVal is 0 or more, so a negative value means "no value".
     */
    protected void action(String action, long newVal){
        Intent intent = new Intent("event");
        intent.putExtra("action", action);
        if(newVal>=0) intent.putExtra("value", newVal);
        GlobalVar.GlobalVars().content().sendBroadcast(intent);
    }
}
