/*
 * View holder for one video as a promo card that shows only its cover image; focus switches
 * between a light border at full opacity and a transparent border with a half-faded name.
 */
package ag.a24h.v5.holders;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.v4.holders.VodHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class VideoHolderPromo extends JViewHolder {

    public static final String TAG = VodHolder.class.getSimpleName();
    public static int r = R.layout.holder_v5_video_promo;
    int fonSize;

    public Video obj;

    public VideoHolderPromo(View itemView) {
        super(itemView);
    }


    public VideoHolderPromo(ViewGroup parent, ApiViewAdapter adapter) {
        // Inflated without attaching so the RecyclerView adds the view; the adapter receives the
        // card's key events.
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v5_video_promo, parent, false)) ;
        this.adapter = adapter;
        itemView.setOnKeyListener(adapter);
    }

    @Override
    public void focus(boolean foc) {
        View elem = itemView.findViewById(R.id.ImgBorder);
        // Only the focused branch sets mainView's alpha, to 1.
        if (foc) {
            elem.setBackgroundColor(Color.parseColor("#eeeeee"));
            itemView.findViewById(R.id.mainView).setAlpha(1f);
            itemView.findViewById(R.id.guideName).setAlpha(1f);
        } else {
            itemView.findViewById(R.id.guideName).setAlpha(0.5f);
            elem.setBackgroundColor(Color.parseColor("#00ffffff"));
        }

    }

    @Override
    public void draw(JObject o) {
        super.draw(o);
        obj = (Video) o;

        ImageView pict = (ImageView)itemView.findViewById(R.id.igView);
        // Uses the cover image at 174 by 264 through scaleVal; unlike the other holders it sets no
        // name text and does not reapply focus styling after binding.
        String url = obj.getImage("cover");
        if (url != null && !url.equals("")) {
            url += "?w="+GlobalVar.scaleVal(174)+"&h="+GlobalVar.scaleVal(264)+"&crop=true";

            Picasso.get().load(url).into(pict);
        }
    }

}
