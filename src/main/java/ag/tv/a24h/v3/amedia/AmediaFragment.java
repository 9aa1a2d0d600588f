/*
 * Hosts the media catalog screen, which has three panes: a vertical genre list, a content pane
 * holding the grid fragment for the chosen genre, and a product pane for one serial. Genres load
 * through VodGenres.load into onLoad. Selecting a genre swaps the content fragment in showGenres.
 * Events handled in onEvent switch between the grid and the serial screen. genre_id records which
 * genre is shown and steers focus.
 */
package ag.tv.a24h.v3.amedia;

import ag.common.models.JObject;
import ag.common.models.VodGenres;
import ag.common.models.VodSerials;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListVertical;
import ag.tv.a24h.v3.Fragmets.BaseFragment;
import ag.tv.a24h.v3.Holders.GenreHolder;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AmediaFragment extends BaseFragment implements JObject.Loader{

    protected AmediaContentFragment itm;

    protected ApiViewAdapter mCategory;
    protected ListVertical mCategoryView;

    protected long genre_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_amedia, container, false);
        init();

        mCategoryView = (ListVertical) mMainView.findViewById(R.id.categoryList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mCategoryView.setLayoutManager(mLayoutManager);

        // The back arrow and the close button send the same "hideCatalog" action.
        mMainView.findViewById(R.id.backAmedia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionOld("hideCatalog", 0);
            }
        });
        mMainView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionOld("hideCatalog", 0);
            }
        });
        VodGenres.load(this);

        return mMainView;
    }

    @Override
    public void onLoad(JObject[] list) {
        mCategory = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType nType) {
                // A callback on an unselected genre only updates focus; once the genre is
                // selected, each further callback, whether focus or click, switches the content
                // pane.
                if(!view.isSelected()) {
                    mCategory.updateFocus();
                }else {
                    //действие если фокус
                    showGenres(item.getId());
                }
            }
        }, GenreHolder.class, (int)list[0].getId(), false);
        mCategoryView.setAdapter(mCategory);
    }

    protected void showGenres(long id){

        // Reselecting the genre already shown skips the transaction. genre_id is updated only when
        // an activity exists, so a call made while detached runs again on the next selection.
        if(genre_id != id) {
            itm = AmediaContentFragment.newInstance(id);
            if(getActivity() != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.amediaContent, itm);
                fragmentTransaction.commit();
                // reset runs right after commit, and Android carries out commit asynchronously, so
                // the fragment may not be attached yet at this point.
                itm.reset();

                genre_id = id;
            }
        }
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action){
            // Sent by the content grid on back or left, so focus returns to the genre list.
            case "selectAmediaGenre":
                mCategoryView.focus();
                break;

            // Restores the genre list and the grid, then returns focus to the current content
            // fragment; itm must already have been set by showGenres.
            case "amediaProductHide"://скрыли экран серии
                mMainView.findViewById(R.id.amediaContent).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.category).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.AmediaProduct).setVisibility(View.GONE);

                itm.focus();
                break;
            // Hides the genre list and the grid, then loads a serial screen for the given id into
            // the product pane, passing 1 as the second argument.
            case "showSerials": //показали экран серии
                VodSerials.get(value);
                mMainView.findViewById(R.id.category).setVisibility(View.GONE);
                mMainView.findViewById(R.id.amediaContent).setVisibility(View.GONE);
                mMainView.findViewById(R.id.AmediaProduct).setVisibility(View.VISIBLE);
                AmediaSerialsFragment itmView = AmediaSerialsFragment.newInstance(value, 1);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.AmediaProduct, itmView);
                fragmentTransaction.commit();

                break;
            case "":

                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Back and left are consumed only while the genre list is visible: the catalog
                    // is hidden and then shown again with 4. When the serial pane is open, the key
                    // is not handled here and false is returned.
                    if(mMainView.findViewById(R.id.category).getVisibility() == View.VISIBLE) {
                        GlobalVar.GlobalVars().runAction("event","hideCatalog", 0L);
                        GlobalVar.GlobalVars().runAction("event","showCatalog", 4L);
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean focus(){
        Log.i(TAG, "Amedia focus:"+genre_id);
        // Before onCreateView there is no genre list, so the method reports true without moving
        // focus.
        if(mCategoryView == null) return true;

        // Once a genre has been shown, focus goes to its grid; otherwise it goes to the genre
        // list. Both cases return false.
        if(genre_id > 0){
            itm.focus();
        }else {
            mCategoryView.focus();
        }
        return false;
    }

}
