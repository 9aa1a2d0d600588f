/*
 * Browses the sub-filters of one filter, read from the intent, and shows the content of the
 * focused sub-filter in a fragment beside the list. Focusing a row updates the title and, after a
 * 100 ms debounce, replaces the content area with a GridViewFragment for that id. Key presses go
 * first to Common views, starting at the focused view and moving up its ancestors, and only to
 * those not inside a GONE ancestor. Back or left that no view handles closes the activity. call()
 * switches the position icon and hides, restores or shows the genre menu column.
 */
package ag.a24h.v5.archive;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Filter;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.Common;
import ag.a24h.v4.holders.MenuHolders;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListVertical;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class BrowserActivity extends EventsActivity {
    /**
     * Id of the sub-filter whose content was last requested. Starting at 0 means a first selection
     * with id 0 would be skipped.
     */
    protected long sub_genre_id = 0;
    /**
     * A single handler, so selectGenre can cancel a render that is still pending.
     */
    private final Handler mRenderHandler = new Handler();
    protected ImageView mPosState;
    protected TextView mTitle;
    protected ListVertical mFilterView;
    protected Filter filter, current, parent;
    protected long filter_id;
    protected GridViewFragment itmView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v5_vod_browser);

        mPosState = findViewById(R.id.posState);
        mTitle = findViewById(R.id.select_genre);

        filter_id = getIntent().getLongExtra("filter", 0);
        long parent_id = getIntent().getLongExtra("parent", 0);
        filter = Filter.get(filter_id);
        parent = Filter.get(parent_id);

        Metrics.page("video_browser", filter_id);

        ((TextView) findViewById(R.id.menuTitle)).setText(filter.name);
        String url = getString(R.string.static_domain) + "/api/icon/filter/" + parent.getId() + "-w.png";
        Picasso.get().load(url).into(((ImageView) findViewById(R.id.icon)));

        mFilterView = findViewById(R.id.menuGenreList);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mFilterView.setLayoutManager(llm);

        // The default is the second entry, so filter.filters must hold at least two entries. A
        // matching parent id overrides it, and the last match wins.
        current = filter.filters[1];
        if( parent_id !=0 ) {
            for (Filter f : filter.filters) {
                if (f.getId() == parent_id){
                    current = f;
                }
            }
        }

        ApiViewAdapter mFilterAdapter = new ApiViewAdapter(filter.filters,
                new ApiViewAdapter.onSelectItem() {

                    @Override
                    public void select(View view, JObject track, FocusType type) {

                        current = (Filter) track;
                        selectGenre(track.getId() );
                    }
                },
                MenuHolders.class, current.getId(), true
        );
        mFilterView.setAdapter(mFilterAdapter);

        // Retries every 10 ms until the row for current is laid out and focused.
        restoreSelect();

        mFilterView.setOnDelegate(new  ListVertical.listDelegate() {

            @Override
            public boolean onLeft() {
                return false;
            }

            @Override
            public boolean onDown() {
                return false;
            }

            @Override
            public boolean onUp() {
                return false;
            }

            @Override
            public boolean onRight() {

                // Moving right from the menu hands focus to the grid and consumes the key.
                BrowserActivity.this.action("selectGrid", 1);
                return true;
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event){
                return false;
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the page again when control comes back from an activity started here.
        Metrics.page("video_browser", filter_id);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        boolean handled = false;
        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
        View v = getCurrentFocus();
        if( v!=null ){
            // Walks from the focused view up through its parents. Each Common view is offered the
            // key only if no ancestor of it is GONE, and the walk stops at the first one that
            // handles it.
            for (; ; ) {
                if (v instanceof Common) {
                    Boolean vis = true;
                    View vp=v;
                    while ( (vp = (View) vp.getParent()) != null) {
                        if( vp.getVisibility() == View.GONE ) {
                            vis = false;
                            break;
                        }
                        // Stops at the root, whose parent is not a View, so the cast above never
                        // meets a non-View parent.
                        if( !(vp.getParent() instanceof View) ) break;
                    }
                    if( vis && (handled = v.dispatchKeyEvent(event)) ) break;
                }

                if (!(v.getParent() instanceof View)) break;
                if(null == (v = (View) v.getParent()) ) break;
            }
        }

        // Unhandled key-down events are not passed to super; only back or left finish the
        // activity.
        if(!handled) {
            if (GlobalVar.isBack(event)) {
                finish();
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                finish();
            }
        }
        return handled;
    }


    protected void restoreSelect() {
        JViewHolder hView = (JViewHolder) mFilterView.findViewHolderForItemId(current.getId());
        if (hView != null) {
            hView.itemView.requestFocus();
        } else {

            new Handler().postDelayed(new Runnable() {
                public void run() {

                    restoreSelect();
                }
            }, 10L);
        }    }

    protected void selectGenre(long id) {
        // Refocusing the row already shown does not rebuild the content.
        if( sub_genre_id == id) return;
        sub_genre_id = id;

        mTitle.setText(parent.name + " — " +filter.name +" — "+current.name) ;

        // Debounce: if rows 5 and then 7 are focused within 100 ms, the first post is removed and
        // only the fragment for 7 is created.
        mRenderHandler.removeCallbacks(mGuideRenderRunnable);
        mRenderHandler.postDelayed(mGuideRenderRunnable,100);
    }

    protected Runnable mGuideRenderRunnable = new Runnable() {
        @Override
        public void run() {
            showContentReal() ;
        }
    };

    protected void showContentReal() {

        itmView = GridViewFragment.newInstance(sub_genre_id);
        FragmentTransaction ftMenu = getSupportFragmentManager().beginTransaction();
        ftMenu.replace(R.id.ContentGenre, itmView);
        // The render runs from a delayed post, possibly after the state is saved, and this commit
        // lets the replace go through even then.
        ftMenu.commitAllowingStateLoss();

    }

    @Override
    public void call(final String name, long id, JObject view) {
        super.call(name, id, view);
        switch (name){
            case "listPos":
                int pos =(int)id;
                switch (pos){
                    case 0:
                        mPosState.setImageResource(R.drawable.menu_closed_1);
                        break;
                    case 1:
                        mPosState.setImageResource(R.drawable.menu_closed_2);
                        break;
                        // Any other position value, including negatives, uses the third icon.
                        default:
                        mPosState.setImageResource(R.drawable.menu_closed_3);
                        break;
                }
                break;
            case "hideGenreMenu":
                findViewById(R.id.closeState).setVisibility(View.VISIBLE);
                findViewById(R.id.menuGenreList).setVisibility(View.GONE);
                findViewById(R.id.menuTitle).setVisibility(View.GONE);
                findViewById(R.id.menuLine).setVisibility(View.GONE);
                // Slides the menu column left by the scaled width while the closed-state marker is
                // shown.
                findViewById(R.id.menuContainer).animate().translationX(-GlobalVar.scaleVal(430));
                break;
            case "restoreGenreMenu":
                findViewById(R.id.menuGenreList).setVisibility(View.VISIBLE);
                findViewById(R.id.menuTitle).setVisibility(View.VISIBLE);
                findViewById(R.id.menuLine).setVisibility(View.VISIBLE);
                findViewById(R.id.menuContent).setVisibility(View.VISIBLE);
                findViewById(R.id.menuContainer).getLayoutParams().width = GlobalVar.scaleVal(490);
                findViewById(R.id.menuContainer).animate().translationX(0);

                findViewById(R.id.closeState).setVisibility(View.GONE);

                // Waits 50 ms for the list to lay out again after becoming visible, then focuses
                // the row whose id was passed in. If it is still missing, focus is left as it is.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        JViewHolder hView = (JViewHolder) mFilterView.findViewHolderForItemId((int)id);
                        if( hView!=null ) {
                            hView.itemView.requestFocus();
                        }
                    }
                }, 50);
                break;
            case "showGenreMenu":
                // Acts only when the list is hidden. Unlike restoreGenreMenu, it does not move
                // focus.
                if(findViewById(R.id.menuGenreList).getVisibility() == View.GONE){
                    findViewById(R.id.menuGenreList).setVisibility(View.VISIBLE);
                    findViewById(R.id.menuTitle).setVisibility(View.VISIBLE);
                    findViewById(R.id.menuLine).setVisibility(View.VISIBLE);
                    findViewById(R.id.menuContent).setVisibility(View.VISIBLE);
                    findViewById(R.id.menuContainer).getLayoutParams().width = GlobalVar.scaleVal(490);
                    findViewById(R.id.menuContainer).animate().translationX(0);

                    findViewById(R.id.closeState).setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
