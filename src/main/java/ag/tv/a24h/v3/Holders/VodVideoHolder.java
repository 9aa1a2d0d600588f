/*
 * Binds one video episode tile: its title, an "episode N" caption and a thumbnail downloaded in
 * the background, plus an animated padding change when focus moves. draw resolves the picture URL
 * and starts the download. The download callback writes the bitmap only if the holder still shows
 * the same video. focus animates the image's padding, so the picture grows when the tile gains
 * focus and shrinks when focus leaves.
 */
package ag.tv.a24h.v3.Holders;

import ag.common.models.JObject;
import ag.common.models.VodVideo;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class VodVideoHolder extends JViewHolder {

    public static final String TAG = VodVideoHolder.class.getSimpleName();
    public static int r = R.layout.holder_video_item;
    protected Bitmap sourceBitmap;
    public VodVideo obj;

    public VodVideoHolder(View itemView) {
        super(itemView);
    }
    public VodVideoHolder(ViewGroup viewGroup, ApiViewAdapter own){
        this(viewGroup == null ? null :
                LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_video_item, viewGroup, false));
        adapter = own;
        itemView.setOnKeyListener(own);
    }

    /**
     * Returns a new bitmap of the same size and config in which each red, green and blue value
     * becomes contrast * value + brightness, with alpha unchanged; a null input gives null. For
     * example, with contrast 1.2 and brightness 10, a channel value of 100 becomes 130, and
     * results are clamped to 0..255 by the color filter.
     */
    public static Bitmap changeBitmapContrastBrightness(Bitmap bmp, float contrast, float brightness)
    {
        Bitmap ret = null;
        if(bmp != null) {
            ColorMatrix cm = new ColorMatrix(new float[]
                    {
                            contrast, 0, 0, 0, brightness,
                            0, contrast, 0, 0, brightness,
                            0, 0, contrast, 0, brightness,
                            0, 0, 0, 1, 0
                    });
            ret = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
            Canvas canvas = new Canvas(ret);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            canvas.drawBitmap(bmp, 0, 0, paint);
        }
        return ret;
    }

    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);
        obj =(VodVideo)aObj;

        TextView serName = (TextView) itemView.findViewById(R.id.serName);
        serName.setText(obj.name);

        TextView serDescription = (TextView)itemView.findViewById(R.id.serDescription);
        serDescription.setText("серия "+obj.n);

        // The caption is cleared when the title already contains the episode number as text, for
        // example n 3 and a title containing "3", so the number is not shown twice.
        if(obj.name.indexOf(String.valueOf(obj.n)) != -1){
            serDescription.setText("");
        }

        final ImageView imageView = (ImageView) itemView.findViewById(R.id.igView);
        String sImg = obj.img.url;
        // A download starts only when the item has a non-empty image URL; otherwise the view keeps
        // whatever bitmap it already had.
        if(sImg != null && !sImg.equals(""))
        {
            // Clearing the bitmap first stops a recycled holder from briefly showing the previous
            // item's picture while the new one downloads.
            imageView.setImageBitmap(null);
            imageView.setDrawingCacheEnabled(true);
            sImg = ((VodVideo)aObj).stopurl +
                    Math.round(obj.dr / 2) + ".jpg";
            Log.i(TAG, "vimg:"+ sImg);


            float density = itemView.getResources().getDisplayMetrics().density;
            int max = GlobalVar.scaleVal(230);
            int w = max;
            // The height keeps a 9:16 ratio using integer math: if scaleVal returns 230, h = 2070
            // / 16 = 129.
            int h = Math.round(w * 9/16);
            // The URL actually requested is the one imageUrl builds for this width and height.
            sImg = ((VodVideo)aObj).imageUrl(w, h);
            Log.i(TAG, "vimg:"+ sImg);
            final VodVideo item = obj;
            new DownloadBitmapTask(null, new DownloadBitmapTask.Loader() {
                @Override
                public void onLoad(Bitmap img) {
                    // The callback runs after the download, so it only applies the picture
                    // when the holder still shows the item it was started for.
                    if (obj != item) {
                        return;
                    }
                    sourceBitmap = img;
                    imageView.setImageBitmap(sourceBitmap);
                }
            }).execute(sImg);
        }
    }

    @Override
    public void focus(boolean hasFocus) {
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.igView);

        float scale = itemView.getResources().getDisplayMetrics().density;
        int max = Math.round(250f * scale);
        int min = Math.round(230f * scale);
        int PaddingMax = Math.round(10f * scale);
        int PaddingMin = Math.round(2f * scale);

        int nStart = hasFocus ? PaddingMin : PaddingMax;
        int nEnd = hasFocus ? PaddingMax : PaddingMin;
        int nCur = hasFocus ? max : min;
        int nCurH = Math.round(nCur * 9 / 16);
        // The animation runs from nEnd to nStart. On focus the padding shrinks from the large to
        // the small value, so the picture enlarges; on losing focus it grows back.
        ValueAnimator va = ValueAnimator.ofInt(nEnd, nStart);
        int mDuration = 250;
        va.setDuration(mDuration);
        int px_img = Math.round(18f * scale);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                int nW = Math.round(value);
                // Vertical padding keeps the 9:16 ratio: at density 1, 10 px of horizontal padding
                // gives 5 px vertically and 2 px gives 1 px.
                int nH = Math.round(nW * 9 / 16);
                imageView.setPadding(nW, nH, nW, nH);
            }
        });
        va.start();
    }
}
