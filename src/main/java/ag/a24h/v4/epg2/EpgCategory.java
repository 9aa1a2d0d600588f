/*
 * Runs the EPG category side panel: it lists the categories, tracks the current one and tells the
 * rest of the screen which category to show. The selected id is kept in the "selectCatalog"
 * preference. loadData builds the adapter from DataMain, and when the categories are not loaded
 * yet it starts the load and runs again once it finishes. Row selection and incoming events go
 * through showCategory(id), which updates the label right away. The "showCategory" action it fires
 * is delayed by 100 ms and cancelled when a newer selection arrives. Where a target row is not
 * bound yet, restore and the "showEpg" handling scroll to it and try again after a short delay.
 */
package ag.a24h.v4.epg2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.EpgCatalogHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListVertical;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class EpgCategory extends BaseFragment {

    public static final String TAG = "EpgCategory";
    protected ApiViewAdapter mCatalogAdapter;
    protected ListVertical mCatalogView;
    protected TextView mSelectСategory;
    /**
     * False while the panel is collapsed by hideCategory; focus moving over unselected rows then
     * no longer fires showCategory(id).
     */
    protected boolean bVisible = true;
    protected Categorie mCatalogSelect = null;

    protected Categorie getCategorie() {
        return mCatalogSelect;
    }

    protected void setCategorie(Categorie cat) {

        if (cat == null)
            return;

        // Writes the preference only when the id actually changes, so selecting the same category
        // twice does not write it again.
        if (mCatalogSelect == null || mCatalogSelect.getId() != cat.getId()) {
            mCatalogSelect = cat;
            GlobalVar.GlobalVars().setPrefInt("selectCatalog", (int) cat.getId());
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_epg2_category, container, false);
        init();

        mSelectСategory = mMainView.findViewById( R.id.selectCategory);
        mCatalogView = mMainView.findViewById( R.id.epgCategoryMainList);

        LinearLayoutManager llm = new LinearLayoutManager( mMainView.getContext(), LinearLayoutManager.VERTICAL, false);
        mCatalogView.setLayoutManager( llm);

        loadData();

        return mMainView;
    }

    protected void loadData()
    {
        Log.i( TAG, "loadData");
        final Categorie[] categories = DataMain.instanse().getCatalogs();

        // The stored id defaults to 8 when no preference exists; if DataMain has no category with
        // that id, the first category is used below.
        int selectCatalog = GlobalVar.GlobalVars().getPrefInt( "selectCatalog", 8);
        Categorie cat = DataMain.instanse().getCatalog( selectCatalog);

        if( categories == null) {
            // Load errors are ignored, so the panel stays empty until a later load succeeds and
            // onLoad calls loadData again.
            DataMain.instanse().load( new DataMain.Loader() {
                @Override public void onInfo( String info) { }
                @Override
                public void onLoad() {
                    loadData();
                }
                @Override public void onError( int ret, Message error) { }
            });
            return;
        }
        if( cat == null)
            selectCatalog = (int)categories[0].getId();

        // Scroll position is one past the index of the selected catalog, or 0 if absent
        int catalog = 0, n = 0;
        // For example, with ids [5, 8, 12] and 8 selected, catalog ends as 2.
        for (Categorie category: categories) {
            n++;
            if( category.getId() == selectCatalog) {
                catalog = n;
                break;
            }
        }

        final long	selectId = selectCatalog;

        mCatalogAdapter = new ApiViewAdapter<Categorie>( categories, new ApiViewAdapter.onSelectItem() {

            @Override
            public void select(final View view, final JObject item, FocusType type) {

                // Any focus or click on a row first expands the panel again.
                showCategory();

                EpgCatalogHolder holder = (EpgCatalogHolder) mCatalogView.findViewHolderForItemId(item.getId());
                if( holder != null)
                    holder.updateState();

                // Focus landing on an unselected row only moves the adapter's focus and previews
                // that category while the panel is expanded. A selected row also clears the EPG
                // guide and becomes the current category.
                if (!view.isSelected()) {
                    mCatalogAdapter.updateFocus();
                    if (bVisible) {
                        showCategory( item.getId());
                    }
                    return;
                }

                action("clearEpgGuide", 0);
                setCategorie( (Categorie) item);
                if (type == FocusType.click) {
                    showCategory( item.getId());
                }
                else {
                    showCategory( item.getId());
                }
            }
        }, EpgCatalogHolder.class, selectId, false);

        if( categories != null) {
            // Makes the preselected category current so getCategorie() has a value before any row
            // is touched.
            for (Categorie category: categories) {
                if( category.getId() == selectId)
                    setCategorie( category);
            }
        }

        mCatalogView.setAdapter( mCatalogAdapter);

        // This runs after setAdapter, so the label is drawn on the first load too.
        showCategory( selectId);

        mCatalogView.scrollToPosition( catalog);
    }

    protected void hideCategory()
    {
        // Marks the panel as collapsed, sets the category view to a scaled width of 520 and shows
        // the closeState view.
        bVisible = false;
        Log.i( TAG, "hideCategory");
        View item = mMainView.findViewById( R.id.categoryView);
        item.getLayoutParams().width = GlobalVar.scaleVal(520);

        mMainView.findViewById(R.id.closeState).setVisibility( View.VISIBLE);
    }

    /**
     * Reverses hideCategory: scaled width 460, list visible, closeState hidden, and a
     * "showedCategory" notice.
     */
    protected void showCategory()
    {
        Log.i( TAG, "showCategory");
        View item = mMainView.findViewById( R.id.categoryView);
        item.getLayoutParams().width = GlobalVar.scaleVal(460);
        mCatalogView.setVisibility( View.VISIBLE);
        mMainView.findViewById( R.id.closeState).setVisibility( View.GONE);
        bVisible = true;

        action( "showedCategory", 0);
    }

    /**
     * Ids the adapter does not hold are ignored; otherwise the category becomes current and its
     * name goes into the label.
     */
    protected void drawCategory( long cat)
    {
        ApiViewAdapter adapter = (ApiViewAdapter) mCatalogView.getAdapter();
        JObject item = adapter.getObject( cat);

        if( item != null)
        {
            setCategorie( (Categorie)item);
            mSelectСategory.setText( getCategorie().name);
        }
    }

    /**
     * The pending "showCategory" notice and the handler it is posted on, shared across calls so a
     * new request can cancel the old one.
     */
    private Runnable runShowChannels = null;
    private Handler showChannels = new Handler();

    protected void showCategory( final long cat)
    {
        // Before loadData has attached an adapter there is nothing to look the id up in, so only
        // the delayed notice is scheduled.
        if( mCatalogView != null && mCatalogView.getAdapter() != null)
            drawCategory( cat);

        // Moving across three rows within 100 ms cancels the first two notices, so only the last
        // id is stored and sent.
        if( runShowChannels != null)
            showChannels.removeCallbacks( runShowChannels);

        showChannels.postDelayed( runShowChannels = new Runnable() {
            @Override
            public void run() {
                runShowChannels = null;
                GlobalVar.GlobalVars().setPrefInt( "selectCatalog", (int) cat);
                action( "showCategory", cat);
            }
        }, 100);
    }

    @Override
    protected void onEvent( String msg, long id, Intent data)
    {
        switch( msg)
        {
            case "updateCatalog":
                Log.i( TAG, "updateCatalog:" + id);
                // Stores and labels the given category, then sends a "hideCategory" action.
                GlobalVar.GlobalVars().setPrefInt( "selectCatalog", (int) id);
                drawCategory( id);
                action( "hideCategory", 0);
                return;

            case "hideCategory":
                hideCategory();
                return;

            case "selectCategory":

                mCatalogView.clearSelect();
                // An id of 0 means "keep the current category" whenever one is set.
                final long cat = id == 0 && mCatalogSelect != null ? mCatalogSelect.getId() : id;
                final long finalId = cat;
                Log.i( TAG, "selectCategory" + cat);
                mMainView.findViewById( R.id.epgCategoryMainList).setVisibility( View.VISIBLE);
                GlobalVar.GlobalVars().setPrefInt( "selectCatalog", (int) cat);
                showCategory();

                // Waits 100 ms after making the list visible so its rows exist before restore
                // looks them up.
                new android.os.Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {

                        restore( finalId, true);
                    }
                }, 100);

                return;

            case "showEpg":

                // With no guide loaded and no playback active, this brings focus to the stored
                // category's row instead of showing a channel's EPG.
                if( DataMain.instanse().getGuide() == null && !Channel.bPlayback) {

                    if( DataMain.instanse().getCatalogs() == null)
                        return;

                    int catId = GlobalVar.GlobalVars().getPrefInt( "selectCatalog",
                            (int) DataMain.instanse().getCatalogs()[0].getId());

                    if( DataMain.instanse().getCatalog( catId) == null)
                        catId = (int)DataMain.instanse().getCatalogs()[0].getId();

                    showCategory();

                    JViewHolder holder;
                    if( (holder = ( (JViewHolder) mCatalogView.findViewHolderForItemId( catId)))!= null)
                        holder.itemView.requestFocus();
                    else {

                        int n = mCatalogAdapter.getPositionId( catId);
                        // Scrolls to one row above the target (position 0 stays 0) and sends
                        // "showEpg" again with id + 1. The id therefore counts the attempts, and
                        // no further "showEpg" is sent once it reaches 100.
                        mCatalogView.scrollToPosition( n > 0 ? n - 1 : n);
                        if( id < 100)
                            mCatalogView.postDelayed( new Runnable() {
                            @Override
                            public void run() {
                                action("showEpg", id + 1);
                            }
                        }, 100);
                    }

                    return;
                }

                Channel selectChannel = DataMain.instanse().getChannel();

                if( selectChannel == null)
                    return;

                // When the current category does not contain the playing channel, the category
                // that Categorie.Search finds for that channel is used instead.
                if( getCategorie() == null || ! getCategorie().existChannel( selectChannel.getId()))
                    setCategorie( Categorie.Search( (int)selectChannel.getId()));

                if( getCategorie() != null)
                    drawCategory( getCategorie().getId());

                action("showEpgChannel", 0);
        }
    }

    /**
     * Selects and focuses the category row with cat_id, making mCatalogAdapter the static active
     * adapter first. With bScroll true it tries once more after expanding the panel or scrolling
     * to the row; with bScroll false it gives up. It therefore never tries more than twice.
     */
    protected void restore( long cat_id, boolean bScroll) {

        JViewHolder holder;
        if( (holder = (JViewHolder) mCatalogView.findViewHolderForItemId( cat_id)) != null) {

            ApiViewAdapter.activeAdapter = mCatalogAdapter;
            ApiViewAdapter.activeAdapter.selectData( holder.itemView, holder.getAdapterPosition(),
                    holder.data(), FocusType.focus, holder);

            if( holder.itemView.requestFocus() == false && bScroll) {

                showCategory();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restore( cat_id, false);
                    }
                }, 100);
            }
        }
        else {
            if( !bScroll)
                return;

            long n = mCatalogAdapter.getPositionId( cat_id);
            // The row is not bound yet, so this scrolls to its adapter position and retries
            // without scrolling after 10 ms.
            mCatalogView.scrollToPosition( (int)n);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restore( cat_id, false);
                }
            }, 10);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only a right D-pad press is consumed, passing focus to the channel list; every other key
        // returns false for other handlers.
        if( event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    action("selectChannelList", 0);
                    return true;
            }
        }
        return false;
    }

}
