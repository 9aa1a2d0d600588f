/*
 * An ImageView that shows the loader drawable spinning around its centre. Inflated instances start
 * spinning in onFinishInflate. Every setVisibility call restarts the spin when VISIBLE and stops
 * it otherwise, so hidden spinners do not animate.
 */
package ag.common.widget;

import ag.a24h.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class LoadingSpinner extends ImageView {
    private static final int ROTATE_ANIMATION_DURATION = 2600;
    private static final int IMAGE_RESOURCE_ID = R.drawable.loader;

    /**
     * Sets the image but does not spin until setVisibility(VISIBLE) is called.
     */
    public LoadingSpinner(Context context) {
        super(context, null);
        setImageResource(IMAGE_RESOURCE_ID);
    }

    public LoadingSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingSpinner(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setImageResource(IMAGE_RESOURCE_ID);
        startAnimation();
    }

    private void startAnimation() {
        // Cleared first so repeated starts replace the running rotation instead of stacking.
        clearAnimation();
        // Pivot at half width and height, one full turn every 2.6 s, repeating indefinitely.
        final RotateAnimation r = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        r.setDuration(ROTATE_ANIMATION_DURATION);
        r.setRepeatCount(Animation.INFINITE);
        startAnimation(r);
    }

    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            startAnimation();
        } else {
            clearAnimation();
        }
    }
}
