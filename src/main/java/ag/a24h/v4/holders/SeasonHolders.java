/*
 * Renders one season as a title above a horizontal list of its episodes, each drawn by
 * VodVideoHolder through a nested ApiViewAdapter. draw rebuilds the layout manager, adapter and
 * key delegate every time it runs. nCurrentVideo remembers the last episode reported as selected.
 * focusItem and focusEpisode move focus to an episode and retry on a Handler until its holder
 * exists. Up and down moves are forwarded to the outer adapter's delegate under the season id, so
 * the outer list can switch seasons; left and right are never handled here.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;

import android.app.Activity;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SeasonHolders extends JViewHolder {
    public static int r = R.layout.holder_v4_season;
    public Video.Season obj;
    int fonSize;
    protected ListHorizontal videoList;
    protected JObject[] listVideo;
    protected ApiViewAdapter mVideoAdapter;
    /**
     * Zero means no episode has been chosen. The value is set in the select callback when an
     * already selected item is reported.
     */
    protected long nCurrentVideo = 0;


    public SeasonHolders(View v) {
        super(v);
    }

    public SeasonHolders(ViewGroup parent, ApiViewAdapter adapter) {
        this(parent == null ? null :
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_v4_season, parent, false));
        this.adapter = adapter;
        itemView.setOnKeyListener(adapter);

    }

    /**
     * An nCurrentVideo of 0 means no episode was picked, so position 0 gets focus. If the holder
     * is not laid out or refuses focus, the list scrolls to that episode and this retries every 50 ms
     * with no limit.
     */
    public void focusItem() {
        JViewHolder v = nCurrentVideo == 0 ? (JViewHolder) videoList.findViewHolderForAdapterPosition(0) :
                (JViewHolder) videoList.findViewHolderForItemId(nCurrentVideo);

        if (v == null || !v.itemView.requestFocus()) {
            int pos = 0;
            // The scan keeps the last matching index. If nothing matches, or no episode was
            // picked, pos stays 0.
            for (int i = 0; nCurrentVideo != 0 && i < listVideo.length; i++)
                if (listVideo[i].getId() == nCurrentVideo) pos = i;
            videoList.scrollToPosition(pos);
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    focusItem();
                }
            }, 50);
        }
    }

    /**
     * Retries every 100 ms, with no limit, until a holder for the id is bound. Unlike focusItem it
     * never scrolls, so the episode has to come into view some other way.
     */
    public void focusEpisode(long id) {
        JViewHolder jv = (JViewHolder) videoList.findViewHolderForItemId(id);
        if( jv != null ) {
            jv.itemView.requestFocus();
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusEpisode(id);
                }
            }, 100);
        }
    }

    @Override
    public void draw(JObject o) {
        super.draw(o);
        obj = (Video.Season) o;

        TextView title = itemView.findViewById(R.id.name);
        // The title is the season id followed by the localized season word. It is left blank
        // unless n is positive.
        String name = obj.getId() + " " + WinTools.getString(R.string.season);
        title.setText(obj.n > 0?name:"");

        videoList = itemView.findViewById(R.id.itemList);

        Activity activity = WinTools.getActivity();

        LinearLayoutManager llm = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        videoList.setLayoutManager(llm);

        listVideo = obj.episodes();

        // Every callback first calls actionMain with "productListShow". An item that is not yet
        // selected only refreshes focus. A selected item records its id, and a click on it also
        // starts playback through "playVod". The initial selection is the first episode's id, or 0
        // for an empty season.
        mVideoAdapter = new ApiViewAdapter(listVideo, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject o, FocusType focusType) {
                GlobalVar.GlobalVars().actionMain("productListShow", 0);
                if (!view.isSelected()) {
                    mVideoAdapter.updateFocus();
                } else {
                    nCurrentVideo = o.getId();
                    if (focusType == FocusType.click)
                        GlobalVar.GlobalVars().action("playVod", o.getId());
                }
            }
        }, VodVideoHolder.class, listVideo.length > 0 ? listVideo[0].getId() : 0, false );
        videoList.setAdapter(mVideoAdapter);

        // The delegate is installed only when the outer adapter has one; otherwise the list keeps
        // its default key handling.
        if (adapter.delegate != null)
            videoList.setDelegate(new ListHorizontal.Delegate() {
                @Override
                public boolean onUp(long id) {
                    // The season id is passed instead of the episode id, so the outer delegate
                    // sees which season row the move left.
                    return adapter.delegate.onUp(obj.getId());
                }

                @Override
                public boolean onDown(long id) {
                    return adapter.delegate.onDown(obj.getId());
                }

                @Override
                public boolean onLeft(long id) {
                    return false;
                }

                @Override
                public boolean onRight(long id) {
                    return false;
                }
            });

    }

}
