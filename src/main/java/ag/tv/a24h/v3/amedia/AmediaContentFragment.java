/*
 * Shows the serials of one genre as a four-column grid. newInstance looks up a static map keyed by
 * the genre id and otherwise creates a fragment whose arguments carry the id. onCreate reads the
 * id back, and onCreateView asks that genre for its serials, which arrive in onLoad. onLoad fills
 * the grid, hides the loading indicator and posts the first serial's id as "serials" so the
 * details card has something to show.
 */
package ag.tv.a24h.v3.amedia;

import ag.common.models.EpgCategory;
import ag.common.models.GenreCategory;
import ag.common.models.JObject;
import ag.common.models.VodGenres;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.Grid;
import ag.tv.a24h.v3.Fragmets.BaseFragment;
import ag.tv.a24h.views.SerialHolder;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class AmediaContentFragment extends BaseFragment  implements JObject.Loader {
    private static final String GENRE_ID = "GENRE_ID";

    protected GenreCategory mGenreCategory;
    protected EpgCategory mCategory;
    protected ApiViewAdapter mSerialsAdapter;
    protected Grid Content;
    private long genre_id;

    /**
     * Shared by all instances, keyed by the genre id written as a string.
     */
    protected static Map<String, AmediaContentFragment> AmediaContentAll;
    protected VodGenres main;

    @Override
    public boolean focus() {
        return Content.focus();
    }

    public static AmediaContentFragment newInstance(long genre_id) {
        if(AmediaContentAll == null){
            AmediaContentAll = new HashMap<>();
        }

        // A fragment found in the map is returned as is; only a newly created one gets its
        // arguments set.
        AmediaContentFragment fragment = AmediaContentAll.get(String.valueOf(genre_id));
        if(fragment == null){
            fragment = new AmediaContentFragment();
            Bundle args = new Bundle();
            args.putLong(GENRE_ID, genre_id);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments genre_id stays 0, and that 0 is what onCreateView passes to
        // VodGenres.get.
        if (getArguments() != null) {
            genre_id = getArguments().getLong(GENRE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_amedia_content, container, false);
        init();

        Content = (Grid) mMainView.findViewById(R.id.ContentView);
        Content.setLayoutManager(new GridLayoutManager(getContext(), 4));
        
        main = VodGenres.get(genre_id);
        main.serials(this);

        return mMainView;
    }

    public void reset(){}
    @Override
    public void onLoad(JObject[] list) {
        // An empty list leaves mSerialsAdapter as it was, which may still be null on the first
        // load.
        if(list.length > 0) {
            mSerialsAdapter = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
                @Override
                public void select(View view, JObject item, FocusType nType) {
                    // A callback on an unselected tile only moves the adapter's focus; a click on
                    // the selected tile opens the serial screen.
                    if (!view.isSelected()) {
                        mSerialsAdapter.updateFocus();
                    } else {
                        //действие если фокус
                        if(nType == FocusType.click) {
                            action("showSerials", item.getId());
                        }
                    }
                }
            }, SerialHolder.class, (int) list[0].getId(), false);
        }
        Content.setAdapter(mSerialsAdapter);

        //загрузка интерфейса закончена

        mMainView.findViewById(R.id.pbLoading).setVisibility(View.GONE);
        if(list.length > 0) {
            // "serials" is the action AmediaCardFragment.onEvent reacts to, so the card follows
            // the first serial in the list.
            action("serials", list[0].getId());
        }
    }



    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;

        if( event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Back and left both hand focus back to the genre list and consume the key; only
                // key-down events are handled.
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    action("selectAmediaGenre", 0);
                    res = true;
                    break;
            }
        }
        return res;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action){
            // When the serial screen is hidden, focus goes back to the grid.
            case "amediaProductHideMain": //убрали окно экрана серии
                Content.focus();
                break;
        }
    }
}
