/*
 * Sets up a single leanback row backed by dataObjectAdapter, with cards drawn by the MainActivity
 * presenter selector; setData() replaces the row's items. A click sends a global action chosen by
 * the item's type, carrying the item's id and the item itself.
 */
package ag.a24h._leanback.dialog;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.v3.Purchase;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

/**
 * The row of products (packets, purchases) of the pay dialog. A click buys the product through
 * the activity's pay flow ("pay_can_subscribe" / "pay_quick_packets").
 */
public class PayFragment extends RowsSupportFragment {
    /**
     * Created in onCreate, so setData() works only after the fragment has been created.
     */
    public DataObjectAdapter dataObjectAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataObjectAdapter = new DataObjectAdapter(new MainActivity.CardPresenterSelector());
        ArrayObjectAdapter rows = new ArrayObjectAdapter(new ListRowPresenter());
        rows.add(new ListRow(dataObjectAdapter));
        setAdapter(rows);
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            // Purchase is checked first, then QuickPackets. A click on an item of any other type
            // does nothing.
            if (item instanceof Purchase)
                GlobalVar.GlobalVars().action("pay_can_subscribe", ((Purchase) item).getId(), (Purchase) item);
            else if (item instanceof QuickPackets)
                GlobalVar.GlobalVars().action("pay_quick_packets", ((QuickPackets) item).getId(), (QuickPackets) item);
        });
    }

    public void setData(DataObject[] data) {
        dataObjectAdapter.setData(data);
    }
}
