/*
 * Shows the genres of one category in a vertical list and, for the focused genre, an
 * ArchiveContentFragment in the ContentGenre container. onCreateView resolves the category and
 * requests its genres. onLoad installs an adapter with the items for which TimeFunc.checkNow
 * returns false, then calls focus, which selects the first row and schedules its content. Row
 * selections pass through a 100 ms debounce before showContentReal replaces the content fragment.
 * "productShow" and "productHide" events swap the genre views for a ProductViewFragment and back,
 * while hideGenre tears the content down.
 */
package ag.tv.a24h.v3.Fragmets;

import ag.common.models.EpgCategory;
import ag.common.models.GenreCategory;
import ag.common.models.JObject;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListVertical;
import ag.tv.a24h.v3.Holders.GenreHolder;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class GenreMenu extends BaseFragment implements JObject.Loader {
    // the fragment initialization parameters
    private static final String ARG_GENRE = "genre_id";

    protected ApiViewAdapter mCategory;
    protected ListVertical mCategoryView;
    protected ArchiveContentFragment itmView;

    EpgCategory main;
    /**
     * Instances keyed by the genre id as a string. newInstance adds new ones, and onDestroy
     * removes only its own entry.
     */
    protected static Map<String, GenreMenu> GenreMenuAll;

    protected long genre_id = 0;


    /**
     * Genre last passed to showContent. The debounced showContentReal reads it, and focus uses it
     * to deselect the previously selected row.
     */
    protected long sub_genre_id;

    public static GenreMenu newInstance(long genre_id) {
        if (GenreMenuAll == null) {
            GenreMenuAll = new HashMap<>();
        }

        // Returns the stored fragment for this id when there is one, so repeated calls give the
        // same instance until it is destroyed.
        GenreMenu fragment = GenreMenuAll.get(String.valueOf(genre_id));

        if (fragment == null) {
            fragment = new GenreMenu();
            Bundle args = new Bundle();
            args.putLong(ARG_GENRE, genre_id);
            fragment.setArguments(args);
            GenreMenuAll.put(String.valueOf(genre_id), fragment);
        }
        return fragment;
    }

    public GenreMenu() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            genre_id = getArguments().getLong(ARG_GENRE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_genre_menu, container, false);
        init();

        main = EpgCategory.getAll(genre_id);
        ((TextView) mMainView.findViewById(R.id.Title)).setText(main.name);
        mCategoryView = (ListVertical) mMainView.findViewById(R.id.categoryList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mCategoryView.setLayoutManager(mLayoutManager);

        main.genres(this);

        // The close button only sends "hideCatalog" under the "event" name. The back button runs
        // the same teardown as BACK or DPAD_LEFT.
        mMainView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {actionOld("hideCatalog", 0);}
        });
        mMainView.findViewById(R.id.backGenre).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {hideGenre();}
        });

        // Focus that lands on the root view is redirected into the list through focus().
        mMainView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    focus();
                }
            }
        });

        mCategoryView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    hideGenre();
                    res = true;
                    break;
            }
        }
        return res;
    }

    protected void hideGenre() {
        // Color.alpha(255) yields 0, so the background becomes fully transparent, undoing the tint
        // that focus() applies.
        mMainView.findViewById(R.id.GenreMenuView).setBackgroundColor(Color.alpha(255));
        action("hideGenre", 0);

        mMainView.findViewById(R.id.Title).setVisibility(View.INVISIBLE);
        mMainView.findViewById(R.id.buttonsBack).setVisibility(View.INVISIBLE);

        // itmView is set only once showContentReal has run, so nothing is removed before a genre
        // has been shown.
        if (itmView != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(itmView).commit();
        }
        if (mCategory != null) {
            mCategory.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check keeps an old instance from removing a newer one stored under the same
        // key.
        if (GenreMenuAll != null && GenreMenuAll.get(String.valueOf(genre_id)) == this) {
            GenreMenuAll.remove(String.valueOf(genre_id));
        }
    }

    public void reset() {
        if (mCategory != null) {
            // Reattaching the adapter rebuilds the rows. The holder matching the focused object is
            // then deselected and the content container hidden.
            mCategoryView.setAdapter(mCategory);
            JViewHolder jh = (JViewHolder) mCategoryView.findViewHolderForItemId((int) mCategory.getFocusedObj().getId());
            if (jh != null) {
                jh.itemView.setSelected(false);
            }
        }

        if (mMainView != null && mMainView.findViewById(R.id.ContentGenre) != null) {
            mMainView.findViewById(R.id.ContentGenre).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoad(JObject[] list) {
        int nCount = 0;
        // Uses the same count-then-fill filtering as the product grid. The cast requires the
        // loader to supply a GenreCategory[] array.
        for (GenreCategory itm : (GenreCategory[]) list) {
            if (!TimeFunc.checkNow(itm.tms)) {
                nCount++;
            }
        }
        if (nCount != 0) {
            GenreCategory[] plst = new GenreCategory[nCount];
            int nPlst = 0;
            for (GenreCategory itm : (GenreCategory[]) list) {
                if (!TimeFunc.checkNow(itm.tms)) {
                    plst[nPlst++] = itm;
                }
            }

            mCategory = new ApiViewAdapter<>(plst, new ApiViewAdapter.onSelectItem() {
                @Override public void select(View view, JObject item, FocusType bClick) {
                    // An event on an unselected row only updates the adapter's focus. Once the row
                    // is selected, as focus() does for row 0, a click sends "archive" and any
                    // other event shows the genre's products.
                    if (!view.isSelected()) {
                        mCategory.updateFocus();
                    } else {
                        if (bClick == FocusType.click) {
                            action("archive", item.getId());
                        } else {
                            showContent(item.getId());
                        }
                    }
                }
            }, GenreHolder.class, (int) list[0].getId(), false);
            mCategoryView.setAdapter(mCategory);

            // focus() may run before the rows are laid out; in that case it retries itself every
            // 200 ms.
            focus();
        }
    }

    private final Handler mRenderHandler = new Handler();
    protected Runnable mGuideRenderRunnable = new Runnable() {
        @Override
        public void run() {showContentReal();
        }
    };

    public void showContent(long aGenre_id) {
        sub_genre_id = aGenre_id;

        mRenderHandler.removeCallbacks(mGuideRenderRunnable);
        // Cancelling the pending run before posting means only the last call within 100 ms takes
        // effect. Moving over three genres quickly builds one content fragment, for the last
        // genre.
        mRenderHandler.postDelayed(mGuideRenderRunnable, 100);
    }

    protected void showContentReal() {
        itmView = ArchiveContentFragment.newInstance(main.getId(), sub_genre_id);

        // When the fragment is detached from an activity nothing is committed, though itmView
        // already points to the new fragment.
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.ContentGenre, itmView);
            fragmentTransaction.commit();

            mMainView.findViewById(R.id.ContentGenre).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean focus() {
        // Always returns false. It applies the dark tint and shows the title and back buttons. It
        // clears the selection on the previous sub genre's row, then focuses and selects row 0 and
        // shows its content.
        if (mMainView != null) {
            mMainView.findViewById(R.id.GenreMenuView).setBackgroundColor(Color.parseColor("#99000000"));
            mMainView.findViewById(R.id.buttonsBack).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.Title).setVisibility(View.VISIBLE);

            if (mCategoryView != null) {
                if (sub_genre_id > 0) {
                    JViewHolder oldVH = (JViewHolder) mCategoryView.findViewHolderForItemId(sub_genre_id);
                    if (oldVH != null) {
                        oldVH.itemView.setSelected(false);
                    }
                }

                JViewHolder vh = (JViewHolder) mCategoryView.findViewHolderForAdapterPosition(0);
                if (vh != null) {
                    vh.itemView.requestFocus();
                    vh.itemView.setSelected(true);
                    showContent(vh.getItemId());
                } else {
                    // Row 0 has no holder yet, so focus() is tried again after 200 ms.
                    mHideHandler.postDelayed(mFocusMainRunnable, 200);
                }
            }
        }
        return false;
    }

    private final Handler mHideHandler = new Handler();
    private final Runnable mFocusMainRunnable = new Runnable() {
        @Override public void run() {focus();}
    };

    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            // ArchiveContentFragment sends this on BACK or DPAD_LEFT to return focus to the genre
            // list.
            case "selectGenre":mCategoryView.focus();break;
            case "productShow":
                mMainView.findViewById(R.id.GenreMenuView).setVisibility(View.GONE);
                mMainView.findViewById(R.id.ContentGenre).setVisibility(View.GONE);
                mMainView.findViewById(R.id.ContentProduct).setVisibility(View.VISIBLE);
                // value is the product id sent with the grid's click. This local variable hides
                // the field itmView for the rest of the switch block.
                ProductViewFragment itmView = ProductViewFragment.newInstance(value, 1);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.ContentProduct, itmView);
                fragmentTransaction.commit();
                break;
            case "productHide":
                mMainView.findViewById(R.id.ContentGenre).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.GenreMenuView).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.ContentProduct).setVisibility(View.GONE);
                // The this. prefix is required because the local itmView declared in the
                // productShow case is still in scope here.
                this.itmView.focus();
                break;
        }
    }
}
