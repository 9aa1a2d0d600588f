package ag.a24h._leanback.rows;

import ag.a24h.api.RowSetsDetail;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

/**
 * A row of the leanback home: a ListRow that loads its cards from a row of the row set, pages in
 * more while the focus nears its end, and carries the size and position of its cards (top,
 * width, height, percent) for the preview and focus frame.
 */
public class BaseRow extends ListRow {
    private static final String TAG = BaseRow.class.getSimpleName();

    /**
     * The row of the row set this row shows; null for rows built from local data.
     */
    public RowSetsDetail.Row row;
    /**
     * Vertical position of the cards on screen, in scaled pixels.
     */
    public int top = 0;
    public int width = 0;
    public int height = 0;
    /**
     * Share of the screen the preview takes above this row.
     */
    public int percent = 0;
    /**
     * Cards asked for per page.
     */
    public int limit = 20;
    /**
     * The last page has come: no further requests.
     */
    public boolean fullLoad = false;
    /**
     * A page request is running.
     */
    public boolean isUpdating = false;
    /**
     * The row is the first one of the screen: its cards are followed by a wide spacer so the last
     * card can scroll to the left edge.
     */
    public boolean showFirst = false;
    /**
     * The running request, cancelled when the row is dropped.
     */
    public DataSource.dataClient dataClient;

    protected int index = 0;
    protected int realSize = 0;

    public BaseRow(ObjectAdapter adapter) {
        super(adapter);
    }

    public BaseRow(HeaderItem header, ObjectAdapter adapter, RowSetsDetail.Row row, int index) {
        super(header, adapter);
        this.row = row;
        this.index = index;
    }

    /**
     * Position of the row in its row set.
     */
    public int getIndex() {
        return index;
    }

    public int getTop() {
        return top;
    }

    /**
     * Number of cards without the spacers.
     */
    public void setRealSize(int realSize) {
        this.realSize = realSize;
    }

    /**
     * Loads the first page.
     */
    public void load() {
        load(false);
    }

    /**
     * Loads the first page; force asks the server again even when cards are shown.
     */
    public void load(boolean force) {
    }

    /**
     * Called by the card presenters when the card at position gets the focus, so the row can page
     * in more cards.
     */
    public void update(long id, int position) {
    }

    /**
     * Reloads the row after the data behind it changed (history, favourites).
     */
    public void updateData() {
        Log.i(TAG, "updateData: " + getId());
        fullLoad = false;
        isUpdating = false;
    }

    /**
     * Reloads the row only when its data is older than the data it shows.
     */
    public void updateDataIfNeed() {
    }

    /**
     * Puts the cards into the row.
     */
    public void setData(DataObject[] data) {
        setRealSize(data.length);
        ((DataObjectAdapter) getAdapter()).setDataIndex(data);
    }

    /**
     * Rows that load themselves as soon as they are added to the screen.
     */
    protected boolean autLoad() {
        return true;
    }

    /**
     * Tells the adapter the cards are placed, so the selection stays on the card it was on.
     */
    public void fixPosition() {
        ObjectAdapter adapter = getAdapter();
        if (adapter instanceof DataObjectAdapter)
            ((DataObjectAdapter) adapter).update();
    }
}
