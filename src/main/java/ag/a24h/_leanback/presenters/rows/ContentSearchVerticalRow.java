/*
 * Shows the results of a text search from row.loadContentSearch. load() fetches the first page and
 * update() appends more as the selection nears the end. Unlike the other rows, it keeps the loaded
 * items in its own fullList instead of reading them back from the adapter, and rebuilds the
 * adapter from fullList plus a trailing spacer each time. load() cancels its previous request,
 * while update() re-posts itself every second while a request is running. When the results are
 * horizontal, the card geometry switches to a wider, shorter card.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;

import android.os.Handler;
import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class ContentSearchVerticalRow extends BaseRow {
    private static final String TAG = ContentSearchVerticalRow.class.getCanonicalName();
    protected final String searchText;
    /**
     * Only load() stores its request here, so a new load() cancels the previous first-page request
     * but not a paging request.
     */
    private DataSource.dataClient dataClient;
    /**
     * Holds every result loaded so far, without the spacer. Each adapter rebuild copies it and
     * adds the spacer to the copy.
     */
    protected ArrayList<DataObject> fullList = new ArrayList<>();

    public ContentSearchVerticalRow(
            String searchText,
            HeaderItem _headerItem, ObjectAdapter _adapter,
            RowSetsDetail.Row row,
            int index
    ) {
        super(_headerItem, _adapter, row, index);
        this.searchText = searchText;
        Log.i(TAG, "create = searchText:" + searchText);
        top = GlobalVar.scaleVal(535);
        percent = 0;
        width = GlobalVar.scaleVal(152);
        height = GlobalVar.scaleVal(212);
        // showFirst is set to true for this row.
        showFirst = true;
    }

    /**
     * Restores the vertical card geometry set in the constructor. The horizontal branch of load()
     * calls it and then overrides the size and position.
     */
    protected void initProp() {
        top = GlobalVar.scaleVal(535);
        percent = 0;
        width = GlobalVar.scaleVal(152);
        height = GlobalVar.scaleVal(212);
    }

    @Override
    public synchronized void update(long time, int position) {
        if (fullLoad) return;
        if (isUpdating) {
            // retry once the running request has finished
            new Handler().postDelayed(() -> {
                update(time, position);
            }, 1000);
            return;
        }
        // The adapter ends with the spacer, so size()-1 is the count of real results. For example,
        // 20 results plus the spacer give start 20.
        int start = getAdapter().size()-1;
        // Here the threshold is 2. With start 20, position 18 gives 20 >= 20 and starts a request.
        if (position+2 >= start) {
            isUpdating = true;
            // This request is not kept in dataClient, so load() cannot cancel it.
            row.loadContentSearch(searchText, start, limit, new RowSetsDetail.Row.RowContent.Loader() {
                @Override
                public void onLoad(RowSetsDetail.Row.RowContent<?> rowChannel) {
                    if (rowChannel.contents == null) {
                        fullLoad = true;
                        isUpdating = false;
                        return;
                    }
                    // A page shorter than limit is taken as the last one.
                    fullLoad = rowChannel.contents.length < limit;
                    Log.i(TAG, "start: " + start + " load:" + rowChannel.contents.length + " showFirst" + showFirst + " fullLoad: " + fullLoad );
                    fullList.addAll(Arrays.asList((DataObject[]) rowChannel.contents));
                    // A copy is used so that the spacer added next never enters fullList.
                    ArrayList<DataObject> fullData = new ArrayList<>(fullList);
                    Log.i(TAG, "total: " + fullList.size());
                    fullData.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                    ((DataObjectAdapter) getAdapter()).setDataIndex(fullData.toArray(new DataObject[]{}), ContentSearchVerticalRow.this);
                    Log.i(TAG, "total size: " + getAdapter().size());
                    isUpdating = false;
                }

                @Override
                public void onError(int error, Message message) {
                    isUpdating = false;
                }
            });

        }
    }

    @Override
    public void load() {

        Log.i(TAG, "searchText:" + searchText + " row: " + row.getStringId());
        if (dataClient != null) dataClient.cancel();
        GlobalVar.GlobalVars().action("show_main_loader", 0);
        dataClient = row.loadContentSearch(searchText, 0, limit, new RowSetsDetail.Row.RowContent.Loader() {
            @Override
            public void onLoad(RowSetsDetail.Row.RowContent<?> rowChannel) {
                // Cleared on arrival so fullList holds exactly this first page.
                fullList.clear();
                if (rowChannel.contents!=null && rowChannel.contents.length != 0) {
                    fullLoad = rowChannel.contents.length < limit;
                    Log.i(TAG, "fullLoad: " + fullLoad);
                    // Results count as horizontal when the template is "favorite-h" or
                    // "content-h", or when the first item is a ContentHorizontal.
                    if (rowChannel.template.equals("favorite-h") || rowChannel.template.equals("content-h") || rowChannel.contents[0] instanceof RowSetsDetail.Row.ContentHorizontal) {
                        initProp();
                        width = GlobalVar.scaleVal(214);
                        height = GlobalVar.scaleVal(122);
                        top = GlobalVar.scaleVal(489);
                        // The horizontal branch casts the results to ContentHorizontal[], so every
                        // item must be of that type.
                        ArrayList<DataObject> fullItems = new ArrayList<>(Arrays.asList(((RowSetsDetail.Row.ContentHorizontal[]) rowChannel.contents)));
                        fullList.addAll(fullItems);
                        fullItems.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                        ((DataObjectAdapter) getAdapter()).setDataIndex(fullItems.toArray(new DataObject[]{}), ContentSearchVerticalRow.this);
                    } else {
                        ArrayList<DataObject> fullItems = new ArrayList<>(Arrays.asList(((DataObject[]) rowChannel.contents)));
                        fullList.addAll(fullItems);
                        fullItems.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                        ((DataObjectAdapter) getAdapter()).setDataIndex(fullItems.toArray(new DataObject[]{}), ContentSearchVerticalRow.this);
                    }
                } else {
                    // No results removes the row and sets fullLoad, so update() makes no further
                    // requests.
                    Log.i(TAG, "remove_row: " + getId());
                    fullLoad = true;
                    GlobalVar.GlobalVars().action("remove_row", getId());
                }
                GlobalVar.GlobalVars().action("hide_main_loader", 0);
            }

            @Override
            public void onError(int code, Message message) {
                // On error the existing results and fullList stay as they are, and only the loader
                // is hidden.
                GlobalVar.GlobalVars().error(message, 2);
                GlobalVar.GlobalVars().action("hide_main_loader", 0);
            }
        });
    }

    @Override
    protected boolean autLoad() {
        return false;
    }

}
