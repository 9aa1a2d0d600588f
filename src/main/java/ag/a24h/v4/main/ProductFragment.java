/*
 * Shows a horizontal row of recommended programs from Users.recommended. The row is loaded 100 ms
 * after the view is created and again on "updateTop" and "channel" events. The fragment is its own
 * Program.Loader, so onLoad builds the adapter. ser_id tracks the last selected program, so
 * "selectFavorite" and focus() can return focus to it. At creation it also reads the activity's
 * launch intent for a global-search or "start" action and asks to open the matching program or
 * serial.
 */
package ag.a24h.v4.main;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Program;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.ProductGeneralHolder;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * рекомендуемые программы
 */
public class ProductFragment extends BaseFragment implements Program.Loader {
    /**
     * Id of the selected program. It is 0 until the first load, then the first item, then updated
     * on every select.
     */
    protected long ser_id = 0;
    protected ApiViewAdapter mProductAdapter;
    protected ListHorizontal mContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView  = inflater.inflate(R.layout.fragment_v4_fav_product, container, false); // основное тело
        init();

        mContent = mMainView.findViewById(R.id.topProduct);
        LinearLayoutManager llm = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mContent.setLayoutManager(llm);
        loadData();
        hasGlobalSearchIntent();

        return mMainView;
    }

    /**
     *  загрузка рекомендаций с задержкой
     */
    protected void loadData(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment is passed as the loader, so results arrive in onLoad or onError.
                Users.recommended(ProductFragment.this, 0);
            }
        },100);
    }


    @Override
    protected void onEvent(final String event, final long id, final Intent intent) {
        switch (event){
            case "selectFavorite":
                // Makes this adapter the active one, then focuses the selected row if it is laid
                // out.
                ApiViewAdapter.activeAdapter = mProductAdapter;
                JViewHolder viewHolder = (JViewHolder) mContent.findViewHolderForItemId(ser_id);
                if (viewHolder != null)
                    viewHolder.itemView.requestFocus();

                break;
            case "updateTop":
                loadData();
                break;
        case "channel":
            loadData();
            break;
        }
    }


    @Override
    public boolean focus() {
        // Returns false when the selected row is not laid out or focus is refused.
        RecyclerView.ViewHolder selectHolder = mContent.findViewHolderForItemId(ser_id);
        if (selectHolder!=null) {
            return selectHolder.itemView.requestFocus();
        }
        return false;
    }

    /**
     * идем через службу или классом быстрый поиск
     */
    private boolean hasGlobalSearchIntent() {
        Log.i("globalSearch", "hasGlobalSearchIntent");
        Intent intent = this.getActivity().getIntent();
        String intentAction = intent.getAction();
        String globalSearch = getString(R.string.global_search);

        //глобальный поиск
        Log.i("globalSearch:", (intentAction == null) ? "null" : intentAction);
        // For global search, the last path segment is "video" or "program" followed by a numeric
        // id. For example, "program42" gives substring(7) = "42", sent as showFirstProduct 42, and
        // "video17" sends showFirstSerials 17. Long.parseLong throws on a non-numeric rest.
        if(globalSearch.equalsIgnoreCase(intentAction)){
            Log.i("globalSearch:", "globalSearch.equalsIgnoreCase(intentAction)");
            Uri videoId = intent.getData();
            String videoId2 = videoId.getLastPathSegment();
            Log.i(globalSearch, "VideoId:" + videoId.toString());
            Log.i(globalSearch, "VideoId:" + videoId2);

            if(videoId2.indexOf("video") == 0){
                action("showFirstSerials", Long.parseLong(videoId2.substring(5)));
            }
            if(videoId2.indexOf("program") == 0){
                action("showFirstProduct", Long.parseLong(videoId2.substring(7)));
            }
            return true;
        } else if("start".equals(intentAction)){
            Log.i("startProduct:", "startProduct(intentAction)");
            // The "start" action opens the program given by the "video" long extra, or 0 if the
            // extra is absent.
            action(
                    "showFirstProduct",
                    intent.getLongExtra("video", 0));
            return true;
        }
        return false;
    }

    @Override
    public void onLoad(Program[] model) {
        // A null or empty result leaves the current adapter in place.
        if (model != null) {
            if (model.length > 0) {
                // Any select calls action("menuHide", 3), reports the row position through
                // "listPos" to set MenuFragment25's position icon, and stores the id. A click also
                // opens the product.
                ApiViewAdapter.onSelectItem select = new ApiViewAdapter.onSelectItem() {
                    @Override
                    public void select(View v, JObject item, FocusType type) {
                        action("menuHide", 3);
                        action("listPos", mProductAdapter.getPositionId(item.getId()));
                        ser_id = item.getId();
                        if (type == FocusType.click)//нажатие
                            action("showFirstProduct", item.getId());
                    }
                };
                ser_id = model[0].getId();
                mProductAdapter = new ApiViewAdapter<>(model, select, ProductGeneralHolder.class, ser_id, false);
                mContent.setAdapter(mProductAdapter);
            }
        }
    }

    @Override
    public void onError(int code, Message mes) {
    }
}
