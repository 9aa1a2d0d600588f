/*
 * Shows a submenu for one filter as a dialog. The caller stores the filter and a starting
 * position, and on creation the dialog fills a grid fragment with the filter's child filters,
 * selects that position and loads the icon. Focus and clicks on grid items, D-pad keys and taps on
 * the background become global actions such as filter_focus and click_focus_right. filter_focus
 * events received in onEvent toggle the up and down scrims. show and dismiss record page and back
 * metrics keyed by the filter type read from the launching intent.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.filters.MenuFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;
import ag.system.ImageShow;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class FilterDialog extends EventDialog {

    private static final String TAG = "FilterDialog";

    /**
     * Time of the last show in milliseconds; the left key only closes the dialog once more than a
     * second has passed since then.
     */
    protected long showStart = 0 ;

    /**
     * Null when the activity has no fragment with ID gridList, in which case the grid setup and
     * the scroll check in dispatchKeyEvent are skipped.
     */
    private MenuFragment verticalGridSupportFragment = null;
    private Filter filter;
    private String filterType;
    private int position;

    public FilterDialog(EventsHandler handler) {
        super(handler);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs on the first show, so setFilter and setPosition must be called before then for the
        // title, icon, grid data and selection to use them.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_filter);
        Log.i(TAG,"create");

        filterType = getActivity().getActivity().getIntent().getStringExtra("filter_type");

        ImageView icon = findViewById(R.id.icon);

        if( getWindow() != null){
            // A fixed 1280 by 720 design size, scaled for the screen by GlobalVar.scaleVal.
            getWindow().setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            getWindow().getAttributes().windowAnimations = R.style.MenuDialogTheme;
            getWindow().setBackgroundDrawableResource(R.color.transparent);
        }

        if( filter != null) {

            ((TextView)findViewById(R.id.menuTitle)).setText(filter.name);

            // the icon belongs to the parent filter when there is one
            String path = PropertyWrapper.staticDomain() + "api/icon/filter/";
            Filter p = Filter.parent(filter.getId());
            // For a filter with ID 7 and no parent, the path ends in api/icon/filter/7-w.png.
            path += p == null ? filter.getId() : p.getId();
            path += "-w.png";
            ImageShow.load(path).into(icon);
        }
        FragmentActivity activity = (FragmentActivity) this.activity;
        verticalGridSupportFragment = (MenuFragment)activity
                .getSupportFragmentManager().findFragmentById(R.id.gridList);

        if( verticalGridSupportFragment != null){
            if( filter != null) {
                DataObjectAdapter a = (DataObjectAdapter)verticalGridSupportFragment.getAdapter();
                a.setData(filter.filters);
            }
            // Runs even without a filter, so the stored position is applied to whatever data the
            // grid already holds.
            verticalGridSupportFragment.setSelectedPosition(position);
            // The index sent is the item's place in filter.filters, matched by identity, not the
            // grid's own position.
            verticalGridSupportFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) ->
                    GlobalVar.GlobalVars().action("filter_focus", getPosition(item) ,  (Filter) item)
            );

            verticalGridSupportFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) ->
                    GlobalVar.GlobalVars().action("click_focus", getPosition(item) ,  (Filter) item)
            );
        }

        // A tap on the background sends the same action as the right key.
        findViewById(R.id.bg).setOnClickListener(view -> GlobalVar.GlobalVars().action("click_focus_right", 0L));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result = false;
        // Only key-down events are handled here; key-up events and unlisted keys go to the
        // superclass.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            // While the owner activity reports itself blocked, every key-down is swallowed.
            if( getOwnerActivity() instanceof EventsActivity && ((EventsActivity)getOwnerActivity()).getIsBlocked() )
                return true;

            // wait until the grid stops scrolling before handling the key
            if( verticalGridSupportFragment != null && verticalGridSupportFragment.getVerticalGridView() != null &&
                    verticalGridSupportFragment.getVerticalGridView().getScrollState() != 0){
                // The same event is replayed every 5 ms until the grid is idle, and is consumed
                // meanwhile so it is not handled twice.
                new Handler().postDelayed(() -> dispatchKeyEvent(event), 5 );
                return true;
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // A left press 400 ms after show is consumed but leaves the dialog open; after
                    // 1000 ms it cancels.
                    if( System.currentTimeMillis() - showStart > 1000 )
                        cancel();
                    result = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
              case KeyEvent.KEYCODE_ENTER:
                    GlobalVar.GlobalVars().action("click_focus_right", 0L);
                    result = true;
                    break;
            }
        }
        return result || super.dispatchKeyEvent(event);
    }

    /**
     * Returns -1 when the item is not one of filter.filters; expects filter to be set.
     */
    private int getPosition(Object item) {

        int i = 0;
        for( Filter row : filter.filters ){
            if( row == item ) return i;
            i++;
        }
        return -1;

    }
    @Override
    public void dismiss() {
        if( filter != null)
            Metrics.back("browser_filter_" + filterType, filter.id );

        super.dismiss();
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setPosition(int position) {
        this.position  = position;
    }
    @Override
    public void show() {
        showStart = System.currentTimeMillis();
        Metrics.event("filter_dialog", 0L);
        super.show();
        // Reads filter.id without a null check, so setFilter must come before show.
        Metrics.page("filter_menu_" + filterType, filter.id);
    }


    @Override
    protected void onEvent(String action, long index, Intent intent) {
        super.onEvent(action, index, intent);
        if( filter != null && "filter_focus".equals(action) ) {
            // With 20 filters, index 3 hides the up scrim and shows the down one (3 < 14); index
            // 16 shows up and hides down. Lists of 12 or fewer never show either.
            if (filter.filters.length > 12) {
                findViewById(R.id.scrim_up).setVisibility(index > 5 ? View.VISIBLE : View.GONE);
                findViewById(R.id.scrim_down).setVisibility(index < filter.filters.length - 6 ? View.VISIBLE : View.GONE);
            } else {
                findViewById(R.id.scrim_up).setVisibility(View.GONE);
                findViewById(R.id.scrim_down).setVisibility(View.GONE);
            }
        }
    }

}
