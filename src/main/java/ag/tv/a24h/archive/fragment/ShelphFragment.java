/*
 * Shows one category's title and its genres as a vertical list of GenreHolder rows, one shelf per
 * category. Instances come from newInstance, which reuses a shared map keyed by category id. Each
 * fragment removes its own entry when it is destroyed. The category id travels in the arguments
 * bundle, is read in onCreate, and is used in onCreateView to fetch the category and start the
 * asynchronous genre load whose result onLoad displays.
 */
package ag.tv.a24h.archive.fragment;

import ag.common.models.EpgCategory;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.tv.a24h.R;
import ag.tv.a24h.archive.view.GenreHolder;

import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ShelphFragment extends ArchiveFragment  implements JObject.Loader {
    /**
     * Shared cache keyed by the category id as a string. An entry is removed when its fragment
     * is destroyed.
     */
    protected static Map<String, ShelphFragment> ShelphFragmentAll;

    private static final String ARG_Category = "category";
    private long category_id;
    protected EpgCategory mCategory;

    protected RecyclerView mGenresView;
    protected ApiViewAdapter mGenres;

    /**
     * Keys are String.valueOf(id), so id 7 maps to "7". A second call with 7 returns the cached
     * fragment and leaves its existing arguments unchanged.
     */
    public static ShelphFragment newInstance(long category_id) {
        if (ShelphFragmentAll == null)
            ShelphFragmentAll = new HashMap<>();

        ShelphFragment fragment = ShelphFragmentAll.get(String.valueOf(category_id));
        if (fragment == null) {
            fragment = new ShelphFragment();
            Bundle args = new Bundle();
            args.putLong(ARG_Category, category_id);
            fragment.setArguments(args);
            ShelphFragmentAll.put(String.valueOf(category_id), fragment);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, category_id stays 0.
        if (getArguments() != null) {
            category_id = getArguments().getLong(ARG_Category);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String key = String.valueOf(category_id);
        // The identity check stops an older fragment, when destroyed, from evicting a newer one
        // stored under the same key.
        if (ShelphFragmentAll != null && ShelphFragmentAll.get(key) == this)
            ShelphFragmentAll.remove(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_shelph, container, false);

        mCategory = EpgCategory.getAll(category_id);

        TextView mText = mMainView.findViewById(R.id.categoryTitle);
        mText.setText(mCategory.name);

        mGenresView = mMainView.findViewById(R.id.genresList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mGenresView.setLayoutManager(mLayoutManager);

        // The genres arrive later in onLoad, which attaches the adapter.
        mCategory.genres(this);

        return mMainView;
    }


    @Override
    public void onLoad(JObject[] list) {

        // Uses selected id 0 and an empty select callback; each GenreHolder row handles selection
        // of its own products.
        mGenres = new ApiViewAdapter<>(list, new ApiViewAdapter.onSelectItem() {
            public void select(View view, JObject item, FocusType bCilck) {

            }
        }, GenreHolder.class, 0, true);

        mGenresView.setAdapter(mGenres);
    }

}
