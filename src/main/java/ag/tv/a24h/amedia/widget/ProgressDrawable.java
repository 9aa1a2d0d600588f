package ag.tv.a24h.amedia.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Progress drawable of the players' progress bars: a thin track in the shadow colour and, over
 * it, the played part in the main colour. The bar sets the played part through the drawable's
 * level (0..10000, as ProgressBar does for a plain drawable).
 */
public class ProgressDrawable extends Drawable {
    private static final String TAG = ProgressDrawable.class.getSimpleName();

    /**
     * Share of the bounds' height the track takes, centred vertically.
     */
    private static final float TRACK_HEIGHT = 0.3f;

    private final int mMax;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * @param max    the bar's maximum, in the units of its progress
     * @param color  colour of the played part
     * @param shadow colour of the track
     */
    public ProgressDrawable(int max, int color, int shadow) {
        mMax = max;
        mPaint.setColor(color);
        mShadowPaint.setColor(shadow);
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float h = Math.max(1f, b.height() * TRACK_HEIGHT);
        float top = b.top + (b.height() - h) / 2f;
        canvas.drawRect(b.left, top, b.right, top + h, mShadowPaint);
        // An empty bar (max 0) shows the track only.
        if (mMax <= 0)
            return;
        float played = b.width() * (getLevel() / 10000f);
        canvas.drawRect(b.left, top, b.left + played, top + h, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        mShadowPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        mShadowPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
