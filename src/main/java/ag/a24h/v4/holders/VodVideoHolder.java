/*
 * Draws one episode tile: its title, a thumbnail, and either a progress bar or a watched marker.
 * On its first draw the holder registers itself with the activity as a frame, so call() can later
 * receive "vodVideo", "updateHistory" and "updateStream" actions. showHistory works out the bar
 * width from watched seconds against duration. It runs after each draw, each focus change and each
 * history update. Key events are not consumed here: focus() and dispatchKeyEvent both return
 * false.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.Common;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class VodVideoHolder extends JViewHolder implements Common {
    public static int r = R.layout.holder_v4_video_item;
    public final static String TAG = VodVideoHolder.class.getSimpleName();
    public Video.Episode obj;
    protected String key = null;
    protected int loadCount = 0;
    /**
     * The counter is static, so registration keys stay distinct across all holders even when their
     * views share an id; it only ever increases.
     */
    protected static int nKey = 0;

    protected Video.Episode playEpisode;


    public VodVideoHolder(View v) {
        super(v);
    }

    public VodVideoHolder(ViewGroup parent, ApiViewAdapter adapter) {
        this(parent == null ? null :
                LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_video_item, parent, false));

        this.adapter = adapter;
        itemView.setOnKeyListener(adapter);

    }

    @Override
    public void draw(JObject o) {
        super.draw(o);

        // key is set once, so a holder registers with the activity only on its first draw, however
        // often it is rebound. The activity must implement EventsHandler, or the cast throws.
        if (key == null) {
            nKey++;
            key = itemView.getId() + "_" + nKey;
            ((EventsHandler) WinTools.getActivity()).addFrame(key, this);
        }

        obj = (Video.Episode) o;

        TextView eName = itemView.findViewById(R.id.serName);
        eName.setText(obj.title);

        ImageView eIer = itemView.findViewById(R.id.igView);

        String simg = obj.img;

        if (simg != null && !simg.equals("")) {

            // This path segment is removed from the image URL before the size parameters are
            // appended.
            simg = simg.replace("tracks/v1-v2-v3-v4-a1/", "");

            int width = GlobalVar.scaleVal(250);
            int height = GlobalVar.scaleVal(136);

            loadCount = 0;

            simg += "?w=" + width + "&h=" + height;

            Log.i(TAG, "vimg:" + simg);

            ImageView(eIer, simg);
        }

        showHistory();
    }

    public void showHistory() {
        LinearLayout history = itemView.findViewById(R.id.history);

        if (obj.history != null) {

            // The float maths scales 250 by the watched fraction; for example, 600 s of a 1200 s
            // episode gives scaleVal(125.0f).
            int nWidth = GlobalVar.scaleVal(250.0f * obj.history.seconds / obj.duration);

            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) history.getLayoutParams();
            p.width = nWidth;
            history.setLayoutParams(p);

            Log.i(TAG, "newWidth: " + nWidth);

            // treat the episode as watched once 95% of it has been seen
            if (1.05 * obj.history.seconds >= obj.duration) {
                // For a 1200 s episode this branch starts at 1143 s, because 1.05 × 1143 =
                // 1200.15; the bar is hidden and the watched marker shown.
                history.setVisibility(View.GONE);
                itemView.findViewById(R.id.triangle).setVisibility(View.VISIBLE);
            } else {
                itemView.findViewById(R.id.triangle).setVisibility(View.GONE);
                history.setVisibility(View.VISIBLE);
            }

        } else {
            // With no history the bar width is zeroed and the marker hidden, so a reused holder
            // drops the previous episode's progress.
            history.getLayoutParams().width = 0;
            itemView.findViewById(R.id.triangle).setVisibility(View.GONE);

        }
    }

    /**
     * Thumbnail loading goes through this one protected method, which a subclass can override.
     */
    protected void ImageView(ImageView eIer, String simg) {
        Picasso.get().load(simg).into(eIer);
    }

    @Override
    public boolean focus() {
        return false;
    }

    @Override
    public void focus(boolean focus) {
        if (focus) {

            itemView.findViewById(R.id.itemBorder).setBackgroundColor(Color.parseColor("#eeeeee"));
        } else {

            itemView.findViewById(R.id.itemBorder).setBackgroundColor(Color.parseColor("#ff000000"));

        }

        // Progress is redrawn on every focus change as well as on each draw.
        showHistory();
    }

    @Override
    public void call(String action, long pos, JObject o) {
        switch (action) {
            case "vodVideo":
                Video v = (Video) o;
                // Stores the episode at index pos of the supplied video.
                playEpisode = v.get(pos);
                break;
            case "updateHistory":
                v = (Video) o;
                // Only the episode whose id matches this tile replaces obj, and the bar is
                // redrawn; the inner break leaves the loop, not the switch. With no match the tile
                // is left unchanged.
                for (Video.Episode e : v.episodes)
                    if( e.getId() == obj.getId() ) {
                        obj = e;
                        showHistory();
                        break;
                    }
                break;
            case "updateStream":
                // Here pos carries an episode id. A holder that has not drawn yet, or shows
                // another episode, returns without changes.
                if (obj == null || pos != obj.getId())
                    return;
                Video.Episode.Stream s = (Video.Episode.Stream) o;

                obj.history = s.history;
                showHistory();

                break;
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false leaves every key event to other handlers.
        return false;
    }
}
