/*
 * Shows wide promotion cards and pages more in as the user nears the end of the row. The first
 * page comes from promotions embedded in the row or from a loadPromotion call at offset 0. update
 * then requests further pages from offset loadedCount. When the user has purchases, fixList
 * removes packet promotions that have not been bought, both on the first load and after each page.
 * The list always ends with one WidthEmpty spacer. fullLoad and isUpdating gate paging in the same
 * way as in the other paged rows.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class PromoWideRow extends BaseRow {
    private final static String TAG = PromoWideRow.class.getSimpleName();
    /**
     * Counts promotions received from the server before filtering, so page offsets stay aligned
     * with the server. For example, if 3 of a first page of 20 are filtered out, 17 cards are
     * shown but the next request starts at 20.
     */
    private int loadedCount = 0;

    public PromoWideRow(HeaderItem header, ObjectAdapter adapter, RowSetsDetail.Row row, int index) {
        super(header, adapter, row, index);
        percent = 0;
        width = GlobalVar.scaleVal(816);
        height = GlobalVar.scaleVal(256);
        top = GlobalVar.scaleVal(225);
    }

    @Override
    public int getTop() {
        Log.i(TAG, "getTop:" + super.getTop());
        return super.getTop();
    }

    @Override
    public void update(long pos, int count) {
        Log.i(TAG, "update: " + pos);
        if (row == null) return;
        Log.i(TAG, "fullLoad: " + fullLoad);
        if (fullLoad) return;
        Log.i(TAG, "isUpdating: " + isUpdating);
        if (isUpdating) return;
        Log.i(TAG, "update: " + count);
        // Adapter size here includes the spacer. With 17 cards plus the spacer (size 18), a count
        // of 8 triggers a request because 8 + 10 >= 18.
        if (count + 10 >= getAdapter().size()) {
            isUpdating = true;
            dataClient = row.loadPromotion(loadedCount, limit, new RowSetsDetail.Row.RowPromotion.Loader() {
                @Override
                public void onError(int a, Message b) {
                    isUpdating = false;
                }

                @Override
                public void onLoad(RowSetsDetail.Row.RowPromotion<?> rowPromotion) {
                    // A null page ends paging for good and releases the update lock.
                    if (rowPromotion.promotions == null) {
                        fullLoad = true;
                        isUpdating = false;
                        return;
                    }
                    fullLoad = rowPromotion.promotions.length < limit;
                    loadedCount += rowPromotion.promotions.length;
                    Log.i(TAG, "load:" + rowPromotion.promotions.length + " fullLoad: " + fullLoad);
                    ArrayList<DataObject> tmp = new ArrayList<>();
                    // Only WidthEmpty is dropped when unwrapping the existing items, so the single
                    // spacer is re-added at the end below.
                    for(DataObject ii: ((DataObjectAdapter)getAdapter()).getData()) {
                        if(ii instanceof DataObjectAdapter.DataView) {
                            if(((DataObjectAdapter.DataView) ii).object instanceof WidthEmpty) continue;
                            tmp.add(((DataObjectAdapter.DataView) ii).object);
                        }
                    }
                    tmp.addAll(Arrays.asList((DataObject[]) rowPromotion.promotions));
                    Log.i(TAG, "total: " + tmp.size());
                    // Filtering runs over the whole combined list, not only over the new page.
                    if(Users.Provider.isHavePurchases()) {
                        tmp = fixList(tmp);
                    }
                    tmp.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                    ((DataObjectAdapter) getAdapter()).setDataIndex(tmp.toArray(new DataObject[0]), PromoWideRow.this);
                    ((DataObjectAdapter) getAdapter()).notifyChangedData();
                    isUpdating = false;
                }
            });
        }
    }

    // Drops "packet" promotions that have not been purchased; returns the original list if nothing was dropped.
    protected ArrayList<DataObject> fixList( ArrayList<DataObject> tmp) {
        boolean  hide = false;
        ArrayList<DataObject>  nTmp = new ArrayList<>();

        for(DataObject ii: tmp) {
            if(ii instanceof Promotion) {
                Promotion xx = (Promotion) ii;
                // A Promotion with no destination, or with a packet destination that has no
                // matching purchase, is dropped. For example, packet promotions A (bought) and B
                // (not bought) leave only A. Promotions of other destination types and objects
                // that are not Promotion are kept.
                if((xx.destination == null) || "packet".equals(xx.destination.type)) {
                    if(xx.destination != null && Billing.getInstance().purchasesExist(xx.destination.getId())) {
                        nTmp.add(ii);
                    } else {
                        hide = true;
                    }
                } else {
                    nTmp.add(ii);
                }
            }
            else nTmp.add(ii);
        }
        if(hide) tmp = nTmp;
        return tmp;
    }

    protected void load(RowSetsDetail.Row.RowPromotion<?> rowPromotion) {
        // A null or empty promotion list removes the row and leaves fullLoad unchanged.
        if (rowPromotion.promotions == null || rowPromotion.promotions.length == 0) {
            GlobalVar.GlobalVars().action("remove_row", getId());
            return;
        }
        // Only the PromoWide variant fills the adapter. Other RowPromotion types only update
        // fullLoad below.
        if (rowPromotion instanceof RowSetsDetail.Row.RowPromotionPromoWide) {
            ArrayList<DataObject> tmp =  new ArrayList<>(Arrays.asList(((RowSetsDetail.Row.RowPromotionPromoWide)rowPromotion).promotions));
            // loadedCount is set before filtering, so paging continues from the raw server count.
            loadedCount = tmp.size();
            if(tmp.size() == 0 ) {
                GlobalVar.GlobalVars().action("remove_row", getId());
                return;
            }
            if(Users.Provider.isHavePurchases()) {
                tmp = fixList(tmp);
                // When every promotion is filtered out, the row is removed instead of showing only
                // the spacer.
                if(tmp.size() == 0 ) {
                    GlobalVar.GlobalVars().action("remove_row", getId());
                    return;
                }
            }
            tmp.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
            ((DataObjectAdapter) getAdapter()).setDataIndex(tmp.toArray(new DataObject[0]), PromoWideRow.this);
        }
        fullLoad = rowPromotion.promotions.length < limit;
    }

    @Override
    public void load() {
        // Embedded promotions are shown directly. Otherwise a first page is requested only while
        // the adapter is empty.
        if (row instanceof RowSetsDetail.Row.RowPromotion) {
            load((RowSetsDetail.Row.RowPromotion) row);
        } else if (((DataObjectAdapter) getAdapter()).getData().length == 0) {
            GlobalVar.GlobalVars().action("show_main_loader", 0L);
            row.loadPromotion(0, limit, new RowSetsDetail.Row.RowPromotion.Loader() {
                @Override
                public void onError(int a, Message b) {
                    // Unlike the other rows, a failed first load keeps the row; it only reports
                    // the error and hides the loader.
                    GlobalVar.GlobalVars().error(b, 2L);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0L);
                }
                @Override
                public void onLoad(RowSetsDetail.Row.RowPromotion<?> rowPromotion) {
                    load(rowPromotion);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0L);
                }
            });
        }
    }
}
