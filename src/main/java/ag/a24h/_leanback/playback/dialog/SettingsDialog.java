package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.SinglePresenterSelector;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Player settings dialog of two columns, each a title over a list of values. Subclasses fill the
 * lists in init() and react to select1/select2 (a click) and focus1/focus2 (a move).
 */
public class SettingsDialog extends EventDialog {
    private static final String TAG = "PlaybackSettingsDialog";

    /**
     * Height of one value row, before scaling, and the most rows shown without scrolling.
     */
    private static final int ROW_HEIGHT = 56;
    private static final int MAX_ROWS = 6;

    protected View settings1;
    protected View settings2;
    protected TextView title1;
    protected TextView title2;
    protected ValueList valueList1;
    protected ValueList valueList2;

    /**
     * The rows selected (focused) last in each list.
     */
    protected DataObject dataObject1;
    protected DataObject dataObject2;

    public SettingsDialog(EventsHandler eventsHandler) {
        super(eventsHandler, R.style.MenuDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_playback_settings);
        super.init();
        initWindow();
        init();
    }

    /**
     * Finds the columns and makes both lists empty. Subclasses call it first, then fill them.
     */
    protected void init() {
        settings1 = findViewById(R.id.settings1);
        settings2 = findViewById(R.id.settings2);
        title1 = findViewById(R.id.title1);
        title2 = findViewById(R.id.title2);
        valueList1 = new ValueList(findViewById(R.id.value_list1), 1);
        valueList2 = new ValueList(findViewById(R.id.value_list2), 2);
    }

    /**
     * Fits each list to its rows, up to MAX_ROWS rows.
     */
    protected void updateHeight() {
        updateHeight(valueList1);
        updateHeight(valueList2);
    }

    private void updateHeight(ValueList list) {
        if (list == null)
            return;
        int rows = Math.min(Math.max(list.getAdapter().size(), 1), MAX_ROWS);
        ViewGroup.LayoutParams params = list.getVerticalGridView().getLayoutParams();
        params.height = GlobalVar.scaleVal(ROW_HEIGHT * rows);
        list.getVerticalGridView().setLayoutParams(params);
    }

    /**
     * A click in the first list. Name rows go to select1; other kinds are for subclasses.
     */
    protected void click1(DataObject data) {
        if (data instanceof Name)
            select1((Name) data);
    }

    protected void click2(DataObject data) {
        if (data instanceof Name)
            select2((Name) data);
    }

    protected void select1(Name data) {
        Log.i(TAG, "select1: " + data);
    }

    protected void select2(Name data) {
        Log.i(TAG, "select2: " + data);
    }

    protected void focus1() {
        Log.i(TAG, "focus1: " + dataObject1);
    }

    protected void focus2() {
        Log.i(TAG, "focus2: " + dataObject2);
    }

    /**
     * Text of a row.
     */
    protected String itemName(DataObject data) {
        return String.valueOf(data);
    }

    /**
     * One column's list: a leanback grid over a DataObjectAdapter of the values. The checked row
     * is the one set with setSelectedPosition or clicked last.
     */
    public class ValueList {
        private final VerticalGridView gridView;
        private final DataObjectAdapter adapter;
        private final ItemBridgeAdapter bridgeAdapter;
        private final int column;
        private int checkedPosition = -1;

        ValueList(VerticalGridView gridView, int column) {
            this.gridView = gridView;
            this.column = column;
            adapter = new DataObjectAdapter(new SinglePresenterSelector(new ValuePresenter(this)));
            bridgeAdapter = new ItemBridgeAdapter(adapter);
            gridView.setAdapter(bridgeAdapter);
            gridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    Object item = adapter.get(position);
                    if (!(item instanceof DataObject))
                        return;
                    if (ValueList.this.column == 1) {
                        dataObject1 = (DataObject) item;
                        focus1();
                    } else {
                        dataObject2 = (DataObject) item;
                        focus2();
                    }
                }
            });
        }

        public DataObjectAdapter getAdapter() {
            return adapter;
        }

        public VerticalGridView getVerticalGridView() {
            return gridView;
        }

        /**
         * Checks the row and moves the selection to it. A negative position (no such row) does
         * nothing.
         */
        public void setSelectedPosition(int position) {
            if (position < 0)
                return;
            checkedPosition = position;
            gridView.setSelectedPosition(position);
            bridgeAdapter.notifyDataSetChanged();
        }

        boolean isChecked(Object item) {
            return item instanceof DataObject && checkedPosition >= 0
                    && adapter.getPosition(((DataObject) item).getId()) == checkedPosition;
        }

        void click(Object item) {
            if (!(item instanceof DataObject))
                return;
            DataObject data = (DataObject) item;
            checkedPosition = adapter.getPosition(data.getId());
            if (column == 1)
                click1(data);
            else
                click2(data);
            bridgeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A value row: its name and a mark on the checked row.
     */
    protected class ValuePresenter extends Presenter {
        private final ValueList list;

        ValuePresenter(ValueList list) {
            this.list = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_playback_setting_value, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            TextView name = viewHolder.view.findViewById(R.id.name);
            View state = viewHolder.view.findViewById(R.id.state);
            name.setText(item instanceof DataObject ? itemName((DataObject) item) : String.valueOf(item));
            state.setVisibility(list.isChecked(item) ? View.VISIBLE : View.INVISIBLE);
            viewHolder.view.setOnClickListener(v -> list.click(item));
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            viewHolder.view.setOnClickListener(null);
        }
    }
}
