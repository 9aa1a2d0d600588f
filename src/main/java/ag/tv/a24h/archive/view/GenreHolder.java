/*
 * Row for one genre inside a category shelf: a title above a horizontal list of products that
 * loads asynchronously when the row is bound. draw discards results that arrive after the row has
 * been rebound, drops products for which TimeFunc.checkNow holds, and builds the product adapter;
 * selecting a product publishes archive actions such as preview and open. restore and restorePos
 * move focus into the list. When the list or its rows are not ready, they set bFocused so the next
 * load focuses position 0 instead. prevPos and nextPos step focus along the list from the
 * adapter's active position.
 */
package ag.tv.a24h.archive.view;

import ag.common.models.GenreCategory;
import ag.common.models.JObject;
import ag.common.models.Product;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class GenreHolder extends JViewHolder {
    public static final String TAG = GenreHolder.class.getSimpleName();

    protected RecyclerView mList;
    protected ApiViewAdapter mProduct;
    /**
     * Set when a focus request cannot be served yet; it is used and cleared at the end of each
     * product load.
     */
    boolean bFocused = false;

    protected static int r = R.layout.arhive_genres_item;
    public long mItemId = -1;

    public GenreHolder(View newItemView) {
        super(newItemView);
        r = R.layout.arhive_genres_item;
    }

    public GenreHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this((viewGroup == null) ? null :
                LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.arhive_genres_item, viewGroup, false));
        adapter = own;
    }

    /**
     * product_id is an item id here, whereas restorePos takes an adapter position.
     */
    public void restore(long product_id) {
        Log.i(TAG,"restore:"+data().getId());

        if (mList != null) {
            JViewHolder vh = (JViewHolder) mList.findViewHolderForItemId(product_id);
            if (vh == null) {
                // Falls back to the first product when the requested one is not laid out.
                vh = (JViewHolder) mList.findViewHolderForAdapterPosition(0);
            }

            if (vh != null) {
                Log.i(TAG,"restore:ok");
                vh.itemView.requestFocus();
                vh.selectItem(FocusType.select);
            }
            else
                bFocused = true;
        }
        else
            bFocused = true;

    }

    public void prevPos() {
        ApiViewAdapter adp  = (ApiViewAdapter) mList.getAdapter();
        int ap = adp.getActive();
        // Position 0 has nothing to its left, so focus is handed to the panel with
        // "categoryProductPanel" 1.
        if (ap > 0) {
            JViewHolder vh = (JViewHolder) mList.findViewHolderForAdapterPosition(ap-1);
            if (vh != null) {
                vh.itemView.requestFocus();
                // Scrolls three items behind the new position to keep earlier items in view. From
                // ap 5, focus moves to 4 and the list scrolls to 2.
                mList.scrollToPosition(ap-3);
            }
            else {
                // When the previous row is not laid out, only the scroll happens so RecyclerView
                // can bind it; the ap > 2 test keeps the target at 0 or above.
                if (ap > 2)
                    mList.scrollToPosition(ap-3);
            }
        }
        else
        {
            Log.i(TAG, "send  categoryProductPanel1");
            action("categoryProductPanel", 1);
        }

    }

    public void nextPos() {
        ApiViewAdapter adp  = (ApiViewAdapter) mList.getAdapter();
       int ap = adp.getActive();
        // Does nothing at the last position.
        if (ap < adp.getItemCount()-1)
        {
            JViewHolder vh = (JViewHolder) mList.findViewHolderForAdapterPosition(ap+1);
            if (vh != null) {
                vh.itemView.requestFocus();
                mList.scrollToPosition(ap+3);
            }
            else {
                // Scrolls only while ap + 3 stays inside the list. With 10 items, ap 5 scrolls to
                // 8, but ap 6 does not scroll.
                if (ap < adp.getItemCount() - 4)
                    mList.scrollToPosition(ap + 3);
            }

        }

    }

    public void restorePos(long product_id) {
        Log.i(TAG,"Reset:"+data().getId());

        if (mList != null) {
            // Casts product_id to an adapter position; the load callback calls restorePos(0) to
            // focus the first product. Unlike restore, a null mList leaves bFocused unchanged.
            JViewHolder vh = (JViewHolder) mList.findViewHolderForAdapterPosition((int) product_id);
            if (vh != null) {
                vh.itemView.requestFocus();
                vh.selectItem(FocusType.select);
            }
            else {
                bFocused = true;
            }

        }

    }

    /**
     * True only after a load has produced at least one kept product.
     */
    public boolean loaded() {
        return (mProduct != null && mProduct.getItemCount() != 0);
    }

    @Override
    public void draw(JObject aObj) {
        // Cleared first so that loaded() reports false while the new load is pending.
        mProduct = null;

        mItemId = aObj.getId();

        super.draw(aObj);
        GenreCategory obj = (GenreCategory) aObj;

        TextView tName = this.itemView.findViewById(R.id.catName);
        ProgressBar pbLoading = this.itemView.findViewById(R.id.pbLoading);

        pbLoading.setVisibility(View.VISIBLE);

        itemView.setTag(String.valueOf(obj.id));

        tName.setText(obj.name);

        mList = this.itemView.findViewById(R.id.productList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mList.setLayoutManager(mLayoutManager);
        obj.products(new JObject.Loader() {
            @Override
            public void onLoad(JObject[] list) {
                // The holder may have been rebound to another genre before this result arrived;
                // mItemId holds the current genre's id.
                if (mItemId != aObj.getId())
                    return;
                // The first product's id, taken before filtering, becomes the adapter's selected
                // id; it is 0 for an empty list.
                int lastProduct = 0;
                if (list.length > 0)
                    lastProduct = (int) list[0].getId();

                // Works in two passes: the first counts kept products to size the array exactly,
                // and the second copies them in order.
                int cnt = 0;
                for (Product prd : (Product[])list) {
                    if (!TimeFunc.checkNow(prd.tms))
                        cnt++;

                }
                Product prdlist[] = new Product[cnt];
                int zcnt = 0;
                for (Product prd : (Product[])list) {
                    if (!TimeFunc.checkNow(prd.tms))
                        prdlist[zcnt++] = prd;

                    // Every product, kept or not, records this row's adapter position;
                    // ProductHolder uses genrePos 0 to detect the first row.
                    prd.genrePos = getAdapterPosition();
                }

                // A one-element array lets the anonymous listener change the flag, so only the
                // first selection forces focus onto position 0.
                final boolean[] bFst = {true};
                mProduct = new ApiViewAdapter<>(prdlist, new ApiViewAdapter.onSelectItem() {
                    public void select(View view, JObject item, FocusType bCilck) {

                        if (bFst[0]) {
                            JViewHolder vh = (JViewHolder) mList.findViewHolderForAdapterPosition(0);
                            Log.i(TAG, "selectGenre:" + aObj.getId() + " viewHolder:"+(vh==null));
                            if (vh != null)
                                vh.itemView.requestFocus();

                            bFst[0] = false;
                        }

                        action("categoryProductPanel", 2);

                        action("selectGenre", aObj.getId());

                        Log.i(TAG,"selectGenre:"+aObj.getId());
                        action("product_preview", item.getId());

                        // Only a click on an already selected product opens it; other selections
                        // just update the preview.
                        if (view.isSelected() && (bCilck == FocusType.click)) {
                            action("showArchiveProduct", item.getId());
                        }
                    }
                }, ProductHolder.class, lastProduct, bFocused);

                pbLoading.setVisibility(View.GONE);
                mList.setAdapter(mProduct);

                // Visibility depends on the unfiltered list, so a genre whose products are all
                // filtered out stays visible with an empty list.
                if (list.length == 0) {
                    itemView.setVisibility(View.GONE);
                }
                else
                    itemView.setVisibility(View.VISIBLE);

                if (bFocused)
                    restorePos(0);

                Log.i(TAG,"load:"+data().getId() + " bFocused:"+bFocused);

                // Cleared after use so that a later reload does not move focus again.
                bFocused = false;

            }
        });
    }

    protected void action(String action, long newVal) {

        GlobalVar.GlobalVars().actionArchive(action, newVal);

    }

}
