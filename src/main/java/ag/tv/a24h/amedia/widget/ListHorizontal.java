/*
 * A single-row RecyclerView driven by the D-pad over an ApiViewAdapter. Left and right move focus
 * one item at a time and scroll so one more item beyond it is visible. Up jumps to the nextFocusUp
 * view, and down is left to RecyclerView. When a neighbour has no bound holder yet, the move
 * scrolls and runs itself again after 200 ms; focus() restores focus to the adapter's selectID,
 * retrying every 100 ms.
 */
package ag.tv.a24h.amedia.widget;

import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.tools.Common;

import android.content.Context;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class ListHorizontal extends RecyclerView implements Common
{
public static final String TAG = ListHorizontal.class.getSimpleName();
private final Handler mHideHandler = new Handler();
/**
 * Despite their names, mUpRunnable repeats left() and mDownRunnable repeats right().
 */
protected final Runnable mUpRunnable = new Runnable()
{
@Override
public void run()
    {
    left();
    }
};
protected final Runnable mDownRunnable = new Runnable()
{
@Override
public void run()
    {
    right();
    }
};

public ListHorizontal(Context context)
    {
    super(context);
    }

public ListHorizontal(Context context, @Nullable AttributeSet attrs)
    {
    this(context, attrs, 0);
    }
public ListHorizontal(Context context, @Nullable AttributeSet attrs, int defStyle)
    {
    super(context, attrs, defStyle);
    setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
            {
            // Any focus change, gained or lost, first tries to restore focus to the selected item,
            // then reports an emptyList event when there are no items, then calls the adapter's
            // clear().
            focus();
            if (hasFocus && getAdapter() != null)
                {
                if (((ApiViewAdapter) getAdapter()).getFocusedObj() != null)
                    Log.i(TAG, "SelfFocus id:" + ((ApiViewAdapter) getAdapter()).getFocusedObj().getId() + "Selected id:"
                            + ((ApiViewAdapter) getAdapter()).selectID);
                }
            if (getAdapter() == null || getAdapter().getItemCount() == 0)
                GlobalVar.GlobalVars().runAction("mainEvent", "emptyList", getId());
            if(getAdapter() != null)
                ((ApiViewAdapter) getAdapter()).clear();
            }
    });
    }

//////////////////////////////////////////////
// Common
/////////////////////////////////////////////
@Override
public boolean dispatchKeyEvent(KeyEvent event)
    {
    if (event.getAction() != KeyEvent.ACTION_DOWN)
        return super.dispatchKeyEvent(event);
    boolean res = false;
    switch (event.getKeyCode())
        {
        // DPAD_DOWN is not handled here and always goes to the default handling.
        case KeyEvent.KEYCODE_DPAD_UP:
            res = up();
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            res = left();
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            res = right();
            break;
        }
    return res || super.dispatchKeyEvent(event);
    }	

protected boolean up()
    {
    // Returns the result of requestFocus, so a missing or unfocusable target falls through to the
    // default handling.
    if (getNextFocusUpId() != 0)
        {
        View Obj = WinTools.getActivity().findViewById(getNextFocusUpId());
        if (Obj != null)
            {
            return Obj.requestFocus();
            }
        }
    return false;
    }
///////////////////////////////////////////////////////////////////////
protected boolean left()
{
// Requires an ApiViewAdapter; with no focused object the key is consumed and nothing moves.
JObject obj = ((ApiViewAdapter) getAdapter()).getFocusedObj();
if (obj == null)
    return true;
JViewHolder vh = (JViewHolder) findViewHolderForItemId(obj.getId());
if (vh == null)
    return false;
int ps = vh.getAdapterPosition();
// Example: focus at 5 moves to 4 and the scroll targets 3. At 0, focus goes to the nextFocusLeft
// view if one is set, and a keyFunction action is sent through GlobalVar.
if (ps > 0)
    {
    JViewHolder vhn = (JViewHolder) findViewHolderForAdapterPosition(ps - 1);
    if (vhn != null)
        {
        vhn.itemView.requestFocus();
        scrollToPosition(ps - 2);
        }
    else
        {
        scrollToPosition(ps - 1);
        mHideHandler.removeCallbacks(mUpRunnable);
        mHideHandler.removeCallbacks(mDownRunnable);
        mHideHandler.postDelayed(mUpRunnable, 200);
        }
    }
else
    {
    if (getNextFocusLeftId() != 0)
        {
        View Obj = WinTools.getActivity().findViewById(getNextFocusLeftId());
        if (Obj != null)
            Obj.requestFocus();
        }
    GlobalVar.GlobalVars().actionArchive("keyFunction", KeyEvent.KEYCODE_DPAD_RIGHT);
    
    }
return true;
    }

protected boolean right()
{
JObject obj = ((ApiViewAdapter) getAdapter()).getFocusedObj();
if (obj == null)
    return true;
JViewHolder vh = (JViewHolder) findViewHolderForItemId(obj.getId());
if (vh == null)
    return false;
int ps = vh.getAdapterPosition();
// With focus at 5 of 10 items, focus moves to 6 and the list scrolls to 7. At the last item, focus
// goes to the nextFocusRight view if one is set, and the key is consumed either way.
if (ps + 1 < getAdapter().getItemCount())
    {
    JViewHolder vhn = (JViewHolder) findViewHolderForAdapterPosition(ps + 1);
    if (vhn != null)
        {
        vhn.itemView.requestFocus();
        scrollToPosition(ps + 2);
        }
    else
        {
        scrollToPosition(ps + 2);
        mHideHandler.removeCallbacks(mUpRunnable);
        mHideHandler.removeCallbacks(mDownRunnable);
        mHideHandler.postDelayed(mDownRunnable, 200);
        }
    }
else if (getNextFocusRightId() != 0)
    {
    View Obj = WinTools.getActivity().findViewById(getNextFocusRightId());
    if (Obj != null)
        Obj.requestFocus();
    }
return true;
}

/**
 * Counts consecutive focus() attempts that did not succeed; it is reset to 0 on success.
 */
protected long nFocus = 0;
private final Handler mFocusHandler = new Handler();
private final Runnable mFocusRunnable = new Runnable()
{
    @Override
    public void run()
        {
        focus();
        }
};

@Override
public boolean focus()
    {
    // With no adapter, the retry is posted every 100 ms without checking nFocus.
    if ((ApiViewAdapter) getAdapter() == null)
        {
        mFocusHandler.postDelayed(mFocusRunnable, 100);
        nFocus++;
        }
    else
        {
        Log.i(TAG, "focus:" + ((ApiViewAdapter) getAdapter()).selectID);
        // Finds the holder by selectID, the adapter's selected item, rather than by its focused
        // object.
        JViewHolder vh = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter) getAdapter()).selectID);
        if (vh != null && vh.itemView.requestFocus())
            {
            nFocus = 0;
            vh.selectItem(FocusType.select);
            }
        else
            {
            // Stops re-posting after 100 failed attempts, about 10 seconds. focus() always returns
            // true, so callers treat the request as handled.
            if (nFocus < 100)
                mFocusHandler.postDelayed(mFocusRunnable, 100);
            nFocus++;
            }
        }
    return true;
    }
}
