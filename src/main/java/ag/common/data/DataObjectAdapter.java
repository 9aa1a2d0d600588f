/*
 * Backs a Leanback row with a plain array of DataObject items and tells observers whenever that
 * array changes. The setDataIndex calls wrap each incoming item in a DataView that holds its index
 * in the array and a row number, and optionally a BaseRow. They then hand the wrapped array to
 * setData, which replaces the shared mItems and notifies observers. Stable ids are turned on, so
 * getId and getPosition look through a DataView to the id of the item it wraps. add appends an
 * item as given, without wrapping it.
 */
package ag.common.data;

import ag.a24h._leanback.rows.BaseRow;

import android.util.Log;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PresenterSelector;

public class DataObjectAdapter extends ObjectAdapter {
    private final String TAG = DataObjectAdapter.class.getSimpleName();
    private final DataSource.dataClient dataClient=null;
    /**
     * Current items. This is null until the first setData or add, and size reports 0 while it is
     * null.
     */
    private DataObject[] mItems;

    /**
     * Wraps an item with its index and row number. It does not override getId (0); the adapter's
     * getId and getPosition use the wrapped object's id.
     */
    public class DataView extends DataObject  {
        /**
         * Index of the wrapped item in the array passed to setDataIndex.
         */
        public final int position;
        public final DataObject object;
        /**
         * Row number passed to setDataIndex; the one-argument form passes 0.
         */
        public final int row;
        /**
         * Set only by setDataIndex(items, baseRow); null otherwise.
         */
        private BaseRow baseRow;
        DataView(int position, int row, DataObject object) {
            this.position = position;
            this.object = object;
            this.row = row;
        }
        public BaseRow getBaseRow() { return baseRow; }
        public void setBaseRow(BaseRow baseRow) { this.baseRow = baseRow; }
    }

    public DataObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
        setHasStableIds(true);
    }


    /**
     * Returns -1 for a position past the end or for an item that is not a DataObject.
     */
    @Override
    public long getId(int position) {
        Object item = get(position);
        if (item instanceof DataView) {
            return ((DataView) item).object.getId();
        }
        if (item != null && item instanceof DataObject) {
            return ((DataObject)item).getId();
        }
        return -1;
    }

    /**
     * Linear scan that returns the first index whose item, unwrapped from a DataView if needed,
     * has the given id. Returns -1 when there is no match or mItems is null.
     */
    public int getPosition(long id) {
        if (mItems != null) {
            int  position =0;
            for (DataObject item : mItems) {
                if ((item instanceof DataView ? ((DataView) item).object : item).getId() == id)
                    return position;
                position++;
            }
        }
        return -1;
    }


    @Override
    public int size() {
        if (mItems == null)
            return 0;
        return  mItems.length;
    }

    @Override
    public Object get(int position) {
        // A position at or past the end gives null.
        if (mItems != null && position<mItems.length)
            return mItems[position];
        return  null;
    }


    public  void setDataIndex(DataObject[] mItems) {
        setDataIndex(0, mItems);
    }

    /**
     * Example: setDataIndex(2, [a, b]) stores DataView(0, 2, a) and DataView(1, 2, b). A null
     * array leaves the current data and observers untouched.
     */
    public  void setDataIndex(int row, DataObject[] mItems)  {
        if (mItems == null)
            return;
        DataView[] items = new DataView[mItems.length];
        int position = 0;
        for(DataObject item:mItems) {
            items[position] = new DataView(position, row, item) ;
            position++;
        }
        setData(items);
    }

    public void setDataIndex(DataObject[] mItems, BaseRow baseRow) {
        setDataIndex(baseRow.getIndex(), mItems);
        // Runs after setData so that the BaseRow lands on the wrappers that were just built.
        if (this.mItems != null)
            for (DataObject item : this.mItems) if (item instanceof DataView) ((DataView) item).setBaseRow(baseRow);
    }

    public void notifyChangedData() {
        notifyChanged();
    }

    public  void setData(DataObject[] mItems) {
        this.mItems = mItems;
        // An IllegalStateException thrown by an observer is printed and dropped; the new array
        // stays in place.
        try {
            notifyChanged();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    public void add(DataObject item) {
        // Copies into an array one longer than the current one, so each call costs time
        // proportional to the current size.
        DataObject[] _items = new DataObject[size()+1];
        if (mItems != null && size()>0)
            System.arraycopy(mItems, 0, _items, 0, size());
        _items[size()] = item;
        mItems = _items;
        notifyChanged();
    }

    public DataObject[] getData() {
        return mItems;
    }


    public void update() {
        Log.i(TAG, "update:" +  getClass().getName());
    }

}
