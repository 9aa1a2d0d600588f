/*
 * Shows the products of one genre within one archive category as a four-column grid and reports
 * selections to other fragments through action events. The category and genre ids arrive as
 * arguments in onCreate. onCreateView turns them into model objects and asks the genre for its
 * products. onLoad then fills the grid with the items for which TimeFunc.checkNow returns false.
 * The adapter's select callback records the current item, and the drawing-order callback reads it
 * to draw that item's view on top. BACK or DPAD_LEFT hands focus back to the genre list with a
 * selectGenre action.
 */
package ag.tv.a24h.v3.Fragmets;

import ag.common.models.EpgCategory;
import ag.common.models.GenreCategory;
import ag.common.models.JObject;
import ag.common.models.Product;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.Grid;
import ag.tv.a24h.archive.view.ProductHolder;

import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class ArchiveContentFragment extends BaseFragment implements JObject.Loader, View.OnFocusChangeListener {
    // the fragment initialization parameters
    private static final String ARG_Category = "category_id";
    private static final String ARG_Genre = "genre_id";

    private long category_id;
    private long genre_id;
    /**
     * Looked up by newInstance with the key category id, "x", genre id, so ids 5 and 12 give
     * "5x12". A miss builds a fresh fragment with both ids in its arguments.
     */
    protected static Map<String, ArchiveContentFragment> ArchiveContentAll;


    protected Grid Content;
    protected ApiViewAdapter mProductAdapter;

    protected EpgCategory mCategory;
    protected GenreCategory mGenreCategory;

    public static ArchiveContentFragment newInstance(long argGategory_id, long argGenre_id) {

        if (ArchiveContentAll == null) {
            ArchiveContentAll = new HashMap<>();
        }

        ArchiveContentFragment fragment = ArchiveContentAll.get(argGategory_id + "x" + argGenre_id);
        if (fragment == null) {
            fragment = new ArchiveContentFragment();
            Bundle args = new Bundle();
            args.putLong(ARG_Category, argGategory_id);
            args.putLong(ARG_Genre, argGenre_id);
            fragment.setArguments(args);
        }
        return fragment;
    }


    public ArchiveContentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category_id = getArguments().getLong(ARG_Category);
            genre_id = getArguments().getLong(ARG_Genre);
        }
    }

    @Override
    public boolean focus() {
        return Content.focus();
    }

    /**
     * Item most recently reported by the adapter's select callback. It is null until the first
     * selection, and while it is null the drawing order is left unchanged.
     */
    JObject current = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_arhive_content, container, false);
        init();

        // Relies on category_id and genre_id being set in onCreate, which the fragment lifecycle
        // runs before onCreateView.
        mCategory = EpgCategory.getAll(category_id);
        mGenreCategory = mCategory.get(genre_id);

        Content = (Grid) mMainView.findViewById(R.id.ContentView);
        Content.setLayoutManager(new GridLayoutManager(getContext(), 4));

        // Results come back through onLoad, which also hides the pbLoading indicator.
        mGenreCategory.products(this);

        Content.setOnFocusChangeListener(this);
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    action("selectGenre", 0);
                    res = true;
                    break;
            }
        }
        return res;
    }

    @Override
    public void onLoad(JObject[] list) {
        int nCount = 0;
        // The cast needs the loader to hand over an actual Product[] array; a JObject[] holding
        // products would throw ClassCastException. A first pass counts the kept items so the
        // second pass can fill an exactly sized array.
        for (Product itm : (Product[])list) {
            if (!TimeFunc.checkNow(itm.tms)) {
                nCount++;
            }
        }
        // When nothing is kept, no adapter is installed, but the loading indicator is still hidden
        // below.
        if (nCount != 0) {
            Product[] plst = new Product[nCount];
            int nPlst = 0;
            for (Product itm : (Product[])list) {
                if (!TimeFunc.checkNow(itm.tms)) {
                    plst[nPlst++] = itm;
                }
            }

            ApiViewAdapter.onSelectItem event = new ApiViewAdapter.onSelectItem() {
                @Override
                public void select(View view, JObject item, FocusType bClick) {
                    current = item;
                    if (bClick == FocusType.click) {
                        action("productShow", item.getId());
                    }
                    action("product", item.getId());
                }
            };
            // The adapter gets the first product's id and true only when the grid already has
            // focus; otherwise it gets 0 and false.
            mProductAdapter = new ApiViewAdapter<Product>(plst, event, ProductHolder.class, Content.isFocused() ? plst[0].getId() : 0, Content.isFocused());
            Content.setAdapter(mProductAdapter);

            // Announces the first product straight away, so listeners for "product" receive an id
            // before any user selection.
            action("product", plst[0].getId());

            // Change Sort Focused Item
            Content.setChildDrawingOrderCallback(new RecyclerView.ChildDrawingOrderCallback() {
                @Override
                public int onGetChildDrawingOrder(int childCount, int drawingPosition) {
                    // Moves the child holding current into the last drawing slot so it is painted
                    // over its neighbours, and shifts the children after it down by one. With 5
                    // children and current at index 1, slots 0 to 4 draw children 0, 2, 3, 4, 1.
                    int outDrawingPosition = drawingPosition;
                    if (current != null) {
                        RecyclerView.ViewHolder vh = Content.findViewHolderForAdapterPosition(mProductAdapter.getPositionId(current.getId()));
                        int focusIndex = vh != null ? Content.indexOfChild(vh.itemView) : -1;
                        if (focusIndex >= 0) {
                            if (drawingPosition == childCount - 1) {
                                outDrawingPosition = focusIndex;
                            } else if (drawingPosition >= focusIndex) {
                                outDrawingPosition = drawingPosition + 1;
                            }
                        }
                    }
                    return outDrawingPosition;
                }
            });
        }
        mMainView.findViewById(R.id.pbLoading).setVisibility(View.GONE);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When the grid itself gains focus after products are loaded, focus moves on to the view
        // at adapter position 0, if that view is laid out.
        if (hasFocus && mProductAdapter != null) {
            JViewHolder vh = (JViewHolder) Content.findViewHolderForAdapterPosition(0);
            if (vh != null) {
                vh.itemView.requestFocus();
            }
        }
    }
}
