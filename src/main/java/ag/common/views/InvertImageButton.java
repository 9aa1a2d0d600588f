package ag.common.views;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button whose picture is drawn with inverted colours while it has focus, so a light icon
 * turns dark on the light focus background.
 */
public class InvertImageButton extends ImageButton {
    private static final ColorMatrixColorFilter INVERT = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0
    }));

    public InvertImageButton(Context context) {
        super(context);
    }

    public InvertImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InvertImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus)
            setColorFilter(INVERT);
        else
            clearColorFilter();
    }
}
