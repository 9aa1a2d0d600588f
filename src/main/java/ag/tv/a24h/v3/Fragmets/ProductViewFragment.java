/*
 * Shows one catalogue product's details and its list of archived broadcasts, and starts playback
 * of a chosen broadcast. The product id and a mode come in through the arguments bundle built by
 * newInstance. onCreateView requests the product; its arrival in onLoad(Serializable) fills the
 * text views and asks for its guides, which arrive in onLoad(JObject[]) and fill the vertical
 * list. The guide last focused or clicked is kept in guide_id, and restore brings focus back to it
 * on a "showArchive" or "restore" event. The mode decides which hide action the back button, back
 * key and left key send.
 */
package ag.tv.a24h.v3.Fragmets;

import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.models.Product;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListVertical;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Holders.GuideVerticalHolder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Serializable;

public class ProductViewFragment extends BaseFragment implements JObject.LoaderOne, JObject.Loader {

    public static final String TAG = ProductViewFragment.class.getSimpleName();
    private static final String ARG_PRODUCT_ID = "ARG_PRODUCT_ID";
    private static final String ARG_MODE = "ARG_MODE";
    private long product_id;
    /**
     * Only 1 and 2 lead to a hide action in productHide; without arguments it stays 0, and hiding
     * then does nothing.
     */
    private int mMode;
    protected TextView prodName, prodDescription, prodActers;
    protected ListVertical mProductList;
    protected Product nCurrentProduct;
    protected ApiViewAdapter mGuidesAdapter;
    /**
     * Id of the guide item last focused or clicked, which restore looks up; 0 until the first
     * selection.
     */
    protected long guide_id = 0;

    public static ProductViewFragment newInstance(Long product_id, int nMode) {
        ProductViewFragment fragment = new ProductViewFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PRODUCT_ID, product_id);
        args.putInt(ARG_MODE, nMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            product_id = getArguments().getLong(ARG_PRODUCT_ID);
            mMode = getArguments().getInt(ARG_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_product_view, container, false);
        init();

        prodName = (TextView) mMainView.findViewById(R.id.prodName);
        prodDescription = (TextView) mMainView.findViewById(R.id.prodDesc);
        prodActers = (TextView) mMainView.findViewById(R.id.prodActers);

        // The product comes back through onLoad(Serializable), which then chains the guide load.
        Product.LoadOne(product_id, this);

        mMainView.findViewById(R.id.backProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                productHide();
            }
        });
        mMainView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionOld("hideCatalog", 0L);
            }
        });

        // Initial focus is the back button, so a left press right away hides the product through
        // dispatchKeyEvent.
        mMainView.findViewById(R.id.backProduct).requestFocus();

        mProductList = (ListVertical) mMainView.findViewById(R.id.productList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.VERTICAL, false);
        mProductList.setLayoutManager(mLayoutManager);

        return mMainView;
    }

    protected void productHide() {
        // Mode 1 and mode 2 send different hide actions; any other mode sends nothing.
        switch (mMode) {
            case 1:
                action("productHide", 0L);
                break;
            case 2:
                action("productHideMain", 0L);
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left moves focus from close to back, and from anywhere other than back, such
                    // as the guide list, to close; only on the back button does it reach the hide
                    // below.
                    View v = getActivity().getCurrentFocus();

                    if (v == mMainView.findViewById(R.id.close)) {
                        mMainView.findViewById(R.id.backProduct).requestFocus();
                        return true;
                    } else if (v != mMainView.findViewById(R.id.backProduct)) {
                        mMainView.findViewById(R.id.close).requestFocus();
                        return true;
                    }
                    // left on the back button acts like back
                case KeyEvent.KEYCODE_BACK:
                    productHide();
                    return true;

            }
        }
        // Key-up events and all other keys return false so the host handles them.
        return false;
    }

    @Override
    public void onLoad(Serializable list) {
        nCurrentProduct = (Product) list;
        // Requests the product's guides, which arrive in onLoad(JObject[]).
        nCurrentProduct.guideList(this);

        ((TextView) mMainView.findViewById(R.id.prodName)).setText(nCurrentProduct.name);
        prodName.setText(nCurrentProduct.name);

        // Each present field is added with a leading comma and space, and the first two characters
        // are cut afterwards; ratings are kept in thousandths, so age 16 and imdb 7500 give "16+"
        // and an IMDB rating of 7.5 joined by one comma with no leading comma.
        String prop = "";

        if (nCurrentProduct.age > 0) prop += ", " + nCurrentProduct.age + "+";
        if (nCurrentProduct.year > 0) prop += ", " + nCurrentProduct.year + "г";
        if (nCurrentProduct.imdb > 0) prop += ", <b>IMDB</b>: " + ((float) nCurrentProduct.imdb) / 1000;
        if (nCurrentProduct.kinopoisk > 0) prop += ", <b>КиноПоиск</b>: " + ((float) nCurrentProduct.kinopoisk) / 1000;

        // Fewer than two characters means no field was added.
        if (prop.length() < 2) prop = "";
        else prop = prop.substring(2);
        ((TextView) mMainView.findViewById(R.id.prodProp)).setText(Html.fromHtml(prop));

        String ss = "";
        // Country and production company count only when their id is positive; when both are
        // present they share one heading.
        if (nCurrentProduct.country.getId() > 0) {
            ss += "<b>Производство</b>: <i>" + nCurrentProduct.country.name + "</i> ";
            if (nCurrentProduct.production.getId() > 0)
                ss += ", <i>" + nCurrentProduct.production.name + "</i>";
        } else if (nCurrentProduct.production.getId() > 0)
            ss += "<b>Производство</b>: <i>" + nCurrentProduct.production.name + "</i>";

        ((TextView) mMainView.findViewById(R.id.prodProd)).setText(Html.fromHtml(ss.trim()));

        ss = nCurrentProduct.descshort;

        prodDescription.setText(Html.fromHtml(ss));

        // Each non-empty credit block is prepended, so the block from list(26L) ends up first and
        // the one from list(10L) last; an empty list adds no heading.
        ss = "";
        String ds = nCurrentProduct.list(10L);
        if (ds.length() > 0) ss = "<b>Режисер</b>: <i>" + ds + "</i><br/>\n" + ss;
        ds = nCurrentProduct.list(3L);
        if (ds.length() > 0) ss = "<b>Актеры</b>: <i>" + ds + "</i><br/>\n" + ss;
        ds = nCurrentProduct.list(26L);
        if (ds.length() > 0) ss = "<b>Продюсер</b>: <i>" + ds + "</i><br/>\n" + ss;

        prodActers.setText(Html.fromHtml(ss.trim()));
    }

    @Override
    public void onLoad(JObject[] list) {
        ApiViewAdapter.onSelectItem selectListener = new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bCilck) {
                // Recorded on every focus as well as on click, so restore returns to the last item
                // the user was on.
                guide_id = item.getId();

                if (bCilck == FocusType.click) {
                    Guide mGuide = (Guide) item;
                    // When DataMain has no channel for the guide, the access message is shown
                    // instead of playback.
                    Channels mChannel = DataMain.instanse().get(mGuide.channels_id);
                    if (mChannel != null) {
                        // Archive playback starts at the guide's tm, then the guide is stored and
                        // the global events are posted in order: product play, hide catalog, show
                        // player, back state 1.
                        mChannel.playBack(mGuide.tm, getActivity());

                        DataMain.instanse().setGuide(mGuide);

                        Log.i(TAG, "view_guides:" + mGuide.getId());
                        action("view_guides", mGuide.getId());

                        GlobalVar.GlobalVars().runAction("event", "ProductPlay", 0L);
                        GlobalVar.GlobalVars().runAction("event", "hideCatalog", 0L);
                        GlobalVar.GlobalVars().runAction("event", "showPlayer", 0L);
                        GlobalVar.GlobalVars().runAction("event", "backState", 1L);

                        action("showPlayer", 0L);
                    } else
                        Channels.accessMessage(mGuide.channels_id, getActivity());
                }

            }
        };

        // The first guide becomes the adapter's initially selected item; an empty list uses 0.
        long nId = list.length == 0 ? 0L : list[0].getId();
        mGuidesAdapter = new ApiViewAdapter(list, selectListener, GuideVerticalHolder.class, nId, true);

        mProductList.setAdapter(mGuidesAdapter);
        mProductList.focus();
    }

    /**
     * Handler and runnable form the retry loop of restore; onDestroyView cancels a pending retry
     * so it does not run after the view is gone.
     */
    private final Handler mHideHandler = new Handler();
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            restore();
        }
    };

    // focuses the selected guide, scrolling to it and retrying until its holder exists
    protected void restore(){
        if (mGuidesAdapter == null) return;
        JViewHolder jh = (JViewHolder) mProductList.findViewHolderForItemId(guide_id);
        if(jh==null) {
            mProductList.scrollToPosition(mGuidesAdapter.getPositionId(guide_id));
            // The 200 ms delay gives the list time to lay out the scrolled-to rows before the
            // holder is looked up again.
            mHideHandler.postDelayed(mHideRunnable, 200);
        }else
            jh.itemView.requestFocus();
    }

    @Override
    public void onDestroyView() {
        mHideHandler.removeCallbacks(mHideRunnable);
        super.onDestroyView();
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);

        // Both events run the same focus restore.
        switch (action){
            case "showArchive":
            case "restore":
                restore();
                break;
        }
    }
}
