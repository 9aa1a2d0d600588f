/*
 * View holder for one video as a large horizontal card whose name line and border change shape
 * with focus. draw loads the cropped image and sets the name, then calls focus with the view's
 * current focus state, so a card bound again matches whether it holds focus.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class VideoHolderHorizontalBig extends JViewHolder {

    public static final String TAG = VodHolder.class.getSimpleName();
    public static int r = R.layout.holder_v5_video_horizontal_big;
    int fonSize;

    public Video obj;

    public VideoHolderHorizontalBig(View itemView) {
        super(itemView);
    }


    public VideoHolderHorizontalBig(ViewGroup parent, ApiViewAdapter adapter) {
        // Inflated without attaching so the RecyclerView adds the view; the adapter receives the
        // card's key events.
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v5_video_horizontal_big, parent, false)) ;
        this.adapter = adapter;
        itemView.setOnKeyListener(adapter);
    }

    @Override
    public void focus(boolean foc) {
        View elem = itemView.findViewById(R.id.ImgBorder);



        // When focused: light border, full opacity, the name marked selected, and the text area
        // pulled flush with no padding or margin.
        if (foc) {
            elem.setBackgroundColor(Color.parseColor("#eeeeee"));
            itemView.findViewById(R.id.mainView).setAlpha(1f);
            itemView.findViewById(R.id.guideName).setAlpha(1f);
            itemView.findViewById(R.id.guideName).setSelected(true);




            // The cast requires textBorder's parent to be a LinearLayout; setLayoutParams is
            // called again so the changed margins take effect.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemView.findViewById(R.id.textBorder).getLayoutParams();
            itemView.findViewById(R.id.textBorder).setPadding(0,0,0,0);
            layoutParams.setMargins(GlobalVar.scaleVal(0), GlobalVar.scaleVal(0), GlobalVar.scaleVal(0), 0);
            ((RelativeLayout)itemView.findViewById(R.id.textBorder)).setLayoutParams(layoutParams);

            // The border keeps 4 units of padding on every side in both states, so the image does
            // not shift when focus changes.
            elem.setPadding(GlobalVar.scaleVal(4), GlobalVar.scaleVal(4), GlobalVar.scaleVal(4), GlobalVar.scaleVal(4));


        } else {
            // When unfocused: the name is deselected and faded to half, the border turns
            // transparent, and the text area is inset 4 units at the sides with a -4 top margin
            // and 4 units of top padding.
            itemView.findViewById(R.id.guideName).setSelected(false);

            itemView.findViewById(R.id.guideName).setAlpha(0.5f);
            elem.setBackgroundColor(Color.parseColor("#00ffffff"));
            elem.setPadding(GlobalVar.scaleVal(4), GlobalVar.scaleVal(4), GlobalVar.scaleVal(4), GlobalVar.scaleVal(4));



            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemView.findViewById(R.id.textBorder).getLayoutParams();
            itemView.findViewById(R.id.textBorder).setPadding(0, GlobalVar.scaleVal(4), 0, 0);
            layoutParams.setMargins(GlobalVar.scaleVal(4), GlobalVar.scaleVal(-4), GlobalVar.scaleVal(4), 0);
            ((RelativeLayout)itemView.findViewById(R.id.textBorder)).setLayoutParams(layoutParams);

        }

    }

    @Override
    public void draw(JObject o) {
        super.draw(o);
        obj = (Video) o;

        ImageView pict = (ImageView)itemView.findViewById(R.id.igView);
        String url = obj.getImage();
        if (url != null && !url.equals("")) {
            // Requests the same 256 by 142 crop as the small horizontal card.
            url += "?w="+GlobalVar.scaleVal(256)+"&h="+GlobalVar.scaleVal(142)+"&crop=true";

            Picasso.get().load(url).into(pict);
            itemView.findViewById(R.id.guideName).setAlpha(0.5f);
        }

        ((TextView)itemView.findViewById(R.id.guideName)).setText(obj.name);
        // Reapplies focus styling after each bind so the text area and border match the view's
        // current focus.
        focus(itemView.isFocused());
    }

}
