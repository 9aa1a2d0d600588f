/*
 * Draws a video tile with a thumbnail and a name. draw sizes the image request from the display
 * density and dims the name. focus brightens the border and restores full alpha when the tile
 * gains focus; losing focus clears the border and dims the name again.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class VodHolder extends JViewHolder {

    public final static String TAG = VodHolder.class.getSimpleName();
    public static int r = R.layout.holder_v4_vod;
    public Video obj;
    int fonSize;


    public VodHolder(View v) {
        super(v);
    }

    public VodHolder(ViewGroup parent, ApiViewAdapter adapter) {
        this(parent == null ? null :
                LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.holder_v4_vod, parent, false));

        this.adapter = adapter;
        itemView.setOnKeyListener(adapter);

    }

    @Override
    public void focus(boolean focus) {
        // The border view's colour carries the focus state, light when focused and transparent
        // otherwise.
        final View v = itemView.findViewById(R.id.ImgBorder);
        if (focus) {

            v.setBackgroundColor(Color.parseColor("#eeeeee"));
            itemView.findViewById(R.id.mainView).setAlpha(1f);
            itemView.findViewById(R.id.guideName).setAlpha(1f);
        } else {

            itemView.findViewById(R.id.guideName).setAlpha(0.5f);

            v.setBackgroundColor(Color.parseColor("#00ffffff"));

        }
    }

    @Override
    public void draw(JObject o) {
        super.draw(o);
        obj = (Video) o;

        ImageView eIer = itemView.findViewById(R.id.igView);
        String simg = obj.getImage();
        if (simg != null && !simg.equals("")) {

            eIer.setImageBitmap(null);
            eIer.setDrawingCacheEnabled(true);

            // Density converts the 250 by 136 dp tile to pixels; at density 2 the request is
            // w=500&h=272, and Math.round handles fractional densities such as 1.5 (375 by 204).
            float fDensity = itemView.getResources().getDisplayMetrics().density;
            simg += "?w=" + Math.round(250 * fDensity) + "&h=" + Math.round(136 * fDensity) + "&crop=true";
            Log.i(TAG, "screen:" + simg);
            Picasso.get().load(simg).into(eIer);

            // The name starts dimmed whenever an image is present, so a freshly drawn tile looks
            // unfocused until focus(true) runs.
            itemView.findViewById(R.id.guideName).setAlpha(0.5f);

        }
        TextView eTv = itemView.findViewById(R.id.guideName);
        eTv.setText(obj.name);
    }
}
