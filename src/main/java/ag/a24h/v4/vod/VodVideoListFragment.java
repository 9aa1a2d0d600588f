/*
 * Shows the episodes of one season of a video as a horizontal list and keeps keyboard focus on the
 * current episode. A "vodVideo" event with a non-zero id stores the video and that episode, sets
 * the title and calls load() to build the adapter. Selection events then find the episode's row,
 * scroll to it if needed and retry every 10 ms until the row accepts focus. Key presses go through
 * dispatchKeyEvent only while the list container is visible. Left and right step focus one row
 * away from the adapter's active position.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.VodVideoHolder;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

@SuppressWarnings("unused")
public class VodVideoListFragment extends BaseFragment {
    protected ListHorizontal mContent;
    protected FrameLayout mVideoList;
    protected ApiViewAdapter mVideoAdapter;
    /**
     * Set by the adapter callback to the row the user last focused or clicked, as distinct from
     * episode, which comes from the incoming event.
     */
    protected Video.Episode current;
    protected Video mVodVideo;
    /**
     * Assigned only in the branch that then calls load(), so whenever it is non-null mVideoAdapter
     * has also been built.
     */
    protected Video.Episode episode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_vod_video_list, container, false);
        mContent = mMainView.findViewById(R.id.VideoList);

        LinearLayoutManager llm = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mContent.setLayoutManager(llm);

        mVideoList = mMainView.findViewById(R.id.main);

        init();

        return mMainView;
    }

    @Override
    protected void onEvent(String action, long id, Intent data) {
        super.onEvent(action, id, data);
        switch (action){
            case "vodVideo":
                mVodVideo = (Video) data.getSerializableExtra("obj");
                String title = mVodVideo.name;
                // With id 0 only the title is set to the video name, and no list is loaded.
                // Example: season 2 gives the name, then ". 2 " and the lowercased season label.
                if( id!=0 ){
                    episode = mVodVideo.get(id);
                    if( episode.season > 0 ){
                        title += ". "+ episode.season + " "+ getString(R.string.season).toLowerCase();
                    }
                    load();
                }
                ((TextView) mMainView.findViewById(R.id.title)).setText(title);
                break;

            case "returnProduct":
                // With no video loaded yet there is no row to return to, so the first view is
                // shown instead.
                if( mVodVideo==null )
                    action("showFirstView", 0);
                else
                    this.action("selectVideo", 0);
                break;

            case "needSelectList":
            case "needSelectList2":
            case "selectVideo":
                // Does nothing until a video with an episode has arrived.
                if( episode!=null ) {
                    JViewHolder hView = (JViewHolder) mContent.findViewHolderForItemId(episode.getId());
                    if( hView==null ){
                        // Если не нашли во View, то ищем в списке
                        long pos = mVideoAdapter.getPositionId(episode.getId());

                        mContent.scrollToPosition((int)pos);
                        hView = (JViewHolder) mContent.findViewHolderForItemId(episode.getId());
                    }
                    // retry shortly if the item is not laid out yet or could not take focus
                    if (hView == null || !hView.itemView.requestFocus()) {
                        // Re-sends selectVideo, so this repeats every 10 ms until a holder exists
                        // and takes focus.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                action("selectVideo", 0);
                            }
                        }, 10L);
                    }
                }
                break;

            case "showList":
                action("selectVideo", 0);
                break;
        }
    }

    public void load(){
        // Only the episodes of the chosen episode's season are listed, so this needs mVodVideo and
        // episode set first.
        Video.Episode list[] = mVodVideo.getList(episode.season);

        mVideoAdapter = new ApiViewAdapter(list,
                new ApiViewAdapter.onSelectItem(){
                    @Override
                    public void select(View view, JObject track, FocusType type) {

                        current = (Video.Episode) track;
                        // Every focus change reports selectList. Only a click also sends the
                        // chosen episode id with the video and hides the list.
                        action("selectList", 0);

                        if( type== FocusType.click ){
                            action("vodVideo",current.getId(), mVodVideo);
                            action("hideList", 0);
                        }
                    }
                },
                VodVideoHolder.class,
        episode.getId(), false
        );
        mContent.setAdapter(mVideoAdapter);

        mContent.setDelegate(new  ListHorizontal.Delegate(){
            @Override
            public boolean onLeft(long e) {
                return false;
            }

            @Override
            public boolean onRight(long e) {
                return false;
            }

            @Override
            public boolean onUp(long e) {
                // Up leaves the list by asking for the seek line and consumes the key. The other
                // directions return false and are left to the list.
                VodVideoListFragment.this.action("showSeekLine", 4);
                return true;
            }

            @Override
            public boolean onDown(long e) {
                return false;
            }
        });
    }

    @Override
    public boolean focus() {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // While the list is hidden, no keys are consumed here.
        if( mVideoList.getVisibility()!=View.VISIBLE ) return false;

        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        } else {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    action("showSeekLine", 4);
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return false;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    left();
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    right();
                    break;

                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    action("showSeekLine", event.getKeyCode());
                    break;
            }
            // Every key-down not returned earlier, including unlisted keys, is consumed.
            return true;
        }
    }

    /**
     * Focuses the row before the active one if it is laid out. Otherwise, when pos > 2, it only
     * scrolls three rows back so that a later press finds the holder. Example: pos 5 with row 4
     * not laid out scrolls to 2 and leaves focus unchanged.
     */
    protected void left(){
        ApiViewAdapter ad = (ApiViewAdapter) mContent.getAdapter();
        int pos = ad.getActive();
        if( pos>0 ){
            JViewHolder holder = (JViewHolder) mContent.findViewHolderForAdapterPosition(pos-1);
            if( holder!=null ) {
                holder.itemView.requestFocus();
                mContent.scrollToPosition(pos-3);
            } else if( pos>2 ){
                mContent.scrollToPosition(pos-3);
            }

        }
    }

    /**
     * Mirrors left(). The fallback scroll to pos+3 runs only while pos+3 stays at or below the
     * second-to-last row. Example: with 10 rows and pos 5, it scrolls to 8.
     */
    protected void right(){
        ApiViewAdapter ad = (ApiViewAdapter) mContent.getAdapter();
        int pos = ad.getActive();
        if( pos<ad.getItemCount()-1 ){
            JViewHolder holder = (JViewHolder) mContent.findViewHolderForAdapterPosition(pos+1);
            if( holder!=null ) {
                holder.itemView.requestFocus();
                mContent.scrollToPosition(pos+3);
            } else if( pos<ad.getItemCount()-4 ){
                mContent.scrollToPosition(pos+3);
            }
        }
    }
}
