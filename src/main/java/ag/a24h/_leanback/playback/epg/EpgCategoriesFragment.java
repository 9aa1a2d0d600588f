/*
 * Shows the category column of the player's EPG as a focusable list and links it to the channel
 * column through app-wide actions. onCreateView builds the grid from CategoryList.getList().
 * Moving the selection while the list has focus sends "show_channels" with the category id, and
 * RIGHT or OK on a row sends "epg_select_category". The events "def_catalog" and "show_category"
 * move the selection to a category id, and the second also gives the list focus.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h.R;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;

import java.util.Arrays;

/**
 * The category column of the player's EPG, left of the channels: the focused category shows its
 * channels ("show_channels"), RIGHT or OK moves into them ("epg_select_category"), LEFT from the
 * channels comes back here ("show_category").
 */
public class EpgCategoriesFragment extends Base24hFragment {
    protected VerticalGridView list;
    protected ArrayObjectAdapter categories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new VerticalGridView(inflater.getContext());
        mMainView = list;
        init();
        categories = new ArrayObjectAdapter(new CategoryPresenter());
        categories.addAll(0, Arrays.asList(CategoryList.getList()));
        list.setAdapter(new ItemBridgeAdapter(categories));
        list.setOnChildSelectedListener((parent, view, position, id) -> {
            // The focus check stops a selection made by select() while the list is unfocused, such
            // as on "def_catalog", from sending "show_channels". Only a move inside the focused
            // list sends it.
            if (list.hasFocus() && position >= 0)
                action("show_channels", ((CategoryList) categories.get(position)).getId());
        });
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            case "def_catalog":
                select(id);
                break;
            case "show_category":
                select(id);
                list.requestFocus();
                break;
        }
    }

    protected void select(long id) {
        // A linear search by id. An id not in the list leaves the selection as it was. If ids
        // repeat, the last match wins, because the loop never stops early.
        for (int i = 0; i < categories.size(); i++)
            if (((CategoryList) categories.get(i)).getId() == id)
                list.setSelectedPosition(i);
    }

    /**
     * A category's name; RIGHT and OK open its channels.
     */
    static class CategoryPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setFocusable(true);
            view.setTextColor(Color.WHITE);
            view.setTextSize(18);
            view.setPadding(GlobalVar.scaleVal(24), GlobalVar.scaleVal(16), GlobalVar.scaleVal(24), GlobalVar.scaleVal(16));
            view.setBackgroundResource(R.drawable.item_background);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            CategoryList category = (CategoryList) item;
            ((TextView) viewHolder.view).setText(category.name);
            // The listener is set on every bind, so the lambda holds the category now bound to
            // this recycled view rather than an earlier one.
            viewHolder.view.setOnKeyListener((v, keyCode, event) -> {
                // Key-up events and all other keys return false, so the grid's normal up and down
                // navigation still runs. The handled press returns true and is consumed there.
                if (event.getAction() != KeyEvent.ACTION_DOWN || (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && !GlobalVar.isEnter(event)))
                    return false;
                GlobalVar.GlobalVars().action("epg_select_category", category.getId());
                return true;
            });
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
