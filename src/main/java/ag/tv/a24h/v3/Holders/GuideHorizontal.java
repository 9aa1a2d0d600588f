/*
 * Binds one programme guide entry into a horizontal card: a title, a preview image, a channel
 * logo, and a date or season/episode line. draw picks the preview source, starts an asynchronous
 * download, and keeps the delivered bitmap in sourceBitmap. focus then reuses that bitmap while it
 * animates the image padding. The ViewGroup constructor inflates the layout, stores the adapter,
 * and routes the card's key events to that adapter.
 */
package ag.tv.a24h.v3.Holders;

import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.tools.DataMain;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class GuideHorizontal extends JViewHolder {
    public static final String TAG = GuideHorizontal.class.getSimpleName();
    public static int r = R.layout.holder_guide_horisontal;
    /**
     * Last bitmap delivered by the download started in draw, read again on every focus animation
     * frame.
     */
    protected Bitmap sourceBitmap;
    int fonSize;
    public Guide obj;

    public GuideHorizontal(View itemView) {
        super(itemView);
    }
    public GuideHorizontal(final ViewGroup viewGroup, ApiViewAdapter own){
        this((null == viewGroup)? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_guide_horisontal, viewGroup, false));
        adapter = own;

        // Key presses on the card are handled by the adapter, not by the holder.
        itemView.setOnKeyListener(own);
    }

    @Override
    public void focus(boolean hasFocus) {
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.igView);


        final int Max = GlobalVar.scaleVal(9);

        // Gaining focus animates from 0 to Max, and losing focus animates from Max back to 0.
        int nStart = (!hasFocus)?Max:0;
        int i = (!hasFocus)?0:Max;

        ValueAnimator va = ValueAnimator.ofInt(nStart, i);
        va.setDuration(250);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // Padding is scaleVal(Max - value) plus 2 px, so it shrinks as focus grows and the
                // image takes more of the card.
                int nH = GlobalVar.scaleVal(Max - value);
                int nW = nH;
                nW += 2;
                nH += 2;

                // Each frame re-applies the stored bitmap so the image from the download stays on
                // screen during the animation.
                imageView.setImageBitmap(sourceBitmap);
                Log.i(TAG, "pad w: "+nW+" h: "+nH);
                imageView.setPadding(nW, nH, nW, nH);
            }
        });
        va.start();

    }

    public void draw(JObject aObj){
        super.draw(aObj);

        // The cast expects a Guide, and any other JObject subtype throws ClassCastException.
        obj = (Guide) aObj;

        TextView tName = (TextView)itemView.findViewById(R.id.serName);
        // A non-empty subtitle takes the place of the programme name.
        tName.setText((obj.subtitle.length()>0)?obj.subtitle:obj.name);

        final ImageView imageView = (ImageView) itemView.findViewById(R.id.igView);

        String sImg = obj.img.file.url;
        // When checkNow rejects etm, the preview is taken from the channel URL instead of the
        // entry's own image.
        if (!TimeFunc.checkNow(obj.etm)) {
            // use a frame from the channel recording as preview
            long nLastSeek = obj.tm + ((obj.etm - obj.tm) * 2 / 3);

            // The URL is built from the channel id and the seek time. For tm=1000 and etm=1900,
            // the seek is 1000+900*2/3=1600.
            sImg = "http://203.0.113.10:1931/ch/"+obj.channels_id+"/1/"+nLastSeek+".jpg";

            Log.i(TAG, "channel image img:" + sImg);

        };
        // A null or empty URL skips the download, and the image view keeps whatever it already
        // shows.
        if (sImg != null && !sImg.equals("")) {
            new DownloadBitmapTask(imageView, new DownloadBitmapTask.Loader() {
                @Override
                public void onLoad(Bitmap img) {
                    // The bitmap is stored before display so later focus animations can reuse it.
                    sourceBitmap = img;
                    imageView.setImageBitmap(sourceBitmap);
                }
            }).execute(sImg);
        }


        TextView tDate = (TextView)itemView.findViewById(R.id.serDate);
        tDate.setText(obj.shortDay());

        ImageView igChannel = (ImageView) itemView.findViewById(R.id.imgChanel);

        // Channels are looked up by id, and an unknown channel hides the logo.
        ag.common.models.Channels cnl = DataMain.instanse().get(obj.channels_id);
        if (null == cnl){
            igChannel.setVisibility(View.GONE);
        } else {
            String sCnlImg = (null == cnl.img)?"":cnl.img.url;

            if (null != sCnlImg && !sCnlImg.isEmpty()) {

                int w = GlobalVar.scaleVal(80);
                // The logo keeps a 16:9 box. With w=80 the integer maths gives h=720/16=45.
                int h = w * 9 / 16;

                // The resize segment is inserted only where the URL contains "/res/". A URL
                // without it is loaded unchanged.
                sCnlImg = sCnlImg.replace("/res/", "/resize/" + w + "x" + h + "/res/");
                Log.i(TAG, "CnlImg:" + sCnlImg);

                Picasso.get().load(sCnlImg).into(igChannel);
                igChannel.setVisibility(View.VISIBLE);
            } else {
                igChannel.setVisibility(View.GONE);
            }
        }

        String sProp = "";
        TextView view = (TextView) itemView.findViewById(R.id.guideProp);


        // The label is built from the season and episode numbers: s=2, e=5 gives "S2: E5"; s=0,
        // e=5 gives "E5"; and s=2, e=0 gives "S2".
        if (obj.s > 0) {
            sProp += "S"+String.format("%d", obj.s);

            if (obj.e > 0) {
                sProp += ": E"+String.format("%d", obj.e);
            }
        } else {
            if (obj.e > 0) {
                sProp += "E"+String.format("%d", obj.e);
            }
        }
        // A non-empty season/episode label takes the place of the date text set earlier.
        if (sProp.length() > 0) {
            tDate.setText(sProp);
        }
    }
}
