/*
 * Screen for one video section. It reads the section id from the "filter" extra, looks up that
 * Filter, shows its image scaled to the screen and lists its sub-filters in a horizontal row.
 * Clicking an item keeps it in selectFilter and opens BrowserFilterActivity. Back on this screen,
 * onResume refocuses that item, retrying while the list is still being laid out.
 */
package ag.a24h;

import ag.a24h.api.models.Filter;
import ag.a24h.common.EventsActivity;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.v4.holders.FilterHolder;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;
import ag.counters.Metrics;
import ag.system.ImageShow;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;

public class VodActivity extends EventsActivity {
    private static final String TAG = VodActivity.class.getSimpleName();

    /**
     * The section shown. It is null when Filter.get finds nothing, and then onCreate returns
     * before any list is bound.
     */
    private Filter parent = null;
    private ListHorizontal mFilterView;
    private ApiViewAdapter mFilterAdapter;
    private Filter selectFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v4_vod_filter);

        // Falls back to 0 when the extra is missing, and that value is still used for the page
        // metric and the lookup.
        long vodId = getIntent().getLongExtra("filter", 0);
        Metrics.page("video_main", vodId);
        parent = Filter.get(vodId);
        if(parent == null)
            return;

        // The w and h query parameters ask for a 1280x720 image, scaled by GlobalVar.scaleVal to
        // the screen.
        String imageUrl = parent.image+"?w="+GlobalVar.scaleVal(1280)+"&h="+GlobalVar.scaleVal(720);
        Log.i(TAG,"parent.image:"+imageUrl);

        ImageShow.load(imageUrl)
                .into((ImageView)findViewById(R.id.mainImage));


        mFilterView = findViewById(R.id.filterList);

        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL ,false);
        mFilterView.setLayoutManager(manager);


        selectFilter = null;
        // parent.filters[0] supplies the initially selected id, so the section needs at least one
        // sub-filter here.
        mFilterAdapter = new ApiViewAdapter<Filter>(
                parent.filters,
                (v, item, type) -> {
                    if(type == FocusType.click) {
                        Log.i(TAG, "selectFilter:"+item.getId());

                        start(selectFilter = (Filter)item);
                    }
                },
                FilterHolder.class,
                parent.filters[0].getId(),
                true
        );


        mFilterView.setAdapter(mFilterAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The 100 ms delay gives the list time to come back before focus is requested.
        new Handler().postDelayed(() -> restoreSelect(0), 100);

    }

    // Retries focusing the last selected filter until its holder is laid out
    private void restoreSelect(int index) {
        if(selectFilter != null) {
            // Attempts run for index 0 through 10, eleven in all, 100 ms apart, so about a second
            // before giving up.
            if(index > 10) return;
            Log.i(TAG, "restoreSelect:"+selectFilter.getId());
            // Marks this adapter as the active one before focusing its item.
            ApiViewAdapter.activeAdapter = mFilterAdapter;
            JViewHolder holder = (JViewHolder) mFilterView.findViewHolderForItemId(selectFilter.getId());
            // Retries while the holder is not bound yet, or while its view neither takes focus nor
            // already has it.
            if (holder == null || (!holder.itemView.requestFocus() && !holder.itemView.isFocused())) {
                new Handler().postDelayed(() -> restoreSelect(index + 1), 100);
            }
        }
    }

    /**
     * Opens the filter browser for video content with the chosen filter; nothing here handles the
     * result for request code 0.
     */
    private void start(Filter filter) {
        Intent intent = new Intent(this, BrowserFilterActivity.class);
        intent.putExtra("filter_id", parent.getId());
        intent.putExtra("filter_id", filter.getId());
        intent.putExtra("filter_type", "video");
        startActivityForResult(intent, 0);
    }

}
