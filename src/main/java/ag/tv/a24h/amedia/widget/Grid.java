/*
 * A RecyclerView for D-pad navigation over a grid whose adapter is an ApiViewAdapter; the
 * adapter's focused object gives the id used to find the bound view holder. Each arrow key-down is
 * handled by left, right, up or down, which move focus by one cell or one row, scroll so a
 * neighbouring row stays visible, and pass focus to the nextFocusUp or nextFocusDown view at the
 * edges. When the target cell has no bound holder yet, the method scrolls and runs itself again
 * through mHideHandler after 200 ms. focus() uses the same handler to retry restoring focus, and
 * any key-down cancels that pending retry.
 */
package ag.tv.a24h.amedia.widget;

import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.tv.a24h.tools.Common;

import android.content.Context;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class Grid extends RecyclerView implements Common, View.OnFocusChangeListener
    {
    public static final String TAG = Grid.class.getSimpleName();
    /**
     * Updated only when a GridLayoutManager is installed; the column arithmetic in left, up and
     * down depends on it.
     */
    protected int nCollCount = 0;    // Кол-во колонок в таблице
    ///////////////////////////////////////////////////////////////////
    private final Handler mHideHandler = new Handler();
    private final Runnable mFocusMainRunnable = new Runnable()
    {
    @Override
    public void run()
        {
        focusCurrent();
        }
    };
    ///////////////////////////////////////////////////////////////////
    protected final Runnable mUpRunnable = new Runnable()
    {
    @Override
    public void run()
        {
        up();
        }
    };
    ///////////////////////////////////////////////////////////////////
    protected final Runnable mDownRunnable = new Runnable()
    {
    @Override
    public void run()
        {
        down();
        }
    };
    ///////////////////////////////////////////////////////////////////

    public Grid(Context context)
        {
        super(context);
        }

    public Grid(Context context, @Nullable AttributeSet attrs)
        {
        this(context, attrs, 0);
        }

    public Grid(Context context, @Nullable AttributeSet attrs, int defStyle)
        {
        super(context, attrs, defStyle);
        setOnFocusChangeListener(this);
        }

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layout)
        {
        super.setLayoutManager(layout);
        if (layout instanceof GridLayoutManager)
            nCollCount = ((GridLayoutManager) layout).getSpanCount();
        }

    /**
     * Retries every 300 ms while focus() returns false, that is while there is no focused object
     * or its view refuses focus.
     */
    protected void focusCurrent()
    {
    if (focus())
        return;
    mHideHandler.removeCallbacks(mFocusMainRunnable);
    mHideHandler.postDelayed(mFocusMainRunnable, 300);
    }
    /////////////////////////////////////////////
    @Override
    public boolean focus()
    {
    JObject obj = ((ApiViewAdapter) getAdapter()).getFocusedObj();
    if (obj == null)
        return false;
    // A null holder means the item with this id is not currently laid out.
    JViewHolder vh = (JViewHolder) findViewHolderForItemId(obj.getId());
    if (vh != null)
        {
        return vh.itemView.requestFocus();
        }
    else
        {
        Log.i(TAG, "Focus:" + obj.getId());
        // Returning true while this retry is pending keeps focusCurrent from scheduling a second
        // one.
        mHideHandler.removeCallbacks(mFocusMainRunnable);
        mHideHandler.postDelayed(mFocusMainRunnable, 200);
        return true;
        }
    }
    ///////////////////////////////////////////////////////////////////////
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
    if (event.getAction() != KeyEvent.ACTION_DOWN)
        return super.dispatchKeyEvent(event);
    // A key press cancels any pending focus restore, so the restore cannot pull focus back after
    // the user has moved.
    mHideHandler.removeCallbacks(mFocusMainRunnable);

    boolean res = false;
    switch (event.getKeyCode())
        {
        case KeyEvent.KEYCODE_DPAD_DOWN:
            res = down();
            break;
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
    // A false result from the move methods hands the key to RecyclerView's own handling.
    return res || super.dispatchKeyEvent(event);
    }
    ///////////////////////////////////////////////////////////////////////
    protected boolean left()
        {
        // Right, up and down use the same guard order: an empty or missing adapter declines the
        // key, no focused object swallows it, and an unbound focused item declines it.
        if (getAdapter() == null || getAdapter().getItemCount() == 0)
            return false;
        JObject obj = ((ApiViewAdapter) getAdapter()).getFocusedObj();
        if (obj == null)
            return true;
        JViewHolder vh = (JViewHolder) findViewHolderForItemId(obj.getId());
        if (vh == null)
            return false;
        int ps = vh.getAdapterPosition();
        
        // A position divisible by the column count is in the first column, for example 0, 4 or 8
        // with 4 columns, so the key is declined and left to the default handling.
        if (ps % nCollCount == 0)
            return false;
        if (ps > 0)
            {
            JViewHolder vhn = (JViewHolder) findViewHolderForAdapterPosition(ps - 1);
            if (vhn != null)
                vhn.itemView.requestFocus();
            }
        else
            {
            GlobalVar.GlobalVars().actionArchive("keyFunction", KeyEvent.KEYCODE_DPAD_RIGHT);
            
            }
        return true;
        }
    
    protected boolean right()
        {
        if (getAdapter() == null || getAdapter().getItemCount() == 0)
            return false;
        JObject obj = ((ApiViewAdapter) getAdapter()).getFocusedObj();
        if (obj == null)
            return true;
        JViewHolder vh = (JViewHolder) findViewHolderForItemId(obj.getId());
        if (vh == null)
            return false;
        int ps = vh.getAdapterPosition();
        // Moves to the next position even from the last column, so focus wraps to the start of the
        // next row; from the last item it goes to the view named by nextFocusDown.
        if (ps + 1 < getAdapter().getItemCount())
            {
            JViewHolder vhn = (JViewHolder) findViewHolderForAdapterPosition(ps + 1);
            if (vhn != null)
                vhn.itemView.requestFocus();
            }
        else if (getNextFocusDownId() != 0)
            {
            View Obj = WinTools.getActivity().findViewById(getNextFocusDownId());
            if (Obj != null)
                Obj.requestFocus();
            }
        return true;
        }
    
    protected boolean up()
        {
        if (getAdapter() == null || getAdapter().getItemCount() == 0)
            return false;
        JObject obj = ((ApiViewAdapter) getAdapter()).getFocusedObj();
        if (obj == null)
            return true;
        JViewHolder vh = (JViewHolder) findViewHolderForItemId(obj.getId());
        if (vh == null)
            return false;
        int ps = vh.getAdapterPosition();
        Log.i(TAG, "up:" + ps);
        // Example with 4 columns and focus at 9: the target is 5, and if its holder is bound it
        // gets focus while the list scrolls to 1, so the row above it stays in view.
        if (ps - nCollCount >= 0)
            {
            JViewHolder vhn = (JViewHolder) findViewHolderForAdapterPosition(ps - nCollCount);
            if (vhn != null)
                {
                boolean rf = vhn.itemView.requestFocus();
                Log.i(TAG, "rf:" + rf);
                int spos = ps - nCollCount * 2;
                getLayoutManager().scrollToPosition(spos);
                }
            else
                {
                Log.i(TAG, "up!:" + (nCollCount + ps));
                // When the target is not bound, the code scrolls it into the layout, cancels any
                // queued up or down repeat and runs up() again in 200 ms, after layout has had a
                // chance to bind it.
                int spos = ps - nCollCount;
                getLayoutManager().scrollToPosition(spos);
                mHideHandler.removeCallbacks(mUpRunnable);
                mHideHandler.removeCallbacks(mDownRunnable);
                mHideHandler.postDelayed(mUpRunnable, 200);
                }
            }
        else if (getNextFocusUpId() != 0)
            {
            View Obj = WinTools.getActivity().findViewById(getNextFocusUpId());
            if (Obj != null)
                Obj.requestFocus();
            }
        return true;
        }

    protected boolean down()
        {
        if (getAdapter() == null || getAdapter().getItemCount() == 0)
            return false;
        JObject obj = ((ApiViewAdapter) getAdapter()).getFocusedObj();
        if (obj == null)
            return true;
        JViewHolder vh = (JViewHolder) findViewHolderForItemId(obj.getId());
        if (vh == null)
            return false;
        int ps = vh.getAdapterPosition();
        Log.i(TAG, "down:" + ps);
        // With 4 columns, focus at 9 and 15 items, the target is 13 and the scroll goes to 17;
        // from 12 the target 16 is past the end, so focus goes to the nextFocusDown view.
        if (nCollCount + ps < getAdapter().getItemCount())
            {
            JViewHolder vhn = (JViewHolder) findViewHolderForAdapterPosition(nCollCount + ps);
            if (vhn != null)
                {
                vhn.itemView.requestFocus();
                int spos = ps + nCollCount * 2;
                getLayoutManager().scrollToPosition(spos);
                }
            else
                {
                // Mirrors up(): the code scrolls the target in and retries down() after 200 ms.
                getLayoutManager().scrollToPosition(nCollCount + ps);
                mHideHandler.removeCallbacks(mUpRunnable);
                mHideHandler.removeCallbacks(mDownRunnable);
                mHideHandler.postDelayed(mDownRunnable, 200);
                }
            }
        else if (getNextFocusDownId() != 0)
            {
            View Obj = WinTools.getActivity().findViewById(getNextFocusDownId());
            if (Obj != null)
                Obj.requestFocus();
            }
        return true;
        }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
        {
        // Gaining focus with no items sends an "empty" action carrying this view's id through
        // GlobalVar.actionMain.
        if (hasFocus && (getAdapter() == null || getAdapter().getItemCount() == 0))
            GlobalVar.GlobalVars().actionMain("empty", getId());
        }
    }
