/*
 * Loads the top serials into a horizontal list. Each focus or click on an item records its id, and
 * a click also sends "showSerialsMain" with that id. focus() later puts focus back on the recorded
 * item, if its row is laid out.
 */
package ag.tv.a24h.v3.main;

import ag.common.models.JObject;
import ag.common.models.VodSerials;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListHorizontal;
import ag.tv.a24h.v3.Fragmets.BaseFragment;
import ag.tv.a24h.views.SerialHolder;

import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AmediaTopFragment extends BaseFragment implements JObject.Loader {

    protected ListHorizontal mContent;
    protected ApiViewAdapter mChannelAdapter;
    /**
     * A boxed Long, so null can mean that no item has been selected yet.
     */
    protected Long ser_id ;

    public AmediaTopFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_amedia_top, container, false);
        init();
        mContent = mMainView.findViewById(R.id.topList);

        RecyclerView.LayoutManager mLayoutManager2 = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mContent.setLayoutManager(mLayoutManager2);

        // This fragment is the loader, so the results arrive in onLoad.
        VodSerials.loadTop(this);
        return mMainView;
    }

    @Override
    public void onLoad(JObject[] list) {

        // An empty result builds no adapter, so mChannelAdapter stays null.
        if (list.length == 0) return;
        mChannelAdapter = new ApiViewAdapter(list
                , new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {

                    // Every callback, focus or click, first sends "scrollToPos" with 0.
                    action("scrollToPos", 0);

                // For a redrawn, unselected view: if updateFocus returns true the event stops
                // here. Otherwise the view is marked selected and handled like a normal select.
                if (!view.isSelected()) { // после прорисовки восстанавливаем фокус
                    if (mChannelAdapter.updateFocus())
                        return;
                    view.setSelected(true);
                }
                // The id is recorded on focus as well as on click, so focus() returns to the last
                // item the user moved to.
                ser_id = item.getId();

                // item start here
                if (bClick == FocusType.click) {
                    action("showSerialsMain", item.getId());
                }
            }
        }, SerialHolder.class, list[0].getId(), false);
        mContent.setAdapter(mChannelAdapter);
    }

    @Override
    public boolean focus() {

        // ser_id stays null until the first select, and there is nothing to focus before then.
        if (ser_id == null) return false;
        // Returns false when the holder is not laid out, for example when it is scrolled off
        // screen.
        RecyclerView.ViewHolder vh = mContent.findViewHolderForItemId(ser_id);
        if (vh!=null) return vh.itemView.requestFocus();
        return false;

    }
}
