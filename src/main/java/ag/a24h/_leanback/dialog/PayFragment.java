package ag.a24h._leanback.dialog;

import ag.a24h._leanback.activities.MainActivity;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;

import android.os.Bundle;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

/**
 * The row of products (packets, purchases) of the pay dialog.
 */
public class PayFragment extends RowsSupportFragment {
    public DataObjectAdapter dataObjectAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataObjectAdapter = new DataObjectAdapter(new MainActivity.CardPresenterSelector());
        ArrayObjectAdapter rows = new ArrayObjectAdapter(new ListRowPresenter());
        rows.add(new ListRow(dataObjectAdapter));
        setAdapter(rows);
    }

    public void setData(DataObject[] data) {
        dataObjectAdapter.setData(data);
    }
}
