/*
 * Shows the schedule entries of one program in a horizontal list and starts playback of an entry.
 * newInstance stores the Program as a serializable argument, onCreate reads it back, and
 * onCreateView sends loadData 1 and requests the schedule with this fragment as loader. onLoad or
 * onError then sends loadData 0; onLoad also builds the list with the first entry as its initial
 * id. Events reaching onEvent either return focus to the last-focused entry or play an entry.
 */
package ag.a24h.v4.archive;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.GuideBigHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ProductItemFragment extends BaseFragment implements  Schedule.Loader{
	private static 	final 	String 	PRODUCT_ID = "PRODUCT_ID";

	private	Program product_id;

    /**
     * Set from the arguments; onCreateView calls schedule on it, so the fragment has to be created
     * through newInstance.
     */
    protected   Program nCurrentProduct;
    protected  ListHorizontal mProductList;
    protected	ApiViewAdapter mGuidesAdapter;
    /**
     * First entry of the last non-empty schedule, played by the playNow event.
     */
    protected	Schedule first;

    /**
     * Read once, when onLoad builds the adapter.
     */
    public  boolean autoFocus = false;
    /**
     * Id of the last focused or clicked entry; showArchive returns focus to it.
     */
    protected   long    guide_id = 0;

    public	static ProductItemFragment newInstance(Program product) {
        ProductItemFragment fragment = new ProductItemFragment();
        Bundle args = new Bundle();
        args.putSerializable(PRODUCT_ID, product);
        fragment.setArguments(args);
        return fragment;
    }

	public ProductItemFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	nCurrentProduct = (Program)getArguments().getSerializable( PRODUCT_ID );
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_product_item, container, false);

        init();
        mProductList = mMainView.findViewById(R.id.productList);

        LinearLayoutManager ll = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mProductList.setLayoutManager(ll);

        // 1 marks loading as started; onLoad and onError send 0.
        action("loadData", 1);
        nCurrentProduct.schedule( this );

        return mMainView;
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event){
            case "showArchive":
                // The 100 ms delay lets the list lay out before its holder is looked up.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showArchive();
                    }
                }, 100);
                break;
            case "playNow":
                if (first != null)
                    playGuide( first );
                break;
            case "playGuide":
                // The schedule comes from the intent's "obj" extra.
                playGuide( (Schedule) data.getSerializableExtra("obj") );
                break;
        }
    }

    protected void showArchive() {
        // Focus doesn't change when the entry's holder isn't bound.
        JViewHolder h = (JViewHolder) mProductList.findViewHolderForItemId( guide_id );
        if (h != null)
            h.itemView.requestFocus();
    }


    @Override
    public void onLoad(Schedule[] guides) {
        Log.i(TAG, "/v1 + count:" + guides.length);
        // An empty schedule leaves first as it was from an earlier load.
        if (guides.length > 0) first = guides[0];

        ApiViewAdapter.onSelectItem o = new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject obj, FocusType e) {
                guide_id = obj.getId();
                if (e == FocusType.click) {
                    Schedule g = (Schedule) obj;
                    action("playGuide", g.getId(), g);
                }
            }
        };
        // The first entry's id, or 0 for an empty schedule, is the adapter's initial id.
        long id = guides.length == 0 ? 0 : guides[0].getId();
        mGuidesAdapter = new ApiViewAdapter(guides, o, GuideBigHolder.class, id, autoFocus);
        mProductList.setAdapter(mGuidesAdapter);
        action("loadData", 0);

    }

    /**
     * Plays only when a channel is given: starts playback of g, records it in DataMain and sends
     * events that hide the catalog and show the player. Without a channel, Channel.accessMessage
     * gets the schedule id cast to int.
     */
    protected void playChannelGuide( Channel channel, Schedule g ) {
        if (channel != null) {
            g.playBack();
            DataMain.instanse().setGuide(g);
            Log.i(TAG, "view_guides:" + g.getId());
            action("view_guides", g.getId());
            action("hide_product2", 0);

            GlobalVar.GlobalVars().runAction("event", "ProductPlay", 0);

            GlobalVar.GlobalVars().runAction("event", "hideCatalog", 0);

            GlobalVar.GlobalVars().runAction("event", "showPlayer", 0);
            GlobalVar.GlobalVars().runAction("event", "backState", 1);
            action("showPlayer", 0);
        } else {
            Channel.accessMessage( (int)g.getId() );
        }
    }

    @Override
    public void onError(int error, Message msg) {
        action("loadData", 0);
    }

}
