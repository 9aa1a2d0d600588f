/*
 * View holder for one video as a vertical poster card, styled like the large horizontal card but
 * with a 148 by 208 image. focus reshapes the name's text area and border, and draw loads the
 * image, sets the name and reapplies focus for the view's current state.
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

public class VideoHolderVertical extends JViewHolder {

    public static final String TAG = VodHolder.class.getSimpleName();
    public static int r = R.layout.holder_v5_video_vertical;
    int fonSize;

    public Video obj;

    public VideoHolderVertical(View itemView) {
        super(itemView);
    }


    public VideoHolderVertical(ViewGroup parent, ApiViewAdapter adapter) {
        // Inflated without attaching so the RecyclerView adds the view; the adapter receives the
        // card's key events.
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v5_video_vertical, parent, false)) ;
        this.adapter = adapter;
        itemView.setOnKeyListener(adapter);
    }

    @Override
    public void focus(boolean foc) {
        View elem = itemView.findViewById(R.id.ImgBorder);



        // When focused: light border, full opacity, the name selected, and the text area flush
        // with no padding or margin.
        if (foc) {
            elem.setBackgroundColor(Color.parseColor("#eeeeee"));
            itemView.findViewById(R.id.mainView).setAlpha(1f);
            itemView.findViewById(R.id.guideName).setAlpha(1f);
            itemView.findViewById(R.id.guideName).setSelected(true);




            // textBorder's parent must be a LinearLayout for this cast; setLayoutParams applies
            // the changed margins.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemView.findViewById(R.id.textBorder).getLayoutParams();
            itemView.findViewById(R.id.textBorder).setPadding(0,0,0,0);
            layoutParams.setMargins(GlobalVar.scaleVal(0), GlobalVar.scaleVal(0), GlobalVar.scaleVal(0), 0);
            ((RelativeLayout)itemView.findViewById(R.id.textBorder)).setLayoutParams(layoutParams);

            elem.setPadding(GlobalVar.scaleVal(4), GlobalVar.scaleVal(4), GlobalVar.scaleVal(4), GlobalVar.scaleVal(4));


        } else {
            // When unfocused: the name is deselected and faded, and the border turns transparent.
            itemView.findViewById(R.id.guideName).setSelected(false);

            itemView.findViewById(R.id.guideName).setAlpha(0.5f);
            elem.setBackgroundColor(Color.parseColor("#00ffffff"));



            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemView.findViewById(R.id.textBorder).getLayoutParams();
            itemView.findViewById(R.id.textBorder).setPadding(0, GlobalVar.scaleVal(4), 0, 0);
            // Insets the text area 4 units at each side and pulls it up 4 units, with matching top
            // padding.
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
            // Asks for a 148 by 208 crop through scaleVal; a null or empty url skips loading.
            url += "?w="+GlobalVar.scaleVal(148)+"&h="+GlobalVar.scaleVal(208)+"&crop=true";

            Picasso.get().load(url).into(pict);
            itemView.findViewById(R.id.guideName).setAlpha(0.5f);
        }

        ((TextView)itemView.findViewById(R.id.guideName)).setText(obj.name);
        // Reapplies focus styling after each bind so the card matches its current focus state.
        focus(itemView.isFocused());
    }

}
