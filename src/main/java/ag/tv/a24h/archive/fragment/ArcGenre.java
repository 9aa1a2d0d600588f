/*
 * Shows the archive's EPG categories in a vertical list and keeps the current category in step
 * with the user's selection. Creating the view starts an asynchronous load of all categories.
 * onLoad then caches a shelf fragment per category, builds the adapter with the first category
 * preselected, and announces that category through a "catalog" action. Events from the base
 * class's receiver either record the catalog id or move focus back to the current category row.
 */
package ag.tv.a24h.archive.fragment;

import ag.common.models.EpgCategory;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListVertical;
import ag.tv.a24h.archive.view.EpgCategoryHolder;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ArcGenre extends ArchiveFragment implements JObject.Loader {
    protected ListVertical mCategoryView;
    protected ApiViewAdapter mCategory;
    protected EpgCategory mEpgCategory;

    /**
     * Holds the value of the last "catalog" event; it stays 0 until one arrives.
     */
    protected long catalog_id = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.arc_genre, container, false);

        mCategoryView = mMainView.findViewById(R.id.categoryList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mCategoryView.setLayoutManager(mLayoutManager);

        mMainView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                action("exit",0);
            }
        });

        // Results arrive in onLoad; until then the list has no adapter.
        EpgCategory.LoadAll(this);

        return mMainView;
    }

    @Override
    public void onLoad(JObject[] list) {
        // newInstance is called only for its side effect: it fills ShelphFragment's shared cache,
        // so later lookups by category id return these same instances.
        for (EpgCategory itm: (EpgCategory[]) list) {
            ShelphFragment.newInstance(itm.getId());
        }


        // The id of list[0] is passed as the adapter's selected id, so the first category starts
        // highlighted; EpgCategoryHolder.updateState compares each row against it.
        mCategory = new ApiViewAdapter<>(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bCilck) {
                // The first select on an unselected row only refreshes focus. A second select on
                // the now-selected row announces it as the catalog and makes it the current
                // category.
                if (!view.isSelected()) {
                    mCategory.updateFocus();
                }
                else {
                    action("catalog", item.getId());

                    if ((bCilck == FocusType.click) && (mEpgCategory != null) && (mEpgCategory.getId() == item.getId())) {
                        mEpgCategory = (EpgCategory) item;
                    }
                    else {
                        Log.i(TAG,"select:"+item.name + " focus:"+bCilck);
                        mEpgCategory = (EpgCategory) item;
                    }

                }

            }
        }, EpgCategoryHolder.class, (int)list[0].getId(), true);

        mCategoryView.setAdapter(mCategory);

        // Mirrors the preselection so that "selectMenu" can find a row before the user picks one.
        mEpgCategory = (EpgCategory)list[0];
        action("catalog", list[0].getId());

    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "selectMenu":
                // Looks the row up by item id. RecyclerView returns null when that row is not laid
                // out, and then focus is left unchanged.
                JViewHolder jv = (JViewHolder) mCategoryView.findViewHolderForItemId(mEpgCategory.getId());
                if (jv != null) {
                    jv.itemView.requestFocus();
                }
                break;
            case "catalog":
                catalog_id = value;
                break;
        }

    }

}
