/*
 * View holder for one video as a horizontal card: draw loads a scaled, cropped image with Picasso
 * and sets the name, and focus switches between a light border at full opacity and a transparent
 * border with a half-faded name.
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
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class VideoHolderHorizontal extends JViewHolder {

    public static final String TAG = VodHolder.class.getSimpleName();
    /**
     * Layout resource for this holder, the same one the adapter constructor inflates.
     */
    public static int r = R.layout.holder_v5_video_horizontal;
    int fonSize;

    public Video obj;

    public VideoHolderHorizontal(View itemView) {
        super(itemView);
    }


    public VideoHolderHorizontal(ViewGroup parent, ApiViewAdapter adapter) {
        // Inflated without attaching so the RecyclerView can add the view itself; the adapter then
        // receives this card's key events.
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v5_video_horizontal, parent, false)) ;
        this.adapter = adapter;
        itemView.setOnKeyListener(adapter);
    }

    @Override
    public void focus(boolean foc) {
        View elem = itemView.findViewById(R.id.ImgBorder);
        // The unfocused branch sets the border colour to zero alpha and fades the name to half.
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
        String url = obj.getImage();
        if (url != null && !url.equals("")) {
            // Appends width 256 and height 142 through scaleVal plus a crop flag; a null or empty
            // url leaves the ImageView untouched.
            url += "?w="+GlobalVar.scaleVal(256)+"&h="+GlobalVar.scaleVal(142)+"&crop=true";

            Picasso.get().load(url).into(pict);
            itemView.findViewById(R.id.guideName).setAlpha(0.5f);
        }

        ((TextView)itemView.findViewById(R.id.guideName)).setText(obj.name);
    }

}
