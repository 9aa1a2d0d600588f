/*
 * View holder for one channel row in the EPG. It shows the channel name and a resized logo, adds a
 * lock overlay to the image URL of inaccessible channels, and colours the name by whether the
 * channel is the one playing or is inaccessible. The adapter also serves as the key listener on
 * the row.
 */
package ag.tv.a24h.v3.Epg.holders;

import ag.common.models.Channels;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;

import android.graphics.Color;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class EpgChannelHolder extends JViewHolder {
    public static final String TAG = EpgChannelHolder.class.getSimpleName();
    protected static int r = R.layout.holder_epg_channel;
    public EpgChannelHolder(View itemView) {
        super(itemView);
    }

    public EpgChannelHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate(r, viewGroup, false));
        adapter = own;
        itemView.setOnKeyListener(own);
    }

    /**
     * Set by draw and read by updateState, so updateState must not run before the first draw.
     */
    protected Channels obj;

    int height;

    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);
        obj = (Channels) aObj;
        itemView.setTag(obj);
        TextView textView = (TextView) itemView.findViewById(R.id.cnlName);
        // The text view's tag remembers the last name shown, so the text is set again only when
        // the name changes.
        String oldname = (String) textView.getTag();

        if (oldname == null || !oldname.equals(obj.name)) {
            textView.setText(obj.name);
            textView.setTag(obj.name);
        }
        ImageView imageView = (ImageView) itemView.findViewById(R.id.vImage);
        String src = (String) imageView.getTag();
        String sImg = obj.img.url;
        if (sImg != null) {
            int x = GlobalVar.scaleVal(100);
            int y = GlobalVar.scaleVal(50);

            // e.g. with scaled sizes 100 and 50, "/res/a.png" becomes "/resize/100x50/res/a.png".
            sImg = sImg.replace("/res/", "/resize/" + x + "x" + y + "/res/");
            if (src == null || !src.equals(sImg)) {
                // The tag stores the URL before any lock segment is added, so the comparison above
                // always works on the resized URL without the overlay.
                imageView.setTag(sImg);
                if (sImg != null && !sImg.equals("")) {
                    // и добавляем замок если канал закрыт
                    if (!obj.access()) {
                        // e.g. "/resize/100x50/res/a.png" becomes
                        // "/ovr/lock/resize/100x50/res/a.png".
                        sImg = sImg.replace("/resize/", "/ovr/lock/resize/");
                    }
                    Log.i(TAG, "Channel-img:" + sImg);
                    Picasso.get()
                            .load(sImg)
                            .into(imageView);
                }
            }
        }
        updateState();
    }

    public void updateState() {
        TextView textView = (TextView) itemView.findViewById(R.id.cnlName);
        // The playing channel comes from the "channel" preference, with 1 used when none is
        // stored.
        final int channel_id = GlobalVar.GlobalVars().getPrefInt("channel", 1);

        if (channel_id == obj.id) {
            textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.play));
        } else {
            textView.setTextColor(Color.parseColor("#ffffff"));
        }
        // This check runs last, so the grey for an inaccessible channel overrides both the play
        // colour and white.
        if (!obj.access()) {
            textView.setTextColor(Color.parseColor("#777777"));
        }
    }
}
