package ag.common.widget;

import ag.a24h.tools.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

/**
 * Root layout of the newer fragments: key-down events and focus go to the fragment set as owner
 * first. While owner is null it is a plain FrameLayout.
 */
public class FrameBaseLayout extends FrameLayout implements Common {
    public Common owner = null;

    public FrameBaseLayout(Context context) {
        super(context);
    }

    public FrameBaseLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameBaseLayout(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean focus() {
        return owner != null && owner.focus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        boolean res = false;
        if (owner != null)
            res = owner.dispatchKeyEvent(event);
        return res || super.dispatchKeyEvent(event);
    }

    @Override
    public void call(String name, long id, ag.common.models.JObject data) {
        if (owner != null)
            owner.call(name, id, data);
    }
}
