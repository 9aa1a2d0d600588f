/*
 * Lists popular search queries in a vertical grid that mixes plain text title rows with the app's
 * usual cards. One DataObjectAdapter chooses a presenter for each item. Search.SearchTopTitle
 * items get the TextView-based TitlePresenter, and all other items go to
 * MainActivity.CardPresenterSelector. Key handling and quick selection both go straight to the
 * inner grid view and do nothing until that view exists.
 */
package ag.a24h._leanback.activities.fragments.search;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.Search;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

/**
 * The column of popular queries shown while the search text is empty.
 */
public class TopVerticalGrid extends VerticalGrid {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdapter(new DataObjectAdapter(new PresenterSelector() {
            private final MainActivity.CardPresenterSelector cards = new MainActivity.CardPresenterSelector();
            private final Presenter titlePresenter = new TitlePresenter();

            @Override
            public Presenter getPresenter(Object item) {
                // The selector is asked item by item, so titles and cards can share one list.
                return item instanceof Search.SearchTopTitle ? titlePresenter : cards.getPresenter(item);
            }
        }));
    }

    /**
     * Moves the selection without the scroll animation.
     */
    public void setSelectedPositionQuick(int position) {
        if (getVerticalGridView() != null)
            getVerticalGridView().setSelectedPosition(position);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return getVerticalGridView() != null && getVerticalGridView().dispatchKeyEvent(event);
    }

    static class TitlePresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            // Titles are focusable so that the D-pad can stop on them as it does on a card.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setTextColor(Color.WHITE);
            // Text size and row height are pixel values scaled by GlobalVar.scaleVal: 20 for the
            // text and 48 for the row.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(20));
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalVar.scaleVal(48)));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ((TextView) viewHolder.view).setText(((Search.SearchTopTitle) item).title);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
