/*
 * Shows the list of catalogs (groups of channels) and talks to the rest of the screen only through
 * "event" broadcasts that carry an "action" string and an optional long "value". The receiver
 * registered in onAttach reacts to incoming actions: it focuses a catalog, records which panel is
 * active, or finds the catalog that holds a given channel. A catalog picked in the list is kept in
 * mCatalogSelect. After a 500 ms pause on mHideHandler it is saved to the "catalog" preference and
 * broadcast as "catalog". setCatalog and setCatalogEx use mCatalogView, which is only set in
 * onCreateView.
 */
package ag.tv.a24h.teleguide;

import ag.common.models.Catalog;
import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.views.CatalogHolder;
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

public class TeleCatalogFragment extends Fragment implements View.OnFocusChangeListener {
    public final static String TAG = TeleCatalogFragment.class.getSimpleName();

    protected ApiViewAdapter mCatalog;
    protected View mMain;
    protected RecyclerView mCatalogView;

    protected long nCurrentPanel=0;

    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            // A missing "value" reads as 0, which is also what arrives when action() is given a
            // negative value.
            long value = intent.getLongExtra("value", 0);

            switch (action)
            {
                case "setCatalogInner":
                    Log.i(TAG, action + ":" + value);
                    setCatalog(value);
                    break;
                // Stores which panel is active; the adapter's select callback only acts while this
                // is 1.
                case "notifyPanel":
                    nCurrentPanel = value;
                    break;
                // The guide entry's channel goes through the same lookup as a direct
                // "view_channels" request.
                case "view_guides":
                    Guide gd = DataMain.instanse().getGuide();
                    int cnl = gd.channels_id;
                    view_channels(cnl);
                    break;
                case "view_channels":
                    view_channels(value);
                    break;
            }
        }
    };
    /**
     * Scans every catalog in order and stops at the first one that lists the channel, so a channel
     * found in several catalogs resolves to the earliest. If no catalog matches, nothing happens
     * and no broadcast is sent.
     */
    protected void view_channels(long channel_id)
    {
        Catalog[] list = DataMain.instanse().getCatalogs();
        for(Catalog cat : list)
        {
            for(Channels cnl : cat.channels)
            {
                if(cnl.getId()==channel_id)
                {
                    // Runs before mCatalogSelect is replaced, so setCatalogEx can clear the
                    // selected state on the previous catalog's row.
                    setCatalogEx(cat.getId());
                    mCatalogSelect = cat;
                    // A zero delay sends "catalog" on the next turn of the main thread's message
                    // loop instead of waiting out the 500 ms pause.
                    mHideHandler.postDelayed(mCatalogChange, 0);
                    Log.i(TAG, "view_channels:" + cat.name+"_"+cat.getId() + " channels:" + cnl.name+" cnl_id:"+cnl.getId());
                    GlobalVar.GlobalVars().setPrefInt("channel",(int)channel_id);
                    action("catalog_ex",cat.getId());
                    return;
                }
            }
        }
    }
    @Override
    public void onAttach(Context context) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        mMain = inflater.inflate(R.layout.fragment_tele_catalog, container, false);


        mCatalogView = (RecyclerView) mMain.findViewById(R.id.catalogList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMain.getContext());
        mCatalogView.setLayoutManager(mLayoutManager);

        // The stored catalog id (default 1) is passed to the adapter as its starting item. It is
        // then written back and broadcast as "catalog", so the channel list loads that catalog on
        // start.
        Catalog[] list = DataMain.instanse().getCatalogs();
        int lastCatalog = GlobalVar.GlobalVars().getPrefInt("catalog",1);

        mCatalog = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(final View view, JObject item, FocusType bCilck) {
                // Ignored unless the catalog panel (1) is active. An unselected view only
                // refreshes focus. On a selected view, a click on the catalog already chosen moves
                // to the channel panel (2). Any other choice announces "startSelectCatalog" and
                // restarts the pause before "catalog" is sent.
                if(nCurrentPanel==1) {
                    if(!view.isSelected()){
                        mCatalog.updateFocus();
                    }
                    else {
                        action("selectPanel", 1l);
                        if (bCilck==FocusType.click && mCatalogSelect!=null && mCatalogSelect.getId() == item.getId()) {
                            action("selectPanel", 2);
                        } else {
                            action("startSelectCatalog", item.getId());
                            Log.i(TAG, "select:" + item.name + " focus:" + bCilck);
                            mCatalogSelect = (Catalog) item;
                            planingChange();
                        }
                    }
                }
            }
        }, CatalogHolder.class, lastCatalog,false);

        mCatalogView.setAdapter(mCatalog);
        mCatalogView.setOnFocusChangeListener(this);
        mMain.setOnFocusChangeListener(this);

        mMain.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                Log.i(TAG, "Vis" + i);
            }
        });
        // This also stores the default 1 when no preference existed yet.
        GlobalVar.GlobalVars().setPrefInt("catalog", lastCatalog);
        action("catalog", lastCatalog);

        return mMain;
    }

    /**
     * Removing the pending change before posting keeps only the last choice. For example, three
     * focus moves 200 ms apart give one "catalog" broadcast, 500 ms after the last move.
     */
    protected void planingChange() {

        mHideHandler.removeCallbacks(mCatalogChange);
        mHideHandler.postDelayed(mCatalogChange, UI_ANIMATION_DELAY);
    }
    protected void action(String action, long newVal) {
        Log.i(TAG, "send:" + action + " value:" + newVal);
        Intent intent = new Intent("event");
        intent.putExtra("action",action);
        // Negative values are left out, so receivers read 0. For example, action("x", -1) arrives
        // with value 0.
        if(newVal>=0) intent.putExtra("value", newVal);
        GlobalVar.GlobalVars().content().sendBroadcast(intent);
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        Log.i(TAG, "onFocusChange:" + b);
        if(b)
            {
                mCatalog.updateFocus();
            }
    }
    /**
     * Only a row that is currently laid out can be found; otherwise the request is just logged.
     * The scroll target is one row above the match, so the row before it stays visible.
     */
    protected void setCatalog(long value){
        JViewHolder vh = (JViewHolder) mCatalogView.findViewHolderForItemId(value);
        if(vh!=null) {
            vh.itemView.requestFocus();
            mCatalogView.getLayoutManager().scrollToPosition(vh.getAdapterPosition() - 1);
        }
        else Log.i(TAG, "NO channels:" + value);
    }

    /**
     * Unlike setCatalog, this scrolls without requesting focus, and it only unmarks the old
     * selection.
     */
    protected void setCatalogEx(long value)
    {
        if(mCatalogSelect!=null) {
            JViewHolder vhold = (JViewHolder) mCatalogView.findViewHolderForItemId(mCatalogSelect.getId());
            if (vhold != null) {
                vhold.itemView.setSelected(false);
            }
        }
        JViewHolder vh = (JViewHolder) mCatalogView.findViewHolderForItemId(value);
        if(vh!=null) {
            mCatalogView.getLayoutManager().scrollToPosition(vh.getAdapterPosition() - 1);
        }
    }
    //event change catalog
    protected boolean bFirst = true;

    private final Handler mHideHandler = new Handler();
    private int UI_ANIMATION_DELAY = 500;
    protected Catalog mCatalogSelect;
    /**
     * Saves the id as an int preference and then broadcasts it, so listeners that read the
     * preference see the new catalog.
     */
    private final Runnable mCatalogChange = new Runnable() {
        @Override
        public void run() {
            if(mCatalogSelect!=null) {
                Log.i(TAG, "mCatalogChange:" + mCatalogSelect.getId());
                GlobalVar.GlobalVars().setPrefInt("catalog", (int) mCatalogSelect.getId());
                action("catalog", mCatalogSelect.getId());
            }
        }
    };

    public void update() {
    }
}
