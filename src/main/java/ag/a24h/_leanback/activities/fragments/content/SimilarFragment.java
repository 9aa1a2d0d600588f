/*
 * Shows a six-column grid of Content cards taken from the contents array and turns grid events
 * into app-wide actions through GlobalVar. The caller sets contents and then calls show(), which
 * loads them into the DataObjectAdapter and focuses the first card. The selection listener keeps
 * position current, so restoreFocus() can return to the last chosen card. Clicks and Back only
 * post action names, so opening a card and closing the grid are left to whoever listens for those
 * actions.
 */
package ag.a24h._leanback.activities.fragments.content;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.models.contents.Content;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.widget.VerticalGridPresenter;

/**
 * The similar contents of a content card, as a grid over the card. A click opens the chosen
 * content as a new card ("show_more"); Back closes the grid ("hide_similar").
 */
public class SimilarFragment extends VerticalGrid {
    private static final String TAG = SimilarFragment.class.getSimpleName();
    private static final int COLUMNS = 6;

    /**
     * Never null, because setContents swaps null for an empty array, so show() can always hand it
     * to the adapter.
     */
    protected Content[] contents = new Content[0];
    /**
     * Index of the selected card in the grid. The selection listener writes it, show() resets it
     * to 0 and restoreFocus() reads it.
     */
    protected int position = 0;

    public void setContents(Content[] contents) {
        this.contents = contents == null ? new Content[0] : contents;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerticalGridPresenter presenter = getGridPresenter();
        // The presenter is fetched, given the column count and then set again, before the adapter
        // below is attached.
        presenter.setNumberOfColumns(COLUMNS);
        setGridPresenter(presenter);
        setAdapter(new DataObjectAdapter(new MainActivity.CardPresenterSelector()));
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            // Only data cards move position. The grid view is null while the fragment has no view,
            // so the check also guards early callbacks.
            if (item instanceof DataObjectAdapter.DataView && getVerticalGridView() != null)
                position = getVerticalGridView().getSelectedPosition();
        });
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof DataObjectAdapter.DataView
                    && ((DataObjectAdapter.DataView) item).object instanceof Content) {
                Content content = (Content) ((DataObjectAdapter.DataView) item).object;
                // The click is counted before the action: for a content with id 42, click_similar
                // 42 is logged, then show_more 42 is posted with the content as data.
                Metrics.event("click_similar", content.getId());
                GlobalVar.GlobalVars().action("show_more", content.getId(), content);
            }
        });
    }

    /**
     * Fills the grid and puts the focus on its first card.
     */
    public void show() {
        ((DataObjectAdapter) getAdapter()).setDataIndex(contents);
        // The reset comes first so that restoreFocus selects the first card of the new list, not
        // an index left from the old one that could lie past its end.
        position = 0;
        restoreFocus();
    }

    public void hide() {
        GlobalVar.GlobalVars().action("hide_similar", 0);
    }

    /**
     * The focus goes back to the card chosen last.
     */
    public void restoreFocus() {
        // Without a view there is nothing to focus; position is kept for a later call.
        if (getVerticalGridView() == null) return;
        getVerticalGridView().requestFocus();
        getVerticalGridView().setSelectedPosition(position);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back closes the grid; the matching key-up falls through to the view
        // below.
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            hide();
            return true;
        }
        // Other keys go to the fragment's root view. Without a view the key is reported as not
        // handled.
        View view = getView();
        return view != null && view.dispatchKeyEvent(event);
    }
}
