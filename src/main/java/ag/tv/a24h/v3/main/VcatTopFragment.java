/*
 * Loads all EPG categories into a vertical list of VCatalogTop rows. The "showProducGenre" and
 * "showProductMain" events record a row position and a product id. When both are set, focus()
 * moves focus to that product inside that row. It retries every 100 ms while the row is not laid
 * out or the product cannot be focused.
 */
package ag.tv.a24h.v3.main;

import ag.common.models.EpgCategory;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListVertical;
import ag.tv.a24h.v3.Fragmets.BaseFragment;
import ag.tv.a24h.v3.Holders.VCatalogTop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class VcatTopFragment extends BaseFragment implements JObject.Loader {

    protected ListVertical mCategoryView;
    protected ApiViewAdapter mCategory;


    /**
     * -1 means the value is not set, and focus() uses the pair only when both are positive.
     */
    protected long showProducGenre_id = -1;
    protected long nProductId = -1;
    /**
     * Counts consecutive failed focus attempts. Only a success resets it.
     */
    protected int nFocus = 0;
    private final Handler mFocusHandler = new Handler();
    private final Runnable mFocusRunnable = new Runnable() {
        @Override
        public void run() {
            focus();
        }
    };

    public VcatTopFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_vcat_top, container, false);
        init();
        mCategoryView = mMainView.findViewById(R.id.categoryTopList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());

        mCategoryView.setLayoutManager(mLayoutManager);

        EpgCategory.LoadAll(this);

        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "showProducGenre": showProducGenre_id = value; break;
            case "showProductMain": nProductId = value; break;
        }
    }

    @Override
    public boolean focus() {
        if (showProducGenre_id>0 && nProductId>0) {
            // The genre value is used as an adapter position, not as an id, and the holder there
            // must be a VCatalogTop.
            VCatalogTop jv = (VCatalogTop) mCategoryView.findViewHolderForAdapterPosition((int)showProducGenre_id);
            if (jv!=null) {
                if  (!jv.focusList(nProductId))     {
                    // A retry is posted only while nFocus is below 10, which gives at most 10
                    // retries 100 ms apart. After that, calls still try once but post no retry
                    // until a success sets the counter back to 0.
                    if (nFocus<10) mFocusHandler.postDelayed(mFocusRunnable, 100); // retry later
                    nFocus++;
                }     else {
                     nFocus = 0;
                }
            } else {
                if (nFocus<10) mFocusHandler.postDelayed(mFocusRunnable, 100); // row not laid out yet, retry later
                nFocus++;
            }
            // This returns true even when the focus has not been placed yet and a retry is
            // pending.
            return true;
        }    else  return super.focus();

    }

    @Override
    public void onLoad(JObject[] list) {
        // An empty result builds no adapter, so mCategory stays null.
        if (list.length == 0) return;
        mCategory = new ApiViewAdapter(list
                , new ApiViewAdapter.onSelectItem() {

            @Override
            public void select(View view, JObject item, FocusType bClick) {
                // Selection only restores focus after a redraw. Focus on an already selected row
                // does nothing here.
                if (!view.isSelected()) { // после прорисовки восстанавливаем фокус
                    mCategory.updateFocus();
                    return;
                }
            }
        }, VCatalogTop.class, (int) list[0].getId(), false);
        mCategoryView.setAdapter(mCategory);
    }
}
