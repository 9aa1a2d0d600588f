/*
 * Binds a Channels item to a row in the channel list. The name text is built from the
 * channels_list string with the channel id and name. A small logo is loaded through a rewritten
 * resize URL, and updateState colours the name to show the current channel and channels without
 * access. Tags on the text and image views keep the last name and URL, so unchanged content is not
 * set again on rebind.
 */
package ag.tv.a24h.views;

import ag.common.models.Channels;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class ChannelHolder extends JViewHolder {
    public static final String TAG = ChannelHolder.class.getSimpleName();

    protected static int layoutRes = R.layout.channels_item;
    protected Channels obj;
    int height;
    public ChannelHolder(View itemView) {
        super(itemView);
        layoutRes = R.layout.catalog_item;
    }

    public ChannelHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.channels_item, viewGroup, false));
        adapter = own;

        Display mDisplay = ((Activity) itemView.getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        mDisplay.getSize(size);
        int dw = size.x;
        int dh = size.y;
        if ( dw >= dh) dw = dh;
        height = dw;

        // Key presses on the row are handled by the owning adapter.
        itemView.setOnKeyListener(own);
    }

    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);
        obj = (Channels) aObj;
        itemView.setTag(obj);

        TextView textView   = itemView.findViewById(R.id.cnlName);
        // The tag holds the last name shown, so the formatted text is rebuilt only when the name
        // changes.
        String oldname = (String) textView.getTag();
        if(oldname==null || !oldname.equals(obj.name)){
            textView.setText(itemView.getResources().getString(R.string.channels_list, obj.id, obj.name));
            textView.setTag(obj.name);
        }

        ImageView imageView = itemView.findViewById(R.id.vImage);
        String src = (String) imageView.getTag();
        String sImg = obj.img.url;
        if(sImg != null){
            // A "/resize/106x60" segment is inserted before "/res/", so ".../res/a.png" becomes
            // ".../resize/106x60/res/a.png". A URL without "/res/" is left unchanged.
            sImg = sImg.replace("/res/","/resize/106x60/res/");

            if(src==null || !src.equals(sImg)){
                imageView.setTag(sImg);

                // The logo box is a twelfth of the shorter screen side, with width 4/3 of that.
                // Integer division applies, so a height of 1080 gives h 90 and w 120.
                int h = height / 12;
                int w = h / 3 * 4;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
                imageView.setLayoutParams(layoutParams);
                if(sImg!=null && !sImg.equals("")) {
                    // Without access, "/ovr/lock" goes before "/resize/", giving
                    // ".../ovr/lock/resize/106x60/res/a.png". The tag still holds the URL without
                    // the lock segment.
                    if(!obj.access()) sImg = sImg.replace("/resize/","/ovr/lock/resize/");

                    Log.i(TAG, "IMG:" + sImg);

                    Picasso
                            .get()
                            .load(sImg)
                            .into(imageView);
                }
            }
        }

        updateState();
    }

    /**
     * Reads the "channel" preference, default 1. The matching channel gets the play colour and all
     * others white. The grey for channels without access is set last, so it overrides both. obj
     * must have been set by draw.
     */
    public void updateState() {
        TextView textView = itemView.findViewById(R.id.cnlName);

        int channel_id = GlobalVar.GlobalVars().getPrefInt("channel",1);
        if(channel_id == obj.id)
            textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.play));
        else
            textView.setTextColor(Color.parseColor("#ffffff"));

        if(!obj.access())
            textView.setTextColor(Color.parseColor("#777777"));
    }
}
