/*
 * Shows the genres of one EPG category as a vertical list and moves between genre rows and within
 * them in response to "event" broadcasts. The receiver registered in onAttach dispatches on the
 * "action" extra. "epgCategory" looks up the category and asks it for its genres, and the result
 * arrives in onLoad and becomes the list adapter. The navigation actions find the current row by
 * genre_id and pass the work to its GenresHolder. Outgoing notices go back out on the same "event"
 * channel through action().
 */
package ag.tv.a24h.frame.category;

import ag.common.models.EpgCategory;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.views.GenresHolder;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GenresFragment extends Fragment implements JObject.Loader {
    public static final String TAG = GenresFragment.class.getSimpleName();

    protected View mMain;
    protected EpgCategory mCategory;

    protected RecyclerView mGenresView;
    protected ApiViewAdapter mGenres;

    /**
     * Item id of the current genre row; it starts at 0 and is changed only by selectGenre, and
     * only when that row's holder is currently bound.
     */
    protected long genre_id;
    /**
     * Last value received with "product_preview"; restore() hands it to the row so the row can
     * return to that product.
     */
    protected long product_id;
    /**
     * Records every requested genre id, including requests that do not change genre_id because the
     * row is not bound.
     */
    protected long lastSelectGenre;

    /**
     * Moves one step back inside the current row; it does nothing while that row has no bound
     * holder.
     */
    protected void genreLeft() {
        JViewHolder vh = (JViewHolder) mGenresView.findViewHolderForItemId(genre_id);
        if(vh != null) {
            GenresHolder gh = (GenresHolder) vh;
            gh.prevPos();
        }
    }

    protected void genreRight() {
        JViewHolder vh = (JViewHolder) mGenresView.findViewHolderForItemId(genre_id);
        if(vh != null) {
            GenresHolder gh = (GenresHolder) vh;
            gh.nextPos();
        }
    }

    /**
     * If the current row is not the first visible row, it is scrolled into view and reset to its
     * first item. Otherwise focus steps to the next row. For example, with the row at position 3
     * and 3 also first visible, the list scrolls to 4, and holder 4 is reset only if it is already
     * bound and loaded.
     */
    protected void genreDn() {
        Log.i(TAG, "genre_id:"+genre_id);
        JViewHolder vh = (JViewHolder) mGenresView.findViewHolderForItemId(genre_id);
        if(vh != null) {
            int ps = vh.getAdapterPosition();
            Log.i(TAG, "genre_id:"+genre_id+" position:"+ps);

            LinearLayoutManager layoutManager = (LinearLayoutManager) mGenresView.getLayoutManager();
            if(layoutManager.findFirstVisibleItemPosition() != ps){
                mGenresView.scrollToPosition(ps);
                GenresHolder gh = (GenresHolder)vh;
                gh.restorePos(0L);
            } else {
                if (ps<mGenresView.getAdapter().getItemCount()){
                    Log.i(TAG,"Position:"+ps);
                    mGenresView.scrollToPosition(ps+1);
                    JViewHolder vhn = (JViewHolder) mGenresView.findViewHolderForAdapterPosition(ps+1);
                    GenresHolder gh = (GenresHolder)vhn;
                    // An unbound next row gets one more scroll request so it can be laid out. A
                    // bound row that has not finished loading is left alone.
                    if(gh == null || gh.loaded()) {
                        if (gh != null) {
                            Log.i(TAG, "getAdapterPosition new :" + vhn.getAdapterPosition());
                            gh.restorePos(0L);
                        } else {
                            mGenresView.scrollToPosition(ps + 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Steps focus to the previous row. For example, with the row at 5 and first visible 4, the
     * first scroll is skipped, then position 4 is scrolled to and its holder reset to its first
     * item.
     */
    protected void genreUp() {
        Log.i(TAG, "genre_id:"+genre_id);
        JViewHolder vh = (JViewHolder) mGenresView.findViewHolderForItemId(genre_id);
        if (vh == null) return;
        int ps = vh.getAdapterPosition();
        Log.i(TAG, "genre_id:"+genre_id+" position:"+ps);
            LinearLayoutManager layoutManager = (LinearLayoutManager)mGenresView.getLayoutManager();
            if(layoutManager.findFirstVisibleItemPosition()+1 != ps){
                mGenresView.scrollToPosition(ps-1);
                GenresHolder holder = (GenresHolder)vh;
            }
            if (ps>0){
                Log.i(TAG,"Position:"+ps);
                mGenresView.scrollToPosition(ps-1);
                JViewHolder vhn = (JViewHolder) mGenresView.findViewHolderForAdapterPosition(ps-1);
                GenresHolder gh = (GenresHolder)vhn;
                if (gh!= null) {
                    Log.i(TAG, "getAdapterPosition new :" + vhn.getAdapterPosition());
                    mGenresView.scrollToPosition(ps-1);
                    gh.restorePos(0L);
                } else {
                    mGenresView.scrollToPosition(ps-1);
                    vhn = (JViewHolder) mGenresView.findViewHolderForAdapterPosition(ps-1);
                    gh = (GenresHolder)vhn;
                    if(gh!= null) gh.restorePos(0L);
                }
            }
    }

    /**
     * Falls back to the row at position 0 when the current genre's row is not bound, then lets
     * that row return to product_id.
     */
    protected void restore(){
        Log.i(TAG, "restore selectGenre:"+genre_id);
        JViewHolder vh = (JViewHolder) mGenresView.findViewHolderForItemId(genre_id);
        if(vh==null)vh = (JViewHolder) mGenresView.findViewHolderForAdapterPosition(0);
        if(vh!=null) {
            Log.i(TAG, "restore selectGenreProduct:"+genre_id);
            GenresHolder gh = (GenresHolder)vh;
            gh.restore(product_id);
        }
    }

    private  BroadcastReceiver mEvents =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            // A missing "value" reads as 0, which matches action() leaving the extra out for
            // negative values.
            long value = intent.getLongExtra("value", 0);
            // A String switch throws NullPointerException on null, so every "event" broadcast must
            // carry an "action" extra.
            switch (action) {
                case "restoreCategory":
                    restore();
                    break;
                case "product_preview":
                    product_id=value;
                    break;
                case "startSelectCategory":
                    // Empties the list while a new category is chosen, before its genres load.
                    if (mGenres != null) mGenres.clearData();
                    break;
                case "epgCategory":
                    // The genres load through this fragment's onLoad, which replaces the adapter.
                    mCategory = EpgCategory.getAll(value);
                    if (mCategory != null) {
                        Log.i(TAG, "mCategory:" + mCategory.name);
                        if (mCategory != null) mCategory.genres(GenresFragment.this);
                    }
                    break;
                case "selectGenre":
                    selectGenre(value);
                    break;
                case "genre_up":
                    genreUp();
                    break;
                case "genre_dp":
                    genreDn();
                    break;
                case "genre_product_right":
                    genreRight();
                    break;
                case "genre_product_left":
                    genreLeft();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMain = inflater.inflate(R.layout.fragment_genres, container, false);

        mGenresView = (RecyclerView)  mMain.findViewById(R.id.genresList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMain.getContext());
        mGenresView.setLayoutManager(mLayoutManager);

        // Only logs the key and returns false, so the key event still reaches other handlers.
        mMain.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i(TAG, "categoryProductPanel: genre key"+keyCode);

                return false;
            }
        });
        return mMain;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // From Android 13 the receiver must state whether it is exported; older versions limit
        // senders with the app's own permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mEvents, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mEvents, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach, so the receiver stops getting events once the
        // fragment leaves its host.
        getContext().unregisterReceiver(mEvents);
    }


    /**
     * Sends to every "event" receiver in the app, including this fragment's own. A negative newVal
     * omits "value", so receivers read 0.
     */
    protected void action(String action, long newVal) {
        Intent intent = new Intent("event");
        intent.putExtra("action", action);
        if(newVal>=0) intent.putExtra("value", newVal);
        GlobalVar.GlobalVars().content().sendBroadcast(intent);
    }

    @Override
    public void onLoad(JObject[] list) {
        // Each load builds a new adapter. Picking a genre tells listeners the panel is 2, and a
        // view that is not yet selected gets its focus state refreshed.
        mGenres = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bCilck) {
                action("categoryProductPanel", 2);
               if(!view.isSelected()) mGenres.updateFocus();
            }
        }, GenresHolder.class, 0, true);

        mGenresView.setAdapter(mGenres);
    }

    /**
     * Scrolls to one past the row's position so the row below also comes into view. For example, a
     * row at 2 scrolls to 3. It then lets the holder refresh its state.
     */
    protected void selectGenre(long id) {
         lastSelectGenre = id;


        Log.i(TAG,"selectGenre:"+id);

        JViewHolder vh = (JViewHolder) mGenresView.findViewHolderForItemId(id);
        if(vh != null) {
            genre_id=id;
            Log.i(TAG, "POS:"+vh.getAdapterPosition());
            mGenresView.getLayoutManager().scrollToPosition(vh.getAdapterPosition()+1);
            GenresHolder gh = (GenresHolder)vh;
            gh.updateState();
        }
    }
}
