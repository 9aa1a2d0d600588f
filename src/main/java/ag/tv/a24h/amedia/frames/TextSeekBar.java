package ag.tv.a24h.amedia.frames;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar of the players. The fragments place their time label (seekText) next to the thumb,
 * so the bar hands out its thumb drawable: its bounds give the thumb's position, its alpha hides
 * the thumb while the bar has no focus.
 */
public class TextSeekBar extends SeekBar {
    private static final String TAG = TextSeekBar.class.getSimpleName();

    private Drawable mThumb;

    public TextSeekBar(Context context) {
        super(context);
    }

    public TextSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        mThumb = thumb;
    }

    /**
     * The thumb drawable as set last (from the theme or setThumb).
     */
    public Drawable getSeekBarThumb() {
        return mThumb != null ? mThumb : getThumb();
    }
}
