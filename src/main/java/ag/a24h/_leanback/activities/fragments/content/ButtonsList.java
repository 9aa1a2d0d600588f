/*
 * Fills a vertical grid through a DataObjectAdapter whose presenter selector picks a presenter for
 * each item. IconMenu entries become plain text rows with a left icon, built by IconMenuPresenter.
 * Every other item is handed to MainActivity.CardPresenterSelector. Both the selector and the
 * presenter unwrap DataObjectAdapter.DataView before checking the object, so items may arrive
 * wrapped or bare.
 */
package ag.a24h._leanback.activities.fragments.content;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.models.IconMenu;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

/**
 * A column of a content card: the buttons of a menu (IconMenu) and the items they open
 * (episodes, people, similar contents).
 */
public class ButtonsList extends VerticalGrid {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdapter(new DataObjectAdapter(new ButtonPresenterSelector()));
    }

    /**
     * IconMenu buttons get a text button with their icon; every other card the card presenters of
     * the leanback screens.
     */
    static class ButtonPresenterSelector extends PresenterSelector {
        /**
         * Each selector holds one card selector and one IconMenu presenter, which it reuses for
         * every item.
         */
        private final MainActivity.CardPresenterSelector cards = new MainActivity.CardPresenterSelector();
        private final Presenter iconMenuPresenter = new IconMenuPresenter();

        @Override
        public Presenter getPresenter(Object item) {
            Object object = item instanceof DataObjectAdapter.DataView ? ((DataObjectAdapter.DataView) item).object : item;
            if (object instanceof IconMenu) return iconMenuPresenter;
            // The original item, still wrapped if it was, goes to the card selector.
            return cards.getPresenter(item);
        }
    }

    static class IconMenuPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setTextColor(Color.WHITE);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(20));
            view.setCompoundDrawablePadding(GlobalVar.scaleVal(12));
            // Rows fill the width and have a fixed scaled height of 53.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalVar.scaleVal(53)));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            Object object = item instanceof DataObjectAdapter.DataView ? ((DataObjectAdapter.DataView) item).object : item;
            // The cast holds because the selector routes only IconMenu objects to this presenter.
            IconMenu menu = (IconMenu) object;
            TextView view = (TextView) viewHolder.view;
            view.setText(menu.toString());
            // The icon is a resource id drawn on the left. This int overload treats 0 as no
            // drawable, so an icon of 0 shows none.
            view.setCompoundDrawablesWithIntrinsicBounds(menu.icon, 0, 0, 0);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
