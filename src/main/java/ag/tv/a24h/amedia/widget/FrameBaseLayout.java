/*
 * A frame layout that hands focus requests and key-down events to an optional owner Common. It
 * falls back to normal FrameLayout handling when there is no owner or the owner declines the
 * event.
 */
package ag.tv.a24h.amedia.widget;

import ag.tv.a24h.tools.Common;

import android.content.Context;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class FrameBaseLayout extends FrameLayout implements Common
{
public Common owner;

public FrameBaseLayout(Context context)
    {
    super(context);
    owner = null;
    }

public FrameBaseLayout(Context context, @Nullable AttributeSet attrs)
    {
    this(context, attrs, 0);
    owner = null;
    }

public FrameBaseLayout(Context context, @Nullable AttributeSet attrs, int defStyle)
    {
    super(context, attrs, defStyle);
    }
    
@Override
public boolean focus()
    {
    return owner != null ? owner.focus() : false;
    } 
    
@Override
public boolean dispatchKeyEvent(KeyEvent event)
{
    // Only key-down reaches the owner; if the owner returns false, the children still get the key
    // through super.
    if (event.getAction() != KeyEvent.ACTION_DOWN)
        return super.dispatchKeyEvent(event);

    boolean res = false;
    if (owner != null)
        res = owner.dispatchKeyEvent(event);
    return res || super.dispatchKeyEvent(event);
}

}
