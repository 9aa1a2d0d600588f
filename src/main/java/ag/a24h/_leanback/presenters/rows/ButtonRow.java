/*
 * Shows a row of promotion cards. The first page comes either from promotions already carried by
 * the row definition or from one request, and further pages are added as the selection nears the
 * end. load() fills the adapter, and update() is called with the current position to append more.
 * The fullLoad and isUpdating flags stop needless or overlapping requests. Each list put into the
 * adapter ends with a wide WidthEmpty spacer, which the paging code strips before appending new
 * items and then adds back.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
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

public class ButtonRow extends BaseRow {
    private static final String TAG = ButtonRow.class.getCanonicalName();

    public ButtonRow(
            HeaderItem _headerItem, ObjectAdapter _adapter,
            RowSetsDetail.Row row,
            int index
    ) {
        super(_headerItem, _adapter, row, index);
        // Card geometry is fixed for this row and scaled to the screen through GlobalVar.scaleVal.
        top = GlobalVar.scaleVal(506);
        width = GlobalVar.scaleVal(164);
        height = GlobalVar.scaleVal(122);
    }

    @Override
    public void update(long time, int position) {
        if (row == null) return;
        // fullLoad stays true once a page came back null or shorter than limit, so no more
        // requests are made.
        if (fullLoad) return;
        if (isUpdating) return;
        Log.i(TAG, "update: " + position);
        // Paging starts when the position is within 10 of the adapter end. For example, with 24
        // promotions plus the spacer (size 25), position 15 gives 25 >= 25 and a request is made.
        if (position+10 >= getAdapter().size() ) {
            isUpdating = true;


            // size() - 1 leaves the trailing spacer out of the offset, so the next page starts
            // after the last real promotion.
            dataClient = row.loadPromotion(getAdapter().size() - 1, limit, new RowSetsDetail.Row.RowPromotion.Loader() {
                @Override
                public void onLoad(RowSetsDetail.Row.RowPromotion<?> rowChannels) {
                    if (rowChannels.promotions == null) {
                        fullLoad = true;
                        isUpdating = false;
                        return;
                    }
                    // A page shorter than limit is taken to be the last one.
                    fullLoad = rowChannels.promotions.length < limit;
                    Log.i(TAG, "load:" + rowChannels.promotions.length + " fullLoad: " + fullLoad);
                    ArrayList<DataObject> fullList = new ArrayList<>();
                    {
                        // keep the items already shown, without the trailing spacer
                        for (DataObject dv : ((DataObjectAdapter) getAdapter()).getData()) {
                            if (dv instanceof DataObjectAdapter.DataView && !(((DataObjectAdapter.DataView) dv).object instanceof WidthEmpty))
                                fullList.add(((DataObjectAdapter.DataView) dv).object);
                        }
                    }
                    fullList.addAll(Arrays.asList((DataObject[]) rowChannels.promotions));
                    Log.i(TAG, "total: " + fullList.size());
                    // The spacer is appended again after the new items, so it stays last.
                    fullList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                    ((DataObjectAdapter) getAdapter()).setDataIndex(fullList.toArray(new DataObject[]{}), ButtonRow.this);
                    ((DataObjectAdapter) getAdapter()).notifyChangedData();
                    // The flag is cleared only after the adapter is updated, and onError also
                    // clears it, so a later update can retry.
                    isUpdating = false;
                }

                @Override
                public void onError(int error, Message message) {
                    isUpdating = false;
                }
            });
        }
    }


    public void load(RowSetsDetail.Row.RowPromotion<?> rowChannels) {
        if (rowChannels.promotions == null) return;
        // Unlike the paging path, this replaces the adapter contents with just this page and its
        // spacer.
        ArrayList<DataObject> fullList = new ArrayList<>(Arrays.asList((Promotion[]) rowChannels.promotions));
        fullList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
        ((DataObjectAdapter) getAdapter()).setDataIndex(fullList.toArray(new DataObject[]{}), this);
        Log.i(TAG, "Count:" + rowChannels.promotions.length);
        Log.i(TAG, "arrayList Count:" + fullList.size());
    }

    @Override
    public void load() {
        // A row that is already a RowPromotion carries its promotions, so no request is made.
        if (row instanceof RowSetsDetail.Row.RowPromotion) {
            load((RowSetsDetail.Row.RowPromotion<?>) row);
        } else {
            // The request is made only while the adapter is empty, so repeated load() calls do not
            // fetch again.
            if (((DataObjectAdapter) getAdapter()).getData().length == 0) {
                GlobalVar.GlobalVars().action("show_main_loader", 0);
                // The main loader is shown before the request and hidden in both the success and
                // the error callback.
                row.loadPromotion(0, limit, new RowSetsDetail.Row.RowPromotion.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail.Row.RowPromotion<?> rowChannels) {
                        ButtonRow.this.load(rowChannels);
                        GlobalVar.GlobalVars().action("hide_main_loader", 0);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        GlobalVar.GlobalVars().error(message, 2);
                        GlobalVar.GlobalVars().action("hide_main_loader", 0);
                    }
                });

            }
        }
    }

}
