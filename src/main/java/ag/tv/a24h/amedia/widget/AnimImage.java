/*
 * An image button that shows focus by animating its own padding. Gaining focus shrinks the padding
 * from the scaled nScalePadding to 0 over 500 ms, so the image grows to fill its bounds, and
 * losing focus runs the reverse. Every constructor chains down to the four-argument one, which
 * registers the view as its own focus and hover listener. A pointer hovering over the button
 * therefore takes focus and triggers the same animation.
 */
package ag.tv.a24h.amedia.widget;

import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class AnimImage extends ImageButton implements View.OnFocusChangeListener, View.OnHoverListener
    {
    /**
     * Padding at rest, in the units GlobalVar.scaleVal converts; a new value takes effect from the
     * next focus change.
     */
    protected int nScalePadding = 18;

    public AnimImage(Context context)
        {
        this(context, null);
        }

    public AnimImage(Context context, AttributeSet attrs)
        {
        this(context, attrs, android.R.attr.imageButtonStyle);
        setFocusable(true);
        setScaleType(ImageButton.ScaleType.FIT_XY);
        setOnFocusChangeListener(this);
        }

    public AnimImage(Context context, AttributeSet attrs, int defStyleAttr)
        {
        this(context, attrs, defStyleAttr, 0);
        setFocusable(true);
        setScaleType(ImageButton.ScaleType.FIT_XY);
        setOnFocusChangeListener(this);
        }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public AnimImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
        {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setScaleType(ImageButton.ScaleType.FIT_XY);
        setOnFocusChangeListener(this);
        setOnHoverListener(this);
        }

    public void setScalePadding(int nPadding)
        {
        nScalePadding = nPadding;
        }

    //////////////////////////////////////////////
    // OnFocusChangeListener
    @Override
    public void onFocusChange(View v, boolean hasFocus)
        {
        // Gaining focus clears the static ApiViewAdapter.activeAdapter before the animation
        // starts.
        if (hasFocus)
            ApiViewAdapter.activeAdapter = null;
        float density = getResources().getDisplayMetrics().density;
        final int max = GlobalVar.scaleVal(nScalePadding);
        // If scaleVal turns 18 into, say, 27, gaining focus animates the padding 27 to 0 and
        // losing focus animates it 0 to 27; the padding jumps to the start value at the first
        // update.
        final int nStart = hasFocus ? max : 0;
        final int nEnd = hasFocus ? 0 : max;
        ValueAnimator va = ValueAnimator.ofInt(nStart, nEnd);
        va.setDuration(500);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
                {
                Integer value = (Integer) animation.getAnimatedValue();
                // The same value on all four sides keeps the FIT_XY image centred while it grows
                // or shrinks.
                setPadding(value, value, value, value);
                }
        });
        va.start();
        }

    ////////////////////////////////////////////////
    // OnHoverListener
    @Override
    public boolean onHover(View v, MotionEvent event)
        {
        // Hover only requests focus and returns false, so the event still reaches any other hover
        // handling.
        if (event.getAction() == event.ACTION_HOVER_ENTER)
            requestFocus();
        return false;
        }
    ///////////////////////////////////////////////
    }
