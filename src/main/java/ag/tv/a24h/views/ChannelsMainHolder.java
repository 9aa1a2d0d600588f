/*
 * Binds a Channels item to a large channel card: name, resized logo, a live snapshot preview and
 * the guide entry airing at the snapshot time. draw fills the name and logo, then calls
 * updateState, which colours the name and calls updateImage. updateImage starts a bitmap download
 * for the snapshot and requests that day's guide, whose entries go to Search. nTask holds the
 * running download, so each refresh cancels the previous one.
 */
package ag.tv.a24h.views;

import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;

import android.graphics.Bitmap;
import android.graphics.Color;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class ChannelsMainHolder extends JViewHolder {
    public static final String TAG = ChannelHolder.class.getSimpleName();

    protected static int layoutRes = R.layout.holder_channel_big;
    /**
     * Pending snapshot download. It is cancelled when updateImage runs again and cleared once a
     * bitmap arrives.
     */
    protected DownloadBitmapTask nTask;
    protected Channels obj;

    public ChannelsMainHolder(View itemView) {
        super(itemView);
    }

    public ChannelsMainHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_channel_big, viewGroup, false));
        adapter = own;
    }

    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);
        obj = (Channels) aObj;
        itemView.setTag(obj);

        TextView textView   = itemView.findViewById(R.id.cnlName);
        textView.setText(obj.name);

        ImageView imageView = itemView.findViewById(R.id.cnlIcon);
        String src = (String) imageView.getTag();
        String sImg = obj.img.url;
        ((TextView)itemView.findViewById(R.id.gdnName)).setText("");
        ((TextView)itemView.findViewById(R.id.gdnTime)).setText("");
        // The old bitmap is dropped whenever the logo URL changes, so a recycled card does not
        // show another channel's logo while Picasso loads.
        if (sImg == null || !sImg.equals(src)) imageView.setImageBitmap(null);
        if(sImg != null) {
            if (src == null || !src.equals(sImg)) {
                imageView.setTag(sImg);
                // Width is 3/4 of the scaled height with integer division. If scaleVal returns
                // 100, the segment is "/resize/75x100/res/".
                int h = GlobalVar.scaleVal(100);
                int w = h / 4 * 3;
                sImg = sImg.replace("/res/", "/resize/" + w + "x" + h + "/res/");

                Log.i(TAG, sImg);

                if (sImg != null && !sImg.equals("")) {
                    // Channels without access get "/ovr/lock" before "/resize/" in the logo URL.
                    if(!obj.access()) sImg = sImg.replace("/resize/","/ovr/lock/resize/");
                    Picasso
                            .get()
                            .load(sImg)
                            .into(imageView);
                }
            }
        }
        updateState();
    }

    public void updateState() {
        TextView textView = itemView.findViewById(R.id.cnlName);

        int channel_id = GlobalVar.GlobalVars().getPrefInt("channel",1);
        if(channel_id == obj.id)
            textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.play));
        else
            textView.setTextColor(Color.parseColor("#ffffff"));

        if(!obj.access())
            textView.setTextColor(Color.parseColor("#777777"));

        // Each state refresh also starts a new snapshot download and guide request.
        updateImage();
    }

    public void updateImage(){
        ImageView  imageView = itemView.findViewById(R.id.preview);

        // snapshot port depends on the current stream mode
        VideoMods mVideoMode = GlobalVar.GlobalVars().videoMode();
        long port = mVideoMode == VideoMods.UDP ? 1930 : 1931;
        // Snapshot time in Unix seconds: now minus 5, floored to a multiple of 10 by the integer
        // division. 1000007 gives 1000000. The value stays in long arithmetic throughout.
        long nTime = ((System.currentTimeMillis() / 1000 - 5) / 10) * 10;
        // Built from the port, channel id and nTime. For channel 5 at nTime 1000000 the path is
        // "/ch/5/1/1000000.jpg".
        String sImgUrl = "http://203.0.113.12:" +port+ "/ch/"+obj.id+"/1/"+ nTime +".jpg";
        // Only the newest snapshot request may finish, so an older, slower download cannot
        // overwrite a newer picture.
        if(nTask!=null) nTask.cancel(true);
        nTask = new DownloadBitmapTask(null, new DownloadBitmapTask.Loader() {
            @Override
            public void onLoad(Bitmap bmImage) {
                // A null bitmap is only logged. nTask stays set, and the next updateImage cancels
                // it.
                if(bmImage==null) Log.i(TAG, "SeekImage:null");
                else {
                    imageView.setImageBitmap(bmImage);
                    nTask = null;
                }
            }
        });

        nTask.execute(sImgUrl);

        // nTime is turned to milliseconds for the day key, and Search gets the same millisecond
        // time, so the guide entry matches the snapshot moment.
        String day = TimeFunc.sysDayFormat().format(nTime*1000);
        obj.guideList(day, new JObject.Loader(){
            @Override
            public void onLoad(final JObject[] list) {
                Search((Guide[]) list, nTime*1000);
            }
        });
    }

    /**
     * Walks the entries in order and keeps the last one starting at or before value; the first
     * entry starting later ends the walk. Starts of 100, 200 and 300 s with value 250000 ms stop
     * at 300 and pick the 200 entry. The labels then show that entry, or are cleared when none is
     * found.
     */
    public void Search(Guide[] list, long value){
        Guide guide = null;
        if(guide != null){
            if(guide.tm*1000<value && guide.etm*1000>value) return;
        }
        guide = null;
        boolean bFiend = false;
        for(Guide gdn : list) {
            // An entry for another channel ends the call at once and leaves the labels as they
            // are.
            if(gdn.channels_id != obj.id) return;
            if(gdn.tm*1000 > value) {
                bFiend = true;
                break;
            }
            guide = gdn;
        }

        // no later entry found today: load the next day's guide
        if(!bFiend && guide != null) {
            // When every entry starts at or before value, the next day is taken from the last
            // entry's start plus 86400 s. It is fetched only when obj.exist reports that day as
            // absent.
            String day = TimeFunc.sysDayFormat().format((guide.tm+86400L)*1000);
            if(!obj.exist(day)){
                obj.guideList(day, new JObject.Loader(){
                    @Override
                    public void onLoad(final JObject[] list) {
                        // The next day's list is searched only if it is non-empty and its first
                        // entry starts at or before value. That second Search may replace the
                        // labels set below.
                        if(list==null || list.length == 0 || ((Guide) list[0]).tm*1000 > value) return;
                        Search((Guide[]) list, value);
                    }
                });
            }
        }

        // The labels are set from this pass even while the next day's request is still pending.
        TextView gdnName =  itemView.findViewById(R.id.gdnName);
        TextView tDate   = itemView.findViewById(R.id.gdnTime);
        if(guide!=null){
            gdnName.setText(guide.name);
            tDate.setText(guide.time());
        }else{
            gdnName.setText("");
            tDate.setText("");
        }
    }
}
