/*
 * Shows a promotion banner tile. draw casts its item to Promotion and loads the banner through
 * Glide at a scaled 380 by 190, with no crop flag. focus switches the background between light and
 * fully transparent. action sends an "event" broadcast with an optional id, in the same way as the
 * search holder.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Promotion;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class TopVodHolder extends JViewHolder {

    public final static String TAG = TopVodHolder.class.getSimpleName();
    public static int r = R.layout.holder_v4_top_vod;
    public Promotion obj;
    int fonSize;


    public TopVodHolder(View v) {
        super(v);
    }

    public TopVodHolder(ViewGroup parent, ApiViewAdapter adapter) {
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_top_vod, parent, false));
        this.adapter = adapter;
        itemView.setOnKeyListener(adapter);

    }

    @Override
    public void focus(boolean focus) {
        if (focus) {
            itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
        } else {
            // Alpha 00 makes this white fully transparent, so an unfocused tile shows whatever
            // lies behind it.
            itemView.setBackgroundColor(Color.parseColor("#00ffffff"));
        }
    }


    @Override
    public void draw(JObject o) {
        super.draw(o);
        obj = (Promotion) o;

        ImageView eIer = itemView.findViewById(R.id.igView);
        String simg = obj.banner;
        if (simg != null && !simg.equals("")) {


            // Clearing the image first keeps a reused holder from showing the previous banner
            // while the new one loads.
            eIer.setImageBitmap(null);
            eIer.setDrawingCacheEnabled(true);

            // Width and height go through GlobalVar.scaleVal before being appended as query
            // parameters.
            simg += "?w=" + GlobalVar.scaleVal(380) + "&h=" + GlobalVar.scaleVal(190);
            Log.i(TAG, "simg:" + simg);

            Glide
                    .with(eIer.getContext())
                    .asBitmap()
                    .load(simg)
                    .into(eIer);
        }
    }

    protected void action(String action, long id) {
        Intent intent = new Intent("event");
        intent.putExtra("action", action);
        if (id >= 0)
            intent.putExtra("value", id);
        GlobalVar.GlobalVars().content().sendBroadcast(intent);
    }

}
