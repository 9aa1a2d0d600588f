/*
 * Shows the list of EPG categories and places an EpgChannels fragment for the chosen category in
 * the epgChannelsList container. The adapter's select callback and showCategoryReal swap or reset
 * that child, and bVisible decides whether moving through categories changes it. "channel" events
 * are tracked in nChannelId, and search then switches to the first category holding that channel,
 * after which selectCategory asks the channels fragment to show its guide. BACK, or LEFT from a
 * category row, hides the catalog, while RIGHT hands focus to the channels.
 */
package ag.tv.a24h.v3.Epg;

import ag.common.models.Catalog;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListVertical;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Epg.holders.EpgCatalogHolder;
import ag.tv.a24h.v3.Fragmets.BaseFragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EpgFragment extends BaseFragment {

    public static final String TAG = EpgFragment.class.getSimpleName();

    protected Catalog mCatalog;
    long category_id;
    /**
     * Set by focus and cleared by "hideCatalog"; while false, focusing a category does not replace
     * the channel list.
     */
    protected boolean bVisible = false;

    
    protected ListVertical mCatalogView;
    protected ApiViewAdapter mCatalogAdapter;


    public EpgChannels itm;

    private final Handler mHideHandler = new Handler();

    /**
     * Category id for mGuideRunnable, which shows it when run and then resets the field to 0.
     */
    protected long nPlanChanel = 0;
    protected final Runnable mGuideRunnable = new Runnable() {
        @Override
        public void run() {
            showCategoryReal(nPlanChanel);
            nPlanChanel = 0;
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_epg, container, false);

        init();

        mCatalogView = (ListVertical) mMainView.findViewById(R.id.categoryList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mCatalogView.setLayoutManager(mLayoutManager);

        Catalog[] list = DataMain.instanse().getCatalogs();

        // Defaults to 1 when no catalog was stored.
        int lastCatalog = GlobalVar.GlobalVars().getPrefInt("catalog",1);
        mCatalogAdapter = new ApiViewAdapter<Catalog>(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View v, JObject o,FocusType focusType) {
                // On the first focus of a row, the adapter's focus is updated, and the channels
                // are swapped only while the catalog is visible.
                if(!v.isSelected()) {

                    mCatalogAdapter.updateFocus();

                    if(bVisible){
                        showCategory(o.getId());
                    }

                }else {

                    // mCatalog changes only in this branch, when the row was already selected.
                    mCatalog = ((Catalog)o);
                    if(focusType== FocusType.click) {
                        showCategory(o.getId());
                    }else{
                        if(bVisible){
                            showCategory(o.getId());
                        }
                    }
                }
            }
        },EpgCatalogHolder.class,lastCatalog,false);

        mCatalogView.setAdapter(mCatalogAdapter);

        return mMainView;
    }

    /**
     * Показать каналы категории
     */
    protected void showCategory(long cat_id){

        showCategoryReal(cat_id);
    }

    protected void showCategoryReal(long cat_id){

        // For the same category the existing channels fragment rebuilds in place through reset2,
        // with no transaction.
        if(itm!=null && itm.getCategory()==cat_id){
            itm.reset2();
        }else{
            itm = EpgChannels.newInstance(cat_id);

            if(getActivity()!=null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.epgChannelsList, itm);
                // commit is asynchronous, so reset2 below reaches the new fragment before its
                // onCreate and onCreateView have run.
                fragmentTransaction.commit();

                itm.reset2();

                // Recorded only when an activity exists.
                category_id = cat_id;
            }
        }
    }

    @Override
    protected void onEvent(String action, long value,Intent intent) {
        super.onEvent(action,value,intent);
        switch (action) {
            case "emptyList":
                // Focuses the categories only when the list reported empty is this category list.
                if(value == R.id.categoryList){
                    focus();
                }
                break;
            case "hideCatalog":
                bVisible=false;
                break;
            case "channel":
                // nChannelId starts at -1, so the first event always triggers a search, while a
                // repeat of the same id does nothing.
                if (value != nChannelId) {
                    nChannelId = value;
                    search(value);
                }

                break;
        }
    }

    protected long nChannelId = -1;
    protected void search(long id){
        // Scans only when the current category lacks the channel. The first catalog in order that
        // holds it wins, and nothing changes if that catalog is mCatalog.
        if (mCatalog == null || !mCatalog.existChannel(id)) {
            Catalog[] list = DataMain.instanse().getCatalogs();
            for (Catalog cat : list) {
                if (cat.existChannel(id)) {
                    if (cat != mCatalog) {
                        showCategoryReal(cat.getId());
                        selectCategory(cat);
                    }
                    break;
                }
            }
        }
    }

    protected void selectCategory(Catalog cat){
        // The row is selected by id before the channels are shown; the second showCategoryReal
        // call sees the same category and only resets it.
        mCatalogAdapter.clear();
        mCatalogView.select(cat.getId());
        showCategoryReal(cat.getId());

        // itm was set by showCategoryReal above, so the guide for nChannelId opens in the new
        // category.
        itm.showGuides(nChannelId);
    }

    @Override
    public boolean focus(){
        boolean j = true;
        if(mCatalog!=null){
            // search may first switch the channels child to the category holding the current
            // channel; the row focused below is still the one for mCatalog.
            search(nChannelId);
            Log.i(TAG,"focus:"+mCatalog.getId());
            JViewHolder vh = (JViewHolder) mCatalogView.findViewHolderForItemId(mCatalog.getId());
            if(vh!=null){
                vh.itemView.requestFocus();

                showCategoryReal(mCatalog.getId());
                itm.focus();

            }
            bVisible = true;
        }else{
            // With no category chosen yet, the result is whether the list view took focus.
            j = mCatalogView.requestFocus();
        }
        return j;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only key-down events are handled; key-up events pass on.
        if(event.getAction()== KeyEvent.ACTION_DOWN) {
            switch ( event.getKeyCode() ) {

                //Нажатие кнопки BACK
                case KeyEvent.KEYCODE_BACK:
                    action("hideCatalog",0);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Focus must sit directly on a category row; focus2 then moves it to the first
                    // channel of the category.
                    View vw = getActivity().getCurrentFocus();
                    if(vw!=null && vw.getParent()==mCatalogView){
                        if(itm!=null){
                            itm.focus2();
                        }
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    vw = getActivity().getCurrentFocus();
                    // LEFT hides the catalog when nothing is focused or a category row is;
                    // anywhere else the key is left to other handlers.
                    if( vw==null || vw.getParent()==mCatalogView){
                        action("hideCatalog",0);
                        return true;
                    } else {
                        return false;
                    }
                default:
                    return false;
            }
        } else {
            return false;
        }
        return false;
    }
}
