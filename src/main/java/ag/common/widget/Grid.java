package ag.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * The grid of ApiViewAdapter rows that steers D-pad focus by position; the same grid as
 * ag.tv.a24h.amedia.widget.Grid, under the package the newer screens import.
 */
public class Grid extends ag.tv.a24h.amedia.widget.Grid {

    public Grid(Context context) {
        super(context);
    }

    public Grid(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Grid(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
