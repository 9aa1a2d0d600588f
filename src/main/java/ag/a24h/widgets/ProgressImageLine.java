/*
 * Draws one progress segment per image of a program and steps through the images as the position
 * advances. setProgram supplies the program and two image views, and setLatPos sets the position.
 * onDraw fills the passed segments, and the current one up to the position. When the position
 * lands exactly on a segment's end, drawImage shows the next image in the main view and a blurred
 * copy in the background view.
 */
package ag.a24h.widgets;

import ag.a24h.api.models.Program;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ProgressImageLine extends View {

    private static final String TAG = ProgressImageLine.class.getSimpleName();
    private Paint paint, paintActive;
    private Program nCurrentProduct;
    private ImageView mMainImage, globalImage;
    /**
     * Position in units of 200 per segment, so the whole line spans 200 times the image count; -1
     * until set.
     */
    private int nLastPoss = -1;
    /**
     * Counts the image switches requested by onDraw; indexImage is the image shown, and is -1
     * before the first one.
     */
    private long drawImageIndex = 0;
    private int indexImage = -1;

    public ProgressImageLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ProgressImageLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressImageLine(Context context) {
        super(context);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#77ebebeb"));
        paint.setStyle(Paint.Style.FILL);
        Paint paint2 = new Paint();
        paint2.setColor(Color.parseColor("#dd888888"));

        paintActive = new Paint();
        paintActive.setColor(Color.parseColor("#eeeeee"));
        paintActive.setStyle(Paint.Style.FILL);

        Paint paintLine = new Paint();
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setColor(Color.parseColor("#eeeeee"));


    }

    public void setProgram(Program product, ImageView main, ImageView global) {
        nCurrentProduct = product;
        mMainImage = main;
        globalImage = global;
    }

    /**
     * Does not invalidate, so the new position shows only at the next redraw.
     */
    public void setLatPos(int legth) {
        nLastPoss = legth;
    }

    /**
     * Last scaled point seen by onDraw, so each distinct point leads to at most one image-switch
     * check.
     */
    private long lastLength;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i(TAG, "onDraw");
        int startY = 0;
        if (nCurrentProduct == null)
            return;

        int offset = GlobalVar.scaleVal(10);
        int cnt = nCurrentProduct.img.length;
        if (cnt == 0) return;

        // the line is laid out on a fixed width, positions are scaled per segment
        int width = 380;
        int padding = width / cnt;
        // The gap cut from the end of each segment is a tenth of a segment, and at least
        // scaleVal(2).
        int paddingPlash = GlobalVar.scaleVal(padding / 10);

        if (paddingPlash < GlobalVar.scaleVal(2))
            paddingPlash = GlobalVar.scaleVal(2);

        int len = (100 * cnt * 2);

        // With 4 images, padding is 95 and len is 800, so position 400 gives point scaleVal(190),
        // which is exactly where segment 2 starts.
        int point = GlobalVar.scaleVal(nLastPoss * width / len);
        long _height = GlobalVar.scaleVal(4);


        for (int nCnt = 0; nCnt < nCurrentProduct.img.length; nCnt++) {
            long start = GlobalVar.scaleVal(padding * nCnt);
            long end = GlobalVar.scaleVal(padding * (nCnt + 1)) - paddingPlash;

            if (end < point) {
                canvas.drawRect(start + offset, startY - 1, end + offset + 1, startY + _height + 2, paintActive);
            } else {
                canvas.drawRect(start + offset, startY - 1, end + offset + 1, startY + _height + 2, paint);
                // Segments are visited in order, and lastLength is updated here. So when the point
                // has moved, only the first segment not yet passed reaches this check. Its end
                // matching the point exactly requests the next image.
                if (lastLength != point) {
                    lastLength = point;
                    if (end == point) {
                        drawImageIndex++;
                        drawImage();
                    }
                }

                // The segment holding the point is painted active from its start up to the point,
                // over the inactive fill.
                if (start < point && end + paddingPlash > point)
                    canvas.drawRect(start + offset, startY - 1, point + offset, startY + _height + 2, paintActive);
            }
        }

    }

    public void drawImage() {
        // Skips when the request counter equals the current index, e.g. a second direct call
        // before onDraw has requested anything.
        if (drawImageIndex == indexImage)
            return;

        if (nCurrentProduct.img.length == 0) return;

        // The assignment overwrites the post-increment, so the net effect is index = (previous +
        // 1) mod image count; with 3 images, 2 becomes 0.
        indexImage++;
        indexImage = indexImage++ % (nCurrentProduct.img.length);
        // Wrapping to the first image restarts the progress from 0.
        if (indexImage == 0)
            nLastPoss = 0;

        String playUrl = nCurrentProduct.img[indexImage].src;

        // это для оптимизации грузит меньший размер картинки
        String curImageLoad = playUrl + "?w=" + GlobalVar.scaleVal(400) + "&h=" + GlobalVar.scaleVal(300) + "&resize=true";
        Glide.with(getContext()).load(curImageLoad).into(mMainImage);

        // The blur uses the full-size image fetched separately. A null bitmap leaves the
        // background unchanged.
        Log.i(TAG, "Scale blur:" + playUrl);
        (new DownloadBitmapTask(null, bitmap -> {
            if (bitmap == null)
                return;
            Bitmap bitmapBlur;
            // Running out of memory while blurring only prints the trace and keeps the previous
            // background.
            try {
                Log.i(TAG, "Scale blur:" + playUrl + " bluer");
                bitmapBlur = BlurBuilder.blur(mMainImage.getContext(),
                        bitmap, 22.5f);

                if (bitmapBlur != null) {
                    globalImage.setImageDrawable(new BitmapDrawable(ProgressImageLine.this.getResources(), bitmapBlur));
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        })).execute(playUrl);

    }

}
