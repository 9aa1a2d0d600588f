/*
 * Shows a row of history entries, laid out as horizontal cards, fetched with a single loadHistory
 * call and never paged. The plain load fetches only while the adapter is empty and shows the main
 * loader. updateData forces a refetch without the loader. An empty or missing result asks the host
 * to remove the row. Otherwise the entries are followed by a WidthEmpty spacer.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class HistoryRow extends BaseRow {
    private static final String TAG = ChannelRow.class.getName();

    public HistoryRow(HeaderItem header, ObjectAdapter adapter, RowSetsDetail.Row row, int index) {
        super(header, adapter, row, index);
        initProp();
    }

    protected void initProp() {
        top = GlobalVar.scaleVal(489);
        percent = 0;
        width = GlobalVar.scaleVal(214);
        height = GlobalVar.scaleVal(122);
    }

    @Override
    public void load() {
        load(true, false);
    }

    /**
     * loader controls whether the main loader is shown and hidden, and whether a failure removes
     * the row. force skips the empty-adapter check.
     */
    public void load(boolean loader, boolean force) {
        if (row == null) return;
        if (((DataObjectAdapter)getAdapter()).getData().length == 0 || force) {
            if(loader) GlobalVar.GlobalVars().action("show_main_loader", 0L);
            row.loadHistory(new RowSetsDetail.Row.RowHistory.Loader() {
                @Override
                public void onError(int a, Message b) {
                    GlobalVar.GlobalVars().error(b, 2L);
                    // A background refresh (loader false) that fails only reports the error, so
                    // the entries already shown stay.
                    if(loader) {
                        GlobalVar.GlobalVars().action("hide_main_loader", 0L);
                        GlobalVar.GlobalVars().action("remove_row", getId());
                    }
                }

                @Override
                public void onLoad(RowSetsDetail.Row.RowHistory rowHistory) {
                    if (rowHistory == null || rowHistory.histories == null || rowHistory.histories.length == 0) {
                        GlobalVar.GlobalVars().action("remove_row", getId());
                    } else {
                        ArrayList<DataObject> tmp = new ArrayList<>(Arrays.asList(rowHistory.histories));
                        tmp.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                        ((DataObjectAdapter) getAdapter()).setDataIndex(tmp.toArray(new DataObject[0]), HistoryRow.this);
                    }
                    // The loader is hidden whether the row was filled or removed.
                    if(loader) GlobalVar.GlobalVars().action("hide_main_loader", 0L);
                }
            });
        }
    }

    @Override
    public void updateData() {
        super.updateData();
        load(false, true);
    }

    @Override
    protected boolean autLoad() {
        return true;
    }

}
