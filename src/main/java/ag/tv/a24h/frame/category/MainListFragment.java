/*
 * Shows the EPG category list, reopens the last chosen category and announces category changes as
 * "epgCategory" broadcasts. onCreateView starts EpgCategory.LoadAll, whose result arrives in
 * onLoad. onLoad builds the adapter, picks the saved category and schedules a change. Later user
 * choices also reach planingChange, which delays the broadcast on mHideHandler and, once it fires,
 * saves the id to preferences. The receiver handles selectCategory, showProduct, CategoryUP and
 * CategoryDN by moving focus or scrolling.
 */
package ag.tv.a24h.frame.category;

import ag.common.models.EpgCategory;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.views.EpgCategoryHolder;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MainListFragment extends Fragment implements JObject.Loader {

    public static final String TAG = MainListFragment.class.getSimpleName();
    protected View mMain;
    protected EpgCategory mEpgCategory;

    protected RecyclerView mCategoryView;
    protected ApiViewAdapter mCategory;

    /**
     * Focuses the row above the current category. If that row is not bound, it only scrolls so the
     * row can be laid out, and a later call can focus it.
     */
    protected void CategoryUP() {
        if(mEpgCategory != null) {
            JViewHolder vh = (JViewHolder) mCategoryView.findViewHolderForItemId(mEpgCategory.getId());
            if(vh != null) {
                int ps = vh.getAdapterPosition();
                if (ps > 0) {
                    JViewHolder vhd = (JViewHolder) mCategoryView.findViewHolderForAdapterPosition(ps-1);
                    if(vhd !=null)vhd.itemView.requestFocus();
                        else mCategoryView.scrollToPosition(ps-1);
                }
            }
        }
    }

    protected void CategoryDN() {
        if(mEpgCategory != null) {
            JViewHolder vh = (JViewHolder) mCategoryView.findViewHolderForItemId(mEpgCategory.getId());
            if(vh != null) {
                int ps = vh.getAdapterPosition();
                // The last index is itemCount-1, so ps+1 always names an existing row.
                if (ps < mCategory.getItemCount()-1) {
                    JViewHolder vhd = (JViewHolder) mCategoryView.findViewHolderForAdapterPosition(ps+1);
                    if(vhd !=null)vhd.itemView.requestFocus();
                        else mCategoryView.scrollToPosition(ps+1);
                }
            }
        }
    }

    private  BroadcastReceiver mEvents =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            long value = intent.getLongExtra("value", 0);

            switch (action) {
                case "selectCategory":
                    Log.i(TAG, "selectCategory:"+action+" id:" + value);
                    selectCategory(value);
                    break;
                case "showProduct":
                    Log.i(TAG, "epgCategory  - action:"+action+" id:" + value+": state:"+(mEpgCategory == null));
                    updateView();
                break;
                case "CategoryUP":
                    CategoryUP();
                    break;
                case "CategoryDN":
                    CategoryDN();
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMain = inflater.inflate(R.layout.fragment_main_list, container, false);

        mCategoryView = (RecyclerView)  mMain.findViewById(R.id.categoryList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMain.getContext());
        mCategoryView.setLayoutManager(mLayoutManager);

        EpgCategory.LoadAll(this);

        return mMain;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mEvents, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mEvents, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getContext().unregisterReceiver(mEvents);
    }

    @Override
    public void onLoad(JObject[] list) {
        // Falls back to 1 when nothing is saved. mCatalogChange writes the same key, so a new
        // session resumes the last broadcast category.
        int lastCategory = GlobalVar.GlobalVars().getPrefInt("epgCategory", 1);
        Log.i(TAG,"epgCategory:"+lastCategory);
        // The view is not yet selected: it gets its focus refreshed. The current category is
        // clicked again: a restore of the genre list is asked for. Anything else: the genre list
        // is cleared and the change is scheduled.
        mCategory = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bCilck) {
                action("categoryProductPanel", 1);
                if(!view.isSelected()) {
                    mCategory.updateFocus();
                } else if (bCilck==FocusType.click && mEpgCategory != null && mEpgCategory.getId()==item.getId()) {
                    action("restoreCategory", 0);
                } else {
                    action("startSelectCategory", 0);
                    Log.i(TAG, "select:" + item.name + " focus:" + bCilck);
                    mEpgCategory = (EpgCategory) item;
                    planingChange();
                }
            }
        }, EpgCategoryHolder.class, lastCategory, true);

        mCategoryView.setAdapter(mCategory);

        mMain.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                  Log.i(TAG, "Vis"+visibility);
            }
        });

        // Sets the starting category from the saved id, so the delayed broadcast sends it once the
        // list exists.
        mEpgCategory = EpgCategory.getAll((long) lastCategory);

        planingChange();
    }

    protected void action(String action, long newVal) {
        Intent intent = new Intent("event");
        intent.putExtra("action", action);
        if(newVal>=0) intent.putExtra("value", newVal);
        GlobalVar.GlobalVars().content().sendBroadcast(intent);
    }

    /**
     * A Handler built with no argument uses the Looper of the thread that creates the fragment, so
     * mCatalogChange runs on that thread.
     */
    private final Handler mHideHandler = new Handler();
    private int UI_ANIMATION_DELAY = 300;

    // Delays the category change broadcast so quick successive selections only send the last one
    protected void planingChange() {
        // Removing first keeps at most one change pending. Picks at 0, 100 and 250 ms send only
        // the last, at 550 ms.
        mHideHandler.removeCallbacks(mCatalogChange);
        mHideHandler.postDelayed(mCatalogChange, UI_ANIMATION_DELAY);
    }

    /**
     * Broadcasts the chosen id and stores it as an int. Ids beyond int range would be cut when
     * saved.
     */
    private final Runnable mCatalogChange = new Runnable() {
        @Override
        public void run() {
            if (mEpgCategory!= null) {
                Log.i(TAG,"epgCategory:"+mEpgCategory.id+" name:"+mEpgCategory.name);
                action("epgCategory", mEpgCategory.getId());
                GlobalVar.GlobalVars().setPrefInt("epgCategory", (int) mEpgCategory.getId());
            }
        }
    };

    protected void updateView() {
        Log.i(TAG,"epgCategory");
        // A category not yet known is read again from the saved preference before focus is moved.
        if (mEpgCategory == null) {
            int lastCategory = GlobalVar.GlobalVars().getPrefInt("epgCategory", 1);
            mEpgCategory = EpgCategory.getAll((long) lastCategory);
        }

        if (mEpgCategory != null) {
            JViewHolder vh = (JViewHolder) mCategoryView.findViewHolderForItemId(mEpgCategory.getId());
            if(vh != null) {
                vh.itemView.requestFocus();
                // Scrolls to one position before the row, keeping the row above it in view as
                // well.
                mCategoryView.getLayoutManager().scrollToPosition(vh.getAdapterPosition()-1);
            }
        }
    }

    /**
     * Focuses and marks the row without broadcasting or saving, so it does not trigger a genre
     * reload.
     */
    protected void selectCategory(long id) {
           mEpgCategory = EpgCategory.getAll(id);

        if (mEpgCategory != null) {
            JViewHolder vh = (JViewHolder) mCategoryView.findViewHolderForItemId(mEpgCategory.getId());
            if(vh != null) {
                vh.itemView.requestFocus();
                vh.itemView.setSelected(true);
                mCategoryView.getLayoutManager().scrollToPosition(vh.getAdapterPosition()-1);
            }
        }
    }
}
