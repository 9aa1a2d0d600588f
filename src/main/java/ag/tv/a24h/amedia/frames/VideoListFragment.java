/*
 * Shows the episodes of the current video's season in a horizontal RecyclerView and handles D-pad
 * navigation inside it. On a "vodVideo" event the base class first stores the video, then its
 * season is loaded and onLoad builds an ApiViewAdapter with that video as the active item.
 * Focusing an item sends "selectList"; clicking it sends "vodVideo" with the item's id, followed
 * by "hideList". "selectVideo" scrolls to the current video and focuses it, and while the list is
 * visible dispatchKeyEvent moves focus one item at a time through left() and right().
 */
package ag.tv.a24h.amedia.frames;

import ag.common.models.JObject;
import ag.common.models.VodSeasons;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.v3.Holders.VodVideoHolder;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class VideoListFragment extends VodFragment implements JObject.Loader, Common {

    protected RecyclerView mContent ;
    protected FrameLayout mVideoList;
    protected ApiViewAdapter mVideoAdapter;
    /**
     * Item last focused or clicked in the list; set by the adapter's select callback.
     */
    protected JObject current;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_video_list, container, false);
        mContent = (RecyclerView) mMainView.findViewById(R.id.VideoList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager( mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mContent.setLayoutManager(mLayoutManager);

        mVideoList = (FrameLayout) mMainView.findViewById(R.id.main);
        // Links the R.id.main FrameBaseLayout back to this fragment, if the layout has one.
        init();
        return mMainView;
    }

    @Override
    protected void onEvent(String sAction, long val, Intent intent) {
        super.onEvent(sAction, val, intent);
        switch (sAction){
            case "vodVideo":
                // Relies on super.onEvent having just set mVodVideo from val.
                VodSeasons vodSeason = VodSeasons.get(mVodVideo.vodSeason_id);
                vodSeason.Load(this);
                break;
            case "selectVideo":
                // RecyclerView finds holders by item id only when the adapter has stable ids; a
                // null result here also means the item is not laid out.
                JViewHolder vh = (JViewHolder) mContent.findViewHolderForItemId( mVodVideo.getId() );
                if( vh == null && mVideoAdapter != null){
                    // If the item is off screen, scroll to its adapter position and look again; if
                    // the holder is still null, focus does not change. Before the first season
                    // load mVideoAdapter is null and only the first lookup runs.
                    long pos = mVideoAdapter.getPositionId(mVodVideo.getId());
                    mContent.scrollToPosition((int) pos);
                    vh = (JViewHolder) mContent.findViewHolderForItemId( mVodVideo.getId() );
                }
                if( vh != null){
                    vh.itemView.requestFocus();
                }
                break;
            case "showList":
                action( "selectVideo", 0 );
                break;
            case "hideList":
                break;
            default:
        }
    }

    @Override
    public void onLoad(final JObject[] list) {
        // A new adapter is built on every load, with the current video's id narrowed to int;
        // left() and right() read the active position back through getActive().
        mVideoAdapter = new ApiViewAdapter( list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select( View view, JObject item, FocusType bClick) {
                current = item;
                action( "selectList",0);
                // A plain focus change only reports "selectList"; a click also switches the player
                // to the item and closes the list.
                if( bClick == FocusType.click){
                    action( "vodVideo", current.getId() );
                    action( "hideList",0);
                }
            }
        }, VodVideoHolder.class, (int) mVodVideo.getId(), false);
        mContent.setAdapter(mVideoAdapter);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        // A hidden list handles no keys. While visible, every key-down except up and down is
        // consumed, even when left() or right() cannot move; key-up events are never consumed.
        if( mVideoList.getVisibility() == View.VISIBLE ){
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                result = true;
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        result = false;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        right();
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        left();
                        break;
                    default:
                        result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean focus(){
        return false;
    }

    protected void left(){
        ApiViewAdapter adapter =  (ApiViewAdapter) mContent.getAdapter();
        int active = adapter.getActive();
        // From active 5, focus moves to item 4 and the list scrolls to position 2 so earlier items
        // come into view. If item 4 is not laid out, only the scroll happens, and only when active
        // is above 2. At position 0 nothing happens.
        if( active > 0){
            JViewHolder vh= (JViewHolder) mContent.findViewHolderForAdapterPosition(active -1);
            if( vh != null) {
                vh.itemView.requestFocus();
                mContent.scrollToPosition(active -3 );
            } else if( active > 2){
                mContent.scrollToPosition(active -3 );
            }
        }
    }

    protected void right(){
        ApiViewAdapter adapter =  (ApiViewAdapter) mContent.getAdapter();
        int active = adapter.getActive();
        // Mirror of left(): with 20 items and active 5, focus moves to 6 and the list scrolls to
        // 8. A bare scroll needs at least four items after active, and the last item does nothing.
        if( active < adapter.getItemCount()-1){
            JViewHolder vh = (JViewHolder) mContent.findViewHolderForAdapterPosition(active + 1);
            if( vh != null) {
                vh.itemView.requestFocus();
                mContent.scrollToPosition(active +3 );
            } else if ( active < adapter.getItemCount() - 4){
                mContent.scrollToPosition(active +3 );
            }
        }
    }

}
