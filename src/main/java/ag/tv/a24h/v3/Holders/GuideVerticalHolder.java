/*
 * Binds one programme guide entry into a vertical card with a title, a description, a preview
 * image, a channel logo, a time and a season/episode label. draw chooses the preview source,
 * downloads it in the background, and keeps the result in sourceBitmap. focus animates only the
 * preview's padding. The ViewGroup constructor inflates guide_item_vertical_v3, stores the
 * adapter, and passes the card's key events to it.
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

public class GuideVerticalHolder extends JViewHolder {
    public static final String TAG = GuideVerticalHolder.class.getSimpleName();
    public static int r = R.layout.guide_item_vertical_v3;
    /**
     * Holds the bitmap delivered by the download that draw starts.
     */
    protected Bitmap sourceBitmap;
    int fonSize;
    public Guide obj;

    public GuideVerticalHolder(View itemView) {
        super(itemView);
    }
    public GuideVerticalHolder(ViewGroup viewGroup, ApiViewAdapter own){
        this((null == viewGroup)? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.guide_item_vertical_v3, viewGroup, false));
        adapter = own;

        // The adapter receives this card's key presses.
        itemView.setOnKeyListener(own);
    }

    public void focus(boolean hasFocus) {
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.guideView);

        float scale = itemView.getResources().getDisplayMetrics().density;
        // 20 dp converted to pixels. At density 2 this is 40 px.
        final int padding =  Math.round(20f*scale);

        int i = hasFocus?20:0;
        int nStart = hasFocus?0:20;

        // Gaining focus animates 20 down to 0, and losing focus animates 0 up to 20.
        ValueAnimator va = ValueAnimator.ofInt(i, nStart);
        va.setDuration(250);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // At density 2, value 20 gives nH=20 and value 0 gives nH=10, so focus shrinks the
                // padding and enlarges the image.
                int nH = (padding-(20-value))/2;
                // nH*9/16 is integer maths, truncated before Math.round sees it. For example, 20
                // gives 11 and 10 gives 5.
                int nW = Math.round(nH*9/16);

                imageView.setPadding(nW,nH,nW,nH);

            }
        });
        va.start();

    }

    public void draw(JObject aObj){
        super.draw(aObj);

        // Needs a Guide instance, and other JObject types throw ClassCastException here.
        obj = (Guide) aObj;

        TextView tName = (TextView)itemView.findViewById(R.id.guideName);
        // The subtitle wins when it is non-empty. The same rule picks descsubtitle over desc
        // below.
        tName.setText((obj.subtitle.length()>0)?obj.subtitle:obj.name);

        TextView tDescription = (TextView)itemView.findViewById(R.id.guideDescription);
        tDescription.setText((obj.descsubtitle.length()>0)?obj.descsubtitle:obj.desc);

        final ImageView imageView = (ImageView) itemView.findViewById(R.id.guideView);

        String sImg = obj.img.file.url;
        // When checkNow rejects etm, the preview comes from the channel URL instead of the entry's
        // image.
        if (!TimeFunc.checkNow(obj.etm)) {
            // use a frame from the channel recording as preview
            long nLastSeek = obj.tm + ((obj.etm - obj.tm) / 2);

            // The seek lands halfway through the programme. For tm=1000 and etm=1900, this is
            // 1000+900/2=1450.
            sImg = "http://203.0.113.10:1931/ch/"+obj.channels_id+"/1/"+nLastSeek+".jpg";

            Log.i(TAG, "channel image img:" + sImg);

        };
        // A null or empty URL starts no download.
        if (sImg != null && !sImg.equals("")) {
            new DownloadBitmapTask(imageView, new DownloadBitmapTask.Loader() {
                @Override
                public void onLoad(Bitmap img) {
                    // Stored so the bitmap outlives this callback.
                    sourceBitmap = img;
                    imageView.setImageBitmap(sourceBitmap);
                }
            }).execute(sImg);
        }

        TextView tDate = (TextView)itemView.findViewById(R.id.guideTime);
        tDate.setText(obj.shortDay());

        ImageView igChannel = (ImageView) itemView.findViewById(R.id.channelView);

        // A channel missing from DataMain, or one without a logo URL, leaves the logo hidden.
        ag.common.models.Channels cnl = DataMain.instanse().get(obj.channels_id);
        if (null != cnl){
            String sCnlImg = (null == cnl.img)?"":cnl.img.url;

            if (null != sCnlImg && !sCnlImg.isEmpty()){

                int w = GlobalVar.scaleVal(100);
                // 16:9 logo box. With w=100, integer division gives h=900/16=56.
                int h = w * 9 / 16;

                // The size segment is inserted only before a "/res/" path part, and other URLs are
                // loaded unchanged.
                sCnlImg = sCnlImg.replace("/res/","/resize/"+w+"x"+h+"/res/");
                Log.i(TAG, "CnlImg:"+sCnlImg );

                Picasso.get().load(sCnlImg).into(igChannel);
                igChannel.setVisibility(View.VISIBLE);
            } else {
                igChannel.setVisibility(View.GONE);
            }

        } else {
            igChannel.setVisibility(View.GONE);
        }

        String sProp = "";
        TextView dProp = (TextView)itemView.findViewById(R.id.guideProp);
        // For example, s=3, e=7 gives "S3: E7"; s=0, e=7 gives "E7"; and both zero gives "".
        if (obj.s > 0) {
            sProp += "S" + String.format("%d", obj.s);

            if (obj.e > 0) {
                sProp += ": E" + String.format("%d", obj.e);
            }
        } else {
            if (obj.e > 0) {
                sProp += "E"+String.format("%d", obj.e);
            }
        }
        // The text is always written, so an entry without numbers clears the label left by an
        // earlier bind of this recycled view.
        dProp.setText(sProp);

    }
}
