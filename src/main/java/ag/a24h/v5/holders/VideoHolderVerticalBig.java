/*
 * Shows one video as a vertical card: the preview image, loaded through Picasso with a size
 * request appended to its URL, and the name text below it. The focus state changes the border
 * color and the name's opacity. draw ends by calling focus with the card's current focus state, so
 * a reused card matches whether it holds focus. The adapter given to the second constructor also
 * receives the card's key events.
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

public class VideoHolderVerticalBig extends JViewHolder {
    public final static String TAG = VodHolder.class.getSimpleName();
    public Video obj;
    public static int layoutId = R.layout.holder_v5_video_vertical_big;
    int fonSize; //размер шрифта

    public VideoHolderVerticalBig(View convertView) {
        super(convertView);
    }

    public VideoHolderVerticalBig(ViewGroup parent, ApiViewAdapter adapter) {
        this(parent==null ? null : LayoutInflater.from(parent.getContext()).inflate( R.layout.holder_v5_video_vertical_big, parent, false));
        this.adapter = adapter;
        itemView.setOnKeyListener(adapter);
    }

    @Override
    public void focus(final boolean set) {
        View bg = itemView.findViewById(R.id.ImgBorder);
        if (set) {
            // A focused card gets a light border and full opacity; #00ffffff has alpha 00, so
            // unfocused cards get a fully transparent border.
            bg.setBackgroundColor(Color.parseColor("#eeeeee"));
            itemView.findViewById(R.id.mainView).setAlpha(1);
            itemView.findViewById(R.id.guideName).setAlpha((float)1);
        } else {
            itemView.findViewById(R.id.guideName).setAlpha((float)0.5);
            bg.setBackgroundColor(Color.parseColor("#00ffffff"));
        }


    }

    @Override
    public void draw(JObject object) {
        super.draw(object);
        obj = (Video)object;

        ImageView vImage = itemView.findViewById(R.id.igView); //превью фото


        String url = obj.getImage();
        if (url!=null && !url.equals("")) {
            // A non-empty image URL gets a query asking for a cropped image of scaled width 250
            // and height 312, e.g. "img" becomes
            // "img?w=<scaleVal(250)>&h=<scaleVal(312)>&crop=true".
            url  = url + "?w=" + GlobalVar.scaleVal(250) + "&h=" + GlobalVar.scaleVal(312) + "&crop=true";
            Picasso.get().load(url).into(vImage);
            // This dimmed name is overridden by the focus call at the end of draw when the card is
            // focused.
            itemView.findViewById(R.id.guideName).setAlpha((float)0.5);
        }

        ((TextView)itemView.findViewById(R.id.guideName)).setText(obj.name);
        // Reapplies focus styling from the real focus state, since draw can run on a view that
        // already holds focus.
        focus(itemView.isFocused());
    }
}
