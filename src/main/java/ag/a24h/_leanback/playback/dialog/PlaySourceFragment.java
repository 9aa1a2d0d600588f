/*
 * Keeps up to two leanback rows, content and catch-ups, in fields and rebuilds the row adapter
 * from them whenever one is set, so the setters can be called in any order. Clicks and selections
 * unwrap the item and broadcast it as a global action named after its kind. Items that are neither
 * Content nor CatchUp are ignored. The last schedule entry passed in is remembered and applied
 * again when a new content row arrives.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.playback.epg.presenters.ContentEpisodeSourcePresenter;
import ag.a24h._leanback.playback.epg.presenters.ContentPlaybackPresenter;
import ag.a24h.api.models.contents.CatchUp;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.Sources;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.SinglePresenterSelector;

/**
 * The rows of PlaySourcesDialog: the episodes (or parts) of the content and the archive showings
 * (catch-ups) to play it from. A click asks the dialog to play the item, a move tells it what is
 * selected.
 */
public class PlaySourceFragment extends RowsSupportFragment {
    private static final String TAG = "PlaySourceFragment";

    /**
     * No zoom and no focus dimming on the rows' cards.
     */
    private final ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false));
    /**
     * Null while there is nothing to list; rebuild then leaves the row out.
     */
    private ListRow contentRow;
    private ListRow catchRow;
    /**
     * Row position of the catch-ups: 1 under the content row, 0 when they are the only row.
     */
    private int catchIndex = 0;
    /**
     * Last entry given to selectSchedule, reapplied by setContent.
     */
    private ScheduleContent scheduleContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdapter(rowsAdapter);
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            DataObject object = unwrap(item);
            if (object instanceof Content) {
                Log.i(TAG, "click content: " + ((Content) object).name);
                GlobalVar.GlobalVars().action("play_content_list", object.getId(), object);
            } else if (object instanceof CatchUp) {
                Log.i(TAG, "click catch-up: " + object.getId());
                GlobalVar.GlobalVars().action("play_catch_up_list", object.getId(), object);
            }
        });
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            DataObject object = unwrap(item);
            if (object instanceof Content)
                GlobalVar.GlobalVars().action("select_content_list", object.getId(), object);
            else if (object instanceof CatchUp)
                GlobalVar.GlobalVars().action("select_content_catch_up", object.getId(), object);
        });
    }

    /**
     * Items come either wrapped in DataObjectAdapter.DataView or as plain DataObjects. Anything
     * else returns null, which matches neither branch of the listeners and so is ignored.
     */
    private static DataObject unwrap(Object item) {
        if (item instanceof DataObjectAdapter.DataView)
            return ((DataObjectAdapter.DataView) item).object;
        return item instanceof DataObject ? (DataObject) item : null;
    }

    /**
     * The content row: the episodes of a series, else the parts of the content. Null clears it.
     */
    public void setContent(Content content) {
        contentRow = null;
        if (content != null) {
            // Episodes take priority. For example, a content with 3 episodes and 2 parts shows the
            // 3 episodes with the episode presenter, while one with no episodes shows its parts
            // with the playback presenter. If both are empty, there is no row.
            boolean episodes = content.episodes != null && content.episodes.length > 0;
            Content[] items = episodes ? content.episodes : content.contents;
            if (items != null && items.length > 0) {
                Presenter presenter = episodes ? new ContentEpisodeSourcePresenter() : new ContentPlaybackPresenter();
                DataObjectAdapter adapter = new DataObjectAdapter(new SinglePresenterSelector(presenter));
                adapter.setDataIndex(0, items);
                contentRow = new ListRow(new HeaderItem(0, content.name), adapter);
            }
        }
        // Runs even when content is null, so an earlier content row is removed.
        rebuild();
        // The selection is reapplied only when a row exists to hold it.
        if (contentRow != null)
            selectSchedule(scheduleContent);
    }

    public void setContentCatch(Sources sources) {
        setContentCatch(sources, 0);
    }

    /**
     * The catch-up row at the given row position. Null or empty sources clear it.
     */
    public void setContentCatch(Sources sources, int index) {
        catchRow = null;
        // Stored even when the sources are empty, so a later rebuild uses it.
        catchIndex = index;
        if (sources != null && !sources.isEmpty()) {
            DataObjectAdapter adapter = new DataObjectAdapter(new SinglePresenterSelector(new CatchUpPresenter()));
            adapter.setDataIndex(1, sources.catchups);
            catchRow = new ListRow(new HeaderItem(1, getString(R.string.playback_sources_catch_up)), adapter);
        }
        rebuild();
    }

    private void rebuild() {
        // The adapter is rebuilt from scratch, so the row order always follows the fields and not
        // the order of the calls.
        rowsAdapter.clear();
        if (contentRow != null)
            rowsAdapter.add(contentRow);
        if (catchRow != null)
            rowsAdapter.add(Math.min(catchIndex, rowsAdapter.size()), catchRow);
    }

    /**
     * Moves the content row to the episode (or content) of the schedule entry. The entry is kept,
     * so a content row set later selects it as well.
     */
    public void selectSchedule(ScheduleContent schedule) {
        scheduleContent = schedule;
        if (schedule == null || contentRow == null)
            return;
        // The episode is preferred, falling back to the content itself, so a series entry selects
        // its episode card.
        Content target = schedule.contentEpisode != null ? schedule.contentEpisode : schedule.content;
        if (target == null)
            return;
        DataObject[] items = ((DataObjectAdapter) contentRow.getAdapter()).getData();
        if (items == null)
            return;
        // Linear search by id; the first card with a matching id is selected.
        for (int i = 0; i < items.length; i++) {
            DataObject object = unwrap(items[i]);
            if (object != null && object.getId() == target.getId()) {
                Log.i(TAG, "selectSchedule: " + i);
                // The row position is looked up because it is 0 or 1 depending on rebuild. The
                // task then moves to card i inside that row without smooth scrolling.
                setSelectedPosition(rowsAdapter.indexOf(contentRow), false, new ListRowPresenter.SelectItemViewHolderTask(i));
                return;
            }
        }
    }

    /**
     * Back to the first row, as the dialog is next opened.
     */
    public void restoreState() {
        // Guarded because an empty adapter has no row 0 to select.
        if (rowsAdapter.size() > 0)
            setSelectedPosition(0, false);
    }

    /**
     * Focus to the catch-up row.
     */
    public void focusCatch() {
        if (catchRow == null)
            return;
        // Looked up at call time, since the catch-up row may sit at 0 or 1.
        int index = rowsAdapter.indexOf(catchRow);
        setSelectedPosition(index, true);
        // The grid view exists only once the fragment's view is created, so focus is requested
        // only then.
        if (getVerticalGridView() != null)
            getVerticalGridView().requestFocus();
    }

    /**
     * A catch-up card: the channel's logo and name and when the showing started.
     */
    static class CatchUpPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_play_source_catch_up, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            // A card that does not hold a CatchUp is left unbound.
            CatchUp catchUp = (CatchUp) unwrap(item);
            if (catchUp == null)
                return;
            ImageView image = viewHolder.view.findViewById(R.id.image);
            TextView name = viewHolder.view.findViewById(R.id.name);
            TextView time = viewHolder.view.findViewById(R.id.time);
            // An unknown channel gives a blank name and a cleared image, so a recycled card shows
            // no stale logo.
            ChannelList channel = ChannelList.get(catchUp.channel_id);
            name.setText(channel == null ? "" : channel.name);
            if (channel != null)
                channel.image(image, 120, 68);
            else
                image.setImageDrawable(null);
            // start_at is multiplied by 1000 to give milliseconds for the formatters. The long
            // 1000L keeps the product long even if start_at is an int, so large values cannot
            // overflow.
            time.setText(TimeFunc.shortProductDay().format(catchUp.start_at * 1000L) + " "
                    + TimeFunc.dataShort().format(catchUp.start_at * 1000L));
        }

        /**
         * Nothing is released here; the next bind sets or clears the image.
         */
        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
