/*
 * Drives the archive genre menu: a side list of sub-filters for one genre, and beside it a
 * GridFragment showing content for the chosen sub-filter. A genre id comes from the launching
 * intent or a SelectGenre event. showGenres looks it up in the shared filter lists and stores the
 * match in main, and onLoad builds the list adapter from that genre's sub-filters and picks the
 * starting entry. Focus changes go through selectGenre, which debounces them before
 * showContentReal swaps in a new grid. Other named events slide the menu in or out, change the
 * position icon or empty the list.
 */
package ag.a24h.v4.archive;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.GenreHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListVertical;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ArchiveMenuFragment extends BaseFragment {

    protected ImageView mPosState;
    protected TextView mTitle;
    protected GridFragment itmView;
    protected ListVertical mCategoryView;
    protected Filter[] genreCategory;
    protected ApiViewAdapter mCategory;

    /**
     * Sub-filter currently chosen; selectGenre reads its name for the title, so it must be set
     * before that call.
     */
    protected Filter current;

    /**
     * Top-level genre whose sub-filters are listed; 0 means none, and onLoad then does nothing.
     */
    protected long mCategory_id = 0;
    /**
     * Sub-filter last sent to the grid; selectGenre skips repeats of it, and onLoad resets it to
     * 0.
     */
    protected long sub_genre_id;

    /**
     * Sub-filter to start on; 0 makes onLoad choose the list's second entry.
     */
    long filter_id = 0;

    private final Handler mRenderHandler = new Handler();

    protected Runnable mGuideRenderRunnable = new Runnable() {
        @Override
        public void run() {
            showContentReal();
        }
    };

    JObject[] list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_arhive_menu, container, false);

        init();

        mPosState = (ImageView) mMainView.findViewById(R.id.posState);
        mTitle = (TextView) mMainView.findViewById(R.id.select_genre);
        mCategoryView = (ListVertical) mMainView.findViewById(R.id.menuGenreList);

        LinearLayoutManager catLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mCategoryView.setLayoutManager(catLayoutManager);
        mMainView.findViewById(R.id.menuContainer).getLayoutParams().width = GlobalVar.scaleVal(490);
        // Both ids default to 0; a non-zero genre id loads that genre at once, and a non-zero
        // filter_id stops onLoad from replacing the starting entry.
        long genre_id = getActivity().getIntent().getLongExtra("genre_id", 0);
        filter_id  = getActivity().getIntent().getLongExtra("filter_id", 0);

        if (genre_id != 0) {
            mCategory_id = genre_id;
            current = Filter.get(filter_id);
            showGenres(genre_id);
        }
        return mMainView;
    }

    Filter main;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // With the list visible, these keys remove the grid, tear the list down and
                    // clear the catalog; with it hidden, they bring the menu back. Either way the
                    // key is consumed.
                    if (mMainView.findViewById(R.id.menuGenreList).getVisibility() == View.VISIBLE) {
                        if (itmView != null) {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.remove(itmView);
                            transaction.commit();
                        }
                        hideGenre();
                        action("clearCatalog", 0);
                        return true;
                    }
                    action("showGenreMenu", 0);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // hideGenreMenu acts only when its id matches mCategory_id, and here the id is
                    // 0.
                    action("hideGenreMenu", 0);
                    action("hideGenreMenuClick", 0);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    break;
            }
        }
        return false;
    }

    protected void hideGenre() {
        action("hideGenre", 0);
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        switch (event) {
            case "focusGenre":
                focusGenre(id);
                break;
            case "SelectGenre":
                mCategory_id = id;
                String title = "";

                // Each loop stops only itself, so a later match overwrites an earlier title:
                // allFilters first, then Video.filter, then Program.filter. If no list matches,
                // the title stays empty.
                if (Filter.allFilters != null)
                    for (Filter filter : Filter.allFilters) {
                        if (filter.getId() == id) {
                            title = filter.name;
                            break;
                        }
                    }
                if(Video.filter != null)
                    for (Filter filter : Video.filter) {
                        if (filter.getId() == id) {
                            title = filter.name;
                            break;
                        }
                    }
                if(Program.filter != null)
                    for (Filter filter : Program.filter) {
                        if (filter.getId() == id) {
                            title = filter.name;
                            break;
                        }
                    }

                ((TextView) mMainView.findViewById(R.id.menuTitle)).setText(title);
                // The new genre's list starts from its own default entry, not the last sub-filter.
                filter_id = 0;
                showGenres(id);
                action("showGenreMenu", mCategory_id);
                break;
            case "showGenreMenu":
                // Runs only while the list is hidden, so repeated show events do not restart the
                // 500 ms slide back to x=0; it also refocuses the current sub-filter.
                if (mMainView.findViewById(R.id.menuGenreList).getVisibility() == View.GONE) {
                    mMainView.findViewById(R.id.menuGenreList).setVisibility(View.VISIBLE);
                    mMainView.findViewById(R.id.menuTitle).setVisibility(View.VISIBLE);
                    mMainView.findViewById(R.id.menuLine).setVisibility(View.VISIBLE);
                    mMainView.findViewById(R.id.menuContent).setVisibility(View.VISIBLE);
                    mMainView.findViewById(R.id.menuContainer).getLayoutParams().width = GlobalVar.scaleVal(490);
                    mMainView.findViewById(R.id.menuContainer).animate().translationX(0).setDuration(500);

                    if (current != null)
                        focusGenre(current.getId());

                    mMainView.findViewById(R.id.closeState).setVisibility(View.GONE);
                }
                break;
            case "hideGenreMenu":
                // Events carrying another genre's id leave the menu open.
                if (id != mCategory_id) {
                    break;
                }
                mMainView.findViewById(R.id.closeState).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.menuGenreList).setVisibility(View.GONE);
                mMainView.findViewById(R.id.menuTitle).setVisibility(View.GONE);
                mMainView.findViewById(R.id.menuLine).setVisibility(View.GONE);
                mMainView.findViewById(R.id.menuContainer).animate().translationX(-GlobalVar.scaleVal(430));
                break;
            case "listPos":
                // 0 and 1 pick the first two closed-menu icons; any other value, negative ones
                // included, picks the third.
                switch ((int) id) {
                    case 0:
                        mPosState.setImageResource(R.drawable.menu_closed_1);
                        break;
                    case 1:
                        mPosState.setImageResource(R.drawable.menu_closed_2);
                        break;
                    default:
                        mPosState.setImageResource(R.drawable.menu_closed_3);
                }
                break;
            case "hideGenre":
                actionOld("hideCatalog", 0);
                actionOld("showCatalog", 4);
                // Detaching the adapter empties the list, but mCategory still refers to the old
                // adapter.
                mCategoryView.setAdapter(null);
                break;
        }
    }

    /**
     * The first match wins, searching allFilters, then Program.filter, then Video.filter; an id
     * found in none leaves main and the list unchanged.
     */
    protected void showGenres(long id) {
        if (Filter.allFilters != null) {
            for (Filter filter : Filter.allFilters) {
                if (filter.getId() == id) {
                    main = filter;
                    onLoad(filter.filters);
                    return;
                }
            }
        }

        if (Program.filter != null) {
            for (Filter filter : Program.filter) {
                if (filter.getId() == id) {
                    main = filter;
                    onLoad(filter.filters);
                    return;
                }
            }
        }
        if(Video.filter != null) {
            for (Filter filter : Video.filter) {
                if (filter.getId() == id) {
                    main = filter;
                    onLoad(filter.filters);
                    return;
                }
            }
        }

    }

    public void onLoad(Filter[] filter) {
        ApiViewAdapter.activeAdapter = null;
        // Resetting this lets the following selectGenre run even if the id equals the previous
        // one.
        sub_genre_id = 0;
        if (mCategory_id > 0) {
            genreCategory = filter;
            // With no requested sub-filter, index 1 becomes the start, so the array needs at least
            // two entries; for example, [A, B, C] starts on B.
            if(filter_id == 0) {
                current = genreCategory[1];
                filter_id = genreCategory[1].id;
            }
            mCategory = new ApiViewAdapter<Filter>(genreCategory, new ApiViewAdapter.onSelectItem() {
                @Override
                public void select(View view, JObject data, FocusType focus) {
                    // A callback for a row that is not selected only refreshes focus. For a
                    // selected row, a click closes the menu, and other focus types rebuild the
                    // grid for that sub-filter.
                    if (!view.isSelected()) {
                        mCategory.updateFocus();
                        return;
                    }
                    current = (Filter) data;

                    if(focus == FocusType.click) {
                        action("hideGenreMenuClick", 0);
                        return;
                    }
                    selectGenre(data.getId());
                }
            }, GenreHolder.class, (int)filter_id, true);
            mCategoryView.setAdapter(mCategory);
            // Selecting posts the grid build, while focusing may retry until the row has been laid
            // out.
            selectGenre(filter_id);
            focusGenre(filter_id);
        }
    }

    protected void focusGenre(long id) {
        // Adapter not ready yet: retry shortly
        if (mCategory == null) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    focusGenre(id);
                }
            }, 100);
            return;
        }
        // When the row is off screen, a positive position is treated as one-based: the list
        // scrolls to position minus one and retries after 50 ms. A position of 0 or less drops the
        // focus request.
        JViewHolder holder = (JViewHolder) mCategoryView.findViewHolderForItemId(id);

        if (holder == null) {
            long position_id = mCategory.getPositionId(id);
            if (position_id > 0) {
                mCategoryView.scrollToPosition((int) position_id - 1);
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        focusGenre(id);
                    }
                }, 50);
            }
        } else {
            holder.itemView.requestFocus();
        }
    }

    protected void selectGenre(long id) {

        // Moving focus back onto the same sub-filter does not rebuild the grid.
        if (sub_genre_id == id)
            return;

        sub_genre_id = id;

        if (mCategory_id > 0) {
            // main and current must both be set; for example, genre Films with sub-filter Comedy
            // gives "Films — Comedy".
            mTitle.setText(main.name + " — " + current.name);
        }
        // Cancelling the pending run before posting a new one means a burst of focus moves within
        // 100 ms ends in one grid build, for the last id.
        mRenderHandler.removeCallbacks(mGuideRenderRunnable);
        mRenderHandler.postDelayed(mGuideRenderRunnable, 100);
    }

    protected void showContentReal() {
        itmView = GridFragment.newInstance(mCategory_id, sub_genre_id);
        // The transaction runs only while attached, and commitAllowingStateLoss avoids an
        // exception after state has been saved.
        if (getActivity() != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.ContentGenre, itmView);
            transaction.commitAllowingStateLoss();
        }

    }

}
