/*
 * Shows a paged grid of programs or videos for one filter, picked by the intent's filter id and
 * optional sub-filter id, with a FilterDialog menu for switching sub-filters. load waits one
 * second before fetching page 1 of a sub-filter, then loadNext chains further pages, appending
 * each to list and pushing the whole list back into the grid adapter. The field current is shared
 * state: every callback compares its sub-filter's id with current and drops results that arrive
 * after a switch. The grid's selection listener records the focused position, which
 * dispatchKeyEvent uses to reopen the menu from the first column.
 */
package ag.a24h.filters;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.FilterDialog;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class BrowserFilterActivity extends EventsActivity {
    private static final String TAG = BrowserFilterActivity.class.getSimpleName();

    public final static String FILTER_ID = "filter_id";
    public final static String FILTER_SUB_ID = "filter_sub_id";
    public final static String FILTER_TYPE = "filter_type";
    public final static String PARENT_ID = "filter_id";
    /**
     * Read from the intent; "program" means Program items in 3 columns, and any other value is
     * handled as Video in 5 columns.
     */
    String filterType;

    private TextView mTitle;
    BrowserViewFragment browserViewFragment;
    /**
     * Sub-filter whose results the grid shows or is loading; set as soon as a switch starts, so
     * stale responses can be recognised by id.
     */
    Filter current;
    private Filter filter;
    private Filter parent;
    /**
     * Items from all pages loaded so far; it starts empty, so "click_focus_right" cannot dismiss
     * the menu before the first page arrives.
     */
    DataObject[] list = new DataObject[0];
    /**
     * Adapter index of the focused grid item, kept up to date by the selection listener.
     */
    private int position = 0;


    private final Handler handler = new Handler();
    /**
     * Pending delayed load, kept so the next switch and onDestroy can cancel it.
     */
    private Runnable startLoad;
    private View loader;
    private FilterDialog filterDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser_filter);

        browserViewFragment = (BrowserViewFragment) getSupportFragmentManager().findFragmentById(R.id.grid);

        mTitle = findViewById(R.id.select_genre);
        loader = findViewById(R.id.pbGridLoading);

        // The id defaults to 0 when the extra is absent; if Filter.get finds nothing the activity
        // finishes at once.
        long id = getIntent().getLongExtra(FILTER_ID, 0);
        filterType = getIntent().getStringExtra(FILTER_TYPE);
        Metrics.page("browser_filter_" + filterType, id);
        Log.i(TAG, "filterType:" + filterType);

        filter = Filter.get(id);
        if (filter == null) {
            finish();
            return;
        }
        parent = Filter.parent(filter.getId());

        long sub_id = getIntent().getLongExtra(FILTER_SUB_ID, 0);
        // The default sub-filter is entry 1 of filter.filters, and positionItem starts at 1 so the
        // dialog highlights that same entry.
        Filter sub = filter.filters[1];
        int positionItem = 1;
        // With a sub id, the loop finds its index for the dialog; if Filter.get finds the
        // sub-filter but the loop does not, positionItem stays 1.
        if (sub_id != 0) {
            sub = Filter.get(sub_id);
            if (sub != null)
                for (int i = 0; i < filter.filters.length; i++) {
                    Filter item = filter.filters[i];
                    if (item.getId() == sub.getId()) {
                        positionItem = i;
                        break;
                    }
                }
            if (sub == null) sub = filter.filters[1];
        }

        // load must run first, because selectGenre reads current.name, which is null until load
        // sets it.
        load(sub);
        selectGenre();

        filterDialog = new FilterDialog(this);
        filterDialog.setFilter(filter);
        filterDialog.setPosition(positionItem);
        // Cancelling the menu closes the whole screen.
        filterDialog.setOnCancelListener(dialog -> finish());

        // Selection reports "select_object" with id 0 and the object itself; a click reports
        // "click_object" with the object's id.
        browserViewFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item == null) return;
            DataObjectAdapter adapter = (DataObjectAdapter) browserViewFragment.getAdapter();
            DataObject o = (DataObject) item;
            position = adapter.getPosition(o.getId());
            action("select_object", 0, o);
        });

        browserViewFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            DataObject o = (DataObject) item;
            action("click_object", o.getId(), o);
        });

        showMenu();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean process = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // open the menu when focus is in the first grid column
                    int len = filterType.equals("program")?3:5;
                    if (position % len == 0) {
                        showMenu();
                        process = true;
                    }
                    break;
            }
        if(process) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // When the grid is in front, Back reopens the menu instead of leaving; default handling
        // runs only while the dialog is showing.
        if (filterDialog.isShowing())
            super.onBackPressed();
        else
            showMenu();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(startLoad);
        super.onDestroy();
    }

    /**
     * Errors from show are printed and swallowed, so a failed show does not crash the screen.
     */
    private void showMenu() {
        try {
            if (!filterDialog.isShowing())
                filterDialog.show();
        } catch (RuntimeException | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the title as parent — filter — current, with the parent part left out when
     * Filter.parent returned null.
     */
    private void selectGenre() {
        String name = this.current.name;
        if (filter != null) {
            name = filter.name + " — " + name;
            if (parent!=null)
                name = parent.name + " — " + name;
        }
        mTitle.setText(name);
    }

    @Override
    public void call(String event, long id, JObject data) {
        // "filter_focus" switches the grid to the sub-filter carried in data; "click_focus_right"
        // closes the menu only once there are items to focus.
        switch (event) {
            case "filter_focus":
                load((Filter) data);
                break;
            case "click_focus_right":
                if (list != null && list.length != 0)
                    filterDialog.dismiss();
                break;

        }
    }

    private void load(final Filter sub) {
        // Focusing the same sub-filter again does nothing, so moving within the menu does not
        // restart loading.
        if (current != null && current.getId() == sub.getId()) return;

        if (loader.getVisibility() != View.VISIBLE) {
            loader.setVisibility(View.VISIBLE);
        }

        // Cancelling the earlier pending load, together with the 1000 ms delay, means quick
        // scrolling through sub-filters only fetches the one that stays focused for a second.
        handler.removeCallbacks(startLoad);
        current = sub;

        selectGenre();

        startLoad = () -> {
            current = sub;
            current.load(filterType, 1, new DataObject.Loader() {
                @Override
                public void onLoad(DataObject[] products) {
                    // A response for a sub-filter that is no longer current is dropped, and the
                    // loader stays visible for the newer request.
                    if (current.getId() != sub.getId()) return;
                    loader.setVisibility(View.GONE);
                    Metrics.event("filter_view", current.getId());
                    // Page 1 replaces everything loaded for the previous sub-filter.
                    list = filterType.equals("program") ? (Program[]) products : (Video[]) products;
                    showList();

                    findViewById(R.id.emptyText).setVisibility(list.length == 0 ? View.VISIBLE : View.GONE);

                    final Handler handler = new Handler();
                    // Page 2 is requested half a second after page 1 is shown, whatever page 1's
                    // size was.
                    handler.postDelayed(() -> loadNext(2, sub), 500);

                    if (list.length > 0) {
                        browserViewFragment.setSelectedPosition(0);
                    }
                }

                @Override
                public void onError(int code, Message result) {
                    loader.setVisibility(View.GONE);
                    GlobalVar.GlobalVars().error(result, 2);
                }
            });

        };

        handler.postDelayed(startLoad, 1000);

    }

    final void showList() {
        if (list == null) return;
        DataObjectAdapter adapter = (DataObjectAdapter) browserViewFragment.getAdapter();
        adapter.setData(list);
    }

    /**
     * Page chaining: a switch of current stops it both before the request and when the response
     * arrives; pages of 21, 21 and 7 items load pages 2 and 3, then stop.
     */
    final void loadNext(final int page, final Filter ss) {
        if (ss.getId() != current.getId()) return;
        showList();
        ss.load(filterType, page, new DataObject.Loader() {
            @Override
            public void onLoad(DataObject[] products) {
                if (ss.getId() != current.getId()) return;
                // Appends the new page after the existing items, e.g. 21 + 21 gives a 42-item
                // array in order.
                DataObject[] list_temp = new DataObject[list.length + products.length];
                System.arraycopy(list, 0, list_temp, 0, list.length);
                System.arraycopy(products, 0, list_temp, list.length, products.length);
                list = list_temp;
                showList();
                Log.i(TAG, "load page:" + page + " length:" + products.length);
                // a full page means more pages may follow
                if (products.length == 21)
                    loadNext(page + 1, ss);
            }

            @Override
            public void onError(int code, Message result) {
                // An error ends the chain; no later page is requested.
                GlobalVar.GlobalVars().error(result, 2);
            }
        });
    }

}
