/*
 * Shows a horizontal list of the guide entries that belong to the product of the current guide,
 * and lets the user pick one to play from. A "guideUpdate" event reads the shared guide from
 * DataMain and, only when its product differs from the one shown, asks Product to load that
 * product. That product's onLoad then requests its guide list, and the list's onLoad builds the
 * adapter. Focusing an item scrolls the player screen down, and clicking one plays the channel
 * from the guide's start and broadcasts events that hide the catalog and show the player.
 */
package ag.tv.a24h.v3.player;

import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.models.Product;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListHorizontal;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Fragmets.BaseFragment;
import ag.tv.a24h.v3.Holders.GuideHorizontal;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.io.Serializable;

public class MoreFragment extends BaseFragment implements JObject.LoaderOne, JObject.Loader {
    protected ListHorizontal mList;
    protected ApiViewAdapter mGuidesAdapter;
    /**
     * Null until the first "guideUpdate", so that first event always triggers a product load.
     */
    protected Guide nCurrentGuide;
    protected Product nCurrentProduct;
    protected long current_guide_id;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        this.mMainView = inflater.inflate(R.layout.fragment_more, container, false);
        init();
        mList = (ListHorizontal) mMainView.findViewById(R.id.guideList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mList.setLayoutManager(mLayoutManager);
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        // Only key-down events are handled. Up and Back are consumed and sent as
        // "guideHideModer2", which onEvent turns into a scroll to the top; other keys return false
        // so the caller can handle them.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_BACK:
                    action("guideHideModer2", 0);
                    res = true;
                    break;
            }
        }
        return res;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "guideHideModer":
            case "guideHideModer2":
                // Both hide events scroll the activity's playScroll container back to the top, so
                // the activity's layout must contain that view.
                ScrollView sv = (ScrollView) getActivity().findViewById(R.id.playScroll);
                sv.smoothScrollTo(0, 0);
                break;
            case "guideUpdate":
                Guide gdn = DataMain.instanse().getGuide();
                // Comparing product ids rather than guide objects means a new guide from the same
                // product keeps the current list without reloading it.
                if (nCurrentGuide == null || nCurrentGuide.product_id != gdn.product_id) {
                    nCurrentGuide = gdn;
                    // LoadOne reports back through onLoad(Serializable) on this fragment, which
                    // then fetches the guide list.
                    Product.LoadOne(nCurrentGuide.product_id, this);
                    loadList();
                }
                break;
        }
    }

    // Hook for subclasses
    protected void loadList() {

    }

    @Override
    public void onLoad(Serializable list) {
        // The product asks for its guide list with this fragment as the loader, and the result
        // arrives in onLoad(JObject[]).
        nCurrentProduct = (Product) list;
        nCurrentProduct.guideList(this);
    }

    protected void updateScale() {
        ScrollView sv = (ScrollView) getActivity().findViewById(R.id.playScroll);
        // The 260 offset goes through GlobalVar.scaleVal before scrolling, matching the other
        // scaled sizes used by the player fragments.
        sv.smoothScrollTo(0, GlobalVar.scaleVal(260));
    }

    @Override
    public void onLoad(JObject list[]) {
        ApiViewAdapter.onSelectItem selectListener = new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View v, JObject jObject, FocusType bCilck) {
                updateScale();
                // Focus and click both record the id, but only a click starts playback.
                current_guide_id = jObject.getId();
                if(bCilck == FocusType.click) {
                    Guide mGuide = (Guide) jObject;
                    Channels mChannel = DataMain.instanse().get(mGuide.channels_id);
                    // A channel missing from DataMain is not played; Channels.accessMessage is
                    // shown for its id instead.
                    if(mChannel != null) {
                        mChannel.playBack(mGuide.tm, getActivity());
                        // The clicked guide becomes DataMain's current guide before the events
                        // below are broadcast, so code that reads DataMain's guide after them gets
                        // this one.
                        DataMain.instanse().setGuide(mGuide);
                        Log.i(TAG, "view_guides:" + mGuide.getId());
                        action("view_guides", mGuide.getId());
                        GlobalVar.GlobalVars().runAction("event", "ProductPlay", 0);
                        GlobalVar.GlobalVars().runAction("event", "hideCatalog", 0);
                        GlobalVar.GlobalVars().runAction("event", "showPlayer", 0);
                        GlobalVar.GlobalVars().runAction("event", "backState", 1);
                    } else Channels.accessMessage(mGuide.channels_id, getActivity());
                }
            }
        };

        // The first item is marked active; an empty list uses 0, which avoids reading list[0].
        long activeId = list.length==0?0 : list[0].getId();
        mGuidesAdapter = new ApiViewAdapter(list, selectListener,  GuideHorizontal.class, activeId, false );
        mList.setAdapter(mGuidesAdapter);
    }

}
