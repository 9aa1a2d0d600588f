/*
 * Shows the list of EPG categories and, beside it, a GenreMenu for the current category, switching
 * between the two panels with the D-pad. onCreateView starts EpgCategory.LoadAll, whose result in
 * onLoad builds the category adapter and opens the genre menu of the first category. Focusing a
 * category swaps in its GenreMenu through showGenres; clicking it also hides the category panel
 * and moves focus into the genres through selectGenres, as does pressing right. A "hideGenre"
 * event brings the category panel back and rebuilds the menu for nCategory, the id last shown.
 */
package ag.tv.a24h.v3.Fragmets;

import ag.common.models.EpgCategory;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListVertical;
import ag.tv.a24h.archive.view.EpgCategoryHolder;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TvArchivesFragment extends BaseFragment implements JObject.Loader {

    protected ListVertical mCategoryView;
    protected ApiViewAdapter mCategory;
    /**
     * GenreMenu placed in the genreArchive container; each showGenres call replaces it.
     */
    protected GenreMenu itm;
    /**
     * Id of the category last shown; 0 until a category loads, and dispatchKeyEvent ignores right
     * while it is 0.
     */
    protected long nCategory = 0;


    public TvArchivesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_tv_arhives, container, false);
        init();

        mCategoryView = (ListVertical) mMainView.findViewById(R.id.categoryList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mCategoryView.setLayoutManager(mLayoutManager);

        mMainView.findViewById(R.id.backArchive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the archive by hiding the catalog and showing it again with value 4; left
                // and back keys do the same through global events.
                actionOld("hideCatalog", 0L);
                actionOld("showCatalog", 4L);
            }
        });
        mMainView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionOld("hideCatalog", 0L);
            }
        });

        EpgCategory.LoadAll(this);
        return mMainView;
    }

    @Override
    public void onLoad(JObject[] list) {
        mCategory = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {

                // Focus on an unselected row only moves the adapter's selection; on a selected row
                // a click opens its genres and any other focus type previews them.
                if (!view.isSelected()) {
                    mCategory.updateFocus();
                } else {
                    if (bClick == FocusType.click)
                        selectGenres(item.getId());
                    else
                        showGenres(item.getId());
                }


            }
        }, EpgCategoryHolder.class, (int) list[0].getId(), true);

        // list[0] gives both the initial selection and the first genre menu, so a non-empty result
        // is expected.
        showGenres((int) list[0].getId());

        mCategoryView.setAdapter(mCategory);
    }

    @Override
    public boolean focus() {
        return mCategoryView.requestFocus();
    }

    protected void selectGenres(long id) {
        showGenres(id);

        // The genre panel is shown and the category panel hidden before focus is handed to the new
        // menu.
        mMainView.findViewById(R.id.genreArchive).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.genreArchive).requestFocus();
        mMainView.findViewById(R.id.category).setVisibility(View.GONE);
        itm.focus();
    }

    protected void showGenres(long id) {
        itm = GenreMenu.newInstance(id);

        // Without an activity no transaction is made and nCategory keeps its old value, while itm
        // already holds the new menu.
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.genreArchive, itm);
            fragmentTransaction.commit();

            itm.reset();
            nCategory = id;
        }
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);

        if(action.equals("hideGenre")) {
            mMainView.findViewById(R.id.category).setVisibility(View.VISIBLE);
            focus();
            showGenres(nCategory);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_BACK:
                    // With the category panel showing, left or back leaves the archive the same
                    // way as the back button.
                    if (mMainView.findViewById(R.id.category).getVisibility() == View.VISIBLE) {
                        GlobalVar.GlobalVars().runAction("event", "hideCatalog", 0L);
                        GlobalVar.GlobalVars().runAction("event", "showCatalog", 4L);
                        return true;
                    }
                // Left or back with the category panel hidden falls through here, but the
                // visibility test below then fails, so nothing happens.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    View v = getActivity().getCurrentFocus();
                    if (     mMainView.findViewById(R.id.category).getVisibility() == View.VISIBLE
                            && v != mMainView.findViewById(R.id.backArchive)
                            && v != mMainView.findViewById(R.id.close)
                            && nCategory>0
                            ) {
                        selectGenres(nCategory);
                    }
                    // Returns false even after opening genres, so the key still goes on to default
                    // handling.
                    break;
                default:
                    return false;
            }
        }
        return false;
    }
}
