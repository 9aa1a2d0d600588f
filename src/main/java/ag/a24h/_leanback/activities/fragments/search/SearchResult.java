/*
 * Runs a text search as a list of rows. search() records the text, empties the list, loads the
 * search row set and adds one ContentSearchVerticalRow per row of that set, starting each one with
 * load(). A reply for an older text is dropped by comparing it with searchText. Selecting a card
 * posts select_object and clicking one posts open through GlobalVar. While attached, the fragment
 * is registered with an EventsActivity under its TAG. Its call() handles remove_row by dropping
 * the row with that id, and posts result_empty once no rows are left.
 */
package ag.a24h._leanback.activities.fragments.search;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.presenters.rows.ContentSearchVerticalRow;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.common.data.DataObjectAdapter;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;

/**
 * The results of a search: one row per row of the search row set, each asking the server for the
 * text (ContentSearchVerticalRow). Reports "result_exist" / "result_empty".
 */
public class SearchResult extends RowsSupportFragment implements Common {
    private static final String TAG = SearchResult.class.getSimpleName();

    /**
     * Text of the last search; SearchFragment skips a search for the same text.
     */
    public String searchText = "";
    /**
     * The last search found something.
     */
    public boolean isFind = false;

    /**
     * Supplied from outside by setRowSets. While it is unset, search() only clears the list.
     */
    protected RowSets rowSets;
    protected ArrayObjectAdapter rowsAdapter;
    /**
     * Row of the last selected card. clear() empties it so that no row from an earlier search is
     * returned.
     */
    protected BaseRow baseRow;

    public void setRowSets(RowSets rowSets) {
        this.rowSets = rowSets;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(rowsAdapter);
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            // The row is recorded before the item check, so it is remembered even when the
            // selected item is not a data card.
            if (row instanceof BaseRow) baseRow = (BaseRow) row;
            if (item instanceof DataObjectAdapter.DataView) {
                DataObjectAdapter.DataView view = (DataObjectAdapter.DataView) item;
                GlobalVar.GlobalVars().action("select_object", view.object.getId(), view.object);
                // The remembered row receives the id and index of the selected card.
                if (baseRow != null) baseRow.update(view.object.getId(), view.position);
            }
        });
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof DataObjectAdapter.DataView) {
                DataObjectAdapter.DataView view = (DataObjectAdapter.DataView) item;
                GlobalVar.GlobalVars().action("open", view.object.getId(), view.object);
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The fragment is registered under TAG while attached. onDetach removes the entry before
        // super.onDetach(), while getActivity() is still set.
        if (getActivity() instanceof EventsActivity)
            ((EventsActivity) getActivity()).addFrame(TAG, this);
    }

    @Override
    public void onDetach() {
        if (getActivity() instanceof EventsActivity)
            ((EventsActivity) getActivity()).deleteFrame(TAG);
        super.onDetach();
    }

    public void search(String text) {
        Log.i(TAG, "search: " + text);
        // searchText is set before the request so the callback can tell whether its result is
        // still wanted.
        searchText = text;
        clear();
        if (rowSets == null) return;
        rowSets.load(new RowSets.LoaderOne() {
            @Override
            public void onLoad(RowSetsDetail detail) {
                // A late reply for an earlier text is dropped. Typing "ab" and then "abc" leaves
                // searchText at "abc", so the "ab" reply returns here without adding rows.
                if (!text.equals(searchText) || detail.rows == null) return;
                // index gives each row its order within the set, 0 for the first.
                int index = 0;
                for (RowSetsDetail.Row row : detail.rows) {
                    ContentSearchVerticalRow searchRow = new ContentSearchVerticalRow(text,
                            new HeaderItem(row.getId(), row.title == null ? "" : row.title),
                            new DataObjectAdapter(new MainActivity.CardPresenterSelector()), row, index++);
                    rowsAdapter.add(searchRow);
                    // Each row is added to the list first, then asked to load its own results for
                    // text.
                    searchRow.load();
                }
                // isFind counts rows, not cards, so it is true as soon as the set has any row.
                // Rows are only taken away later through remove_row in call().
                isFind = rowsAdapter.size() > 0;
                GlobalVar.GlobalVars().action(isFind ? "result_exist" : "result_empty", 0);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    public void clear() {
        isFind = false;
        baseRow = null;
        // rowsAdapter is null before onCreate; the flags are reset even then.
        if (rowsAdapter != null) rowsAdapter.clear();
    }

    /**
     * The row with the focus, or the first one.
     */
    public BaseRow getBaseRow() {
        // Falls back to row 0 only while no row has been selected. Returns null when the list is
        // empty.
        if (baseRow == null && rowsAdapter != null && rowsAdapter.size() > 0)
            return (BaseRow) rowsAdapter.get(0);
        return baseRow;
    }

    public boolean isFocused() {
        View view = getView();
        return view != null && view.hasFocus();
    }

    @Override
    public boolean focus() {
        // Returns false when there is no grid yet, so the caller knows the focus did not move.
        if (getVerticalGridView() == null) return false;
        getVerticalGridView().requestFocus();
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys go straight to the grid; without a grid they are unhandled.
        return getVerticalGridView() != null && getVerticalGridView().dispatchKeyEvent(event);
    }

    @Override
    public void call(String name, long id, JObject data) {
        if ("remove_row".equals(name) && rowsAdapter != null) {
            for (int i = 0; i < rowsAdapter.size(); i++) {
                // Only the first row with a matching id is removed.
                if (((BaseRow) rowsAdapter.get(i)).getId() == id) {
                    rowsAdapter.removeItems(i, 1);
                    break;
                }
            }
            // Recomputed after the removal. result_empty is posted once the last row goes, for
            // example when the only row of a one-row set is removed.
            isFind = rowsAdapter.size() > 0;
            if (!isFind) GlobalVar.GlobalVars().action("result_empty", 0);
        }
    }
}
