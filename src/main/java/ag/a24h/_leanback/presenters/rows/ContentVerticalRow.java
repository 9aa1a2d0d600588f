/*
 * Shows a row of content cards and pages more in as the user scrolls toward its end. The first
 * page comes either from content already embedded in the row or from a request at offset 0. Later
 * pages are requested by update once the focused index comes within 10 items of the end of the
 * loaded content. After the content, a spacer item (WidthEmpty or HeightEmpty) may be appended,
 * and paging counts leave it out. The inherited fullLoad flag stops paging once a page returns
 * fewer than limit items. The inherited isUpdating flag keeps page requests from overlapping.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class ContentVerticalRow extends BaseRow {
    private static final String TAG = ContentVerticalRow.class.getName();

    /**
     * The two-argument super takes no row, so the row is stored here after the vertical card
     * layout is applied.
     */
    public ContentVerticalRow(ObjectAdapter adapter, RowSetsDetail.Row row) {
        super(adapter);
        initProp();
        this.row = row;
    }

    public ContentVerticalRow(HeaderItem header, ObjectAdapter adapter, RowSetsDetail.Row row, int index) {
        super(header, adapter, row, index);
        initProp();
    }

    /**
     * Default layout for vertical (portrait) cards, in scaled pixels. The horizontal branch of
     * load calls this first and then overrides width, height and top.
     */
    protected void initProp() {
        top = GlobalVar.scaleVal(535);
        percent = 0;
        width = GlobalVar.scaleVal(152);
        height = GlobalVar.scaleVal(212);
    }

    @Override
    public void update(long pos, int count) {
        if (fullLoad) return;
        if (isUpdating) return;
        if (row == null) return;
        Log.i(TAG, "update: " + count);
        // Offset for the next page is the number of content items, not counting any trailing
        // spacer. For example, 20 cards plus a spacer gives 21 items and an offset of 20.
        int contentSize = 0;
        for (DataObject ii : ((DataObjectAdapter) getAdapter()).getData()) {
            if (ii instanceof DataObjectAdapter.DataView
                    && !(((DataObjectAdapter.DataView) ii).object instanceof WidthEmpty)
                    && !(((DataObjectAdapter.DataView) ii).object instanceof HeightEmpty))
                contentSize++;
        }
        final int finalSize = contentSize;
        // With 20 content items, a count of 10 triggers a request (10 + 10 >= 20), but a count of
        // 9 does not.
        if (count + 10 >= finalSize) {
            // Blocks overlapping page requests. onLoad and onError clear it.
            isUpdating = true;
            row.loadContent(finalSize, limit, new RowSetsDetail.Row.RowContent.Loader() {
                @Override
                public void onError(int a, Message b) {
                    isUpdating = false;
                }

                @Override
                public void onLoad(RowSetsDetail.Row.RowContent<?> rowContent) {
                    // A null page means no more data, so fullLoad is set and later update calls
                    // return at once.
                    if (rowContent.contents == null) {
                        fullLoad = true;
                        isUpdating = false;
                        return;
                    }
                    // With a limit of 20, a page of 12 marks the row fully loaded.
                    fullLoad = rowContent.contents.length < limit;
                    Log.i(TAG, "size: " + finalSize + " load:" + rowContent.contents.length + "showFirst"  + showFirst + " fullLoad: " + fullLoad);
                    // Rebuilds the list from the adapter's DataView wrappers, dropping the old
                    // spacer. The new page is appended to the existing content, and only one
                    // spacer ends up at the end.
                    ArrayList<DataObject> tmp = new ArrayList<>();
                    for(DataObject ii: ((DataObjectAdapter)getAdapter()).getData()) {
                        if(ii instanceof DataObjectAdapter.DataView) {
                            if(((DataObjectAdapter.DataView) ii).object instanceof WidthEmpty) continue;
                            if(((DataObjectAdapter.DataView) ii).object instanceof HeightEmpty) continue;
                            tmp.add(((DataObjectAdapter.DataView) ii).object);
                        }
                    }
                    tmp.addAll(Arrays.asList((DataObject[]) rowContent.contents));
                    // The real size counts content only, so it is set before the spacer is added.
                    setRealSize(tmp.size());
                    Log.i(TAG, "total: " + tmp.size());
                    if (showFirst)
                        tmp.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                    else
                        tmp.add(new HeightEmpty(-1, GlobalVar.scaleVal(720)));
                    ((DataObjectAdapter) getAdapter()).setDataIndex(tmp.toArray(new DataObject[0]), ContentVerticalRow.this);
                    isUpdating = false;
                }
            });
        }
    }

    /**
     * An empty or missing result asks the host to remove this row and stops any further paging.
     */
    public void load(RowSetsDetail.Row.RowContent<?> rowContent) {
        if (rowContent == null || rowContent.contents == null || rowContent.contents.length == 0) {
            Log.i(TAG, "remove_row: " + getId());
            fullLoad = true;
            GlobalVar.GlobalVars().action("remove_row", getId());
            return;
        }
        Log.i(TAG, "load: " + rowContent.contents.length);
        fullLoad = rowContent.contents.length < limit;
        // Horizontal cards are chosen by template name, or when the first item is a
        // ContentHorizontal. In that case the contents array is cast to ContentHorizontal[].
        if (rowContent.template.equals("favorite-h") ||
                rowContent.template.equals("content-h") ||
                rowContent.contents[0] instanceof RowSetsDetail.Row.ContentHorizontal) {
            initProp();
            width = GlobalVar.scaleVal(214);
            height = GlobalVar.scaleVal(122);
            top = GlobalVar.scaleVal(489);
            ArrayList<DataObject> tmp = new ArrayList<>(Arrays.asList((RowSetsDetail.Row.ContentHorizontal[]) rowContent.contents));
            setRealSize(tmp.size());
            if (showFirst)
                tmp.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
            else
                tmp.add(new HeightEmpty(-1, GlobalVar.scaleVal(720)));
            ((DataObjectAdapter) getAdapter()).setDataIndex(tmp.toArray(new DataObject[0]), this);
        } else {
            // In the vertical branch a spacer is added only when showFirst is set; this branch
            // never adds a HeightEmpty.
            ArrayList<DataObject> tmp = new ArrayList<>(Arrays.asList((RowSetsDetail.Row.ContentVertical[]) rowContent.contents));
            setRealSize(tmp.size());
            if (showFirst)
                tmp.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
            ((DataObjectAdapter) getAdapter()).setDataIndex(tmp.toArray(new DataObject[0]), this);
        }
        // Reapplies the row position after the adapter contents have been replaced.
        fixPosition();
    }

    @Override
    public void updateData() {
        Log.i(TAG, "updateData");
        load(true);
    }

    @Override
    public void load() {
        load(false);
    }

    @Override
    public void load(boolean force) {
        Log.i(TAG, "load: " + row.getStringId());
        if (row instanceof RowSetsDetail.Row.RowContent && !force) {
            load((RowSetsDetail.Row.RowContent<?>) row);
            Log.i(TAG, "SKIP");
        } else if (((DataObjectAdapter) getAdapter()).getData().length == 0 || force) {
            GlobalVar.GlobalVars().action("show_main_loader", 0L);
            dataClient = row.loadContent(0, limit, new RowSetsDetail.Row.RowContent.Loader() {
                @Override
                public void onError(int a, Message b) {
                    // A failed first load removes the row, reports the message and hides the
                    // loader shown before the request.
                    GlobalVar.GlobalVars().action("remove_row", getId());
                    GlobalVar.GlobalVars().error(b, 2L);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0L);
                }

                @Override
                public void onLoad(RowSetsDetail.Row.RowContent<?> rowContent) {
                    ((DataObjectAdapter) getAdapter()).setData(new DataObject[]{});
                    load(rowContent);
                    fixPosition();
                    GlobalVar.GlobalVars().action("hide_main_loader", 0L);
                }
            });
        }
    }
}
