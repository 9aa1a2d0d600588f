/*
 * A vertical RecyclerView for D-pad navigation that keeps focus on the item whose id matches the
 * adapter's selectID. dispatchKeyEvent offers each key-down to an optional delegate first. Then
 * up/down move focus one item, update selectID and scroll ahead, while left/right jump to the
 * nextFocus views or fall back to the delegate. When the target holder is not laid out or refuses
 * focus, the list scrolls and retries through handlers, counting attempts in nn or nFocus so each
 * chain stops after about ten tries. The adapter must be an ApiViewAdapter with JViewHolder
 * holders, because every lookup casts to them.
 */
package ag.common.widget;

import ag.a24h.common.Common;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class ListVertical extends RecyclerView implements Common, View.OnFocusChangeListener {
    private static final String TAG = ListVertical.class.getSimpleName();
    /**
     * Counts focus() attempts since the last success or the last give-up. Once it reaches 10, a
     * missing or unfocusable holder stops posting new retries.
     */
    private long nFocus = 0;
    /**
     * Each callback returns true when it consumed the move. dispatchKeyEvent sees every key-down
     * before the list does. onLeft and onRight run when no nextFocus id is set. onUp and onDown
     * run when the selected holder is not laid out, when there is no adapter (down only), or at
     * the first item when no nextFocusUpId is set (up only).
     */
    public interface listDelegate {
        boolean onLeft();
        boolean onRight();
        boolean onUp();
        boolean onDown();
        boolean dispatchKeyEvent(KeyEvent event);
    }
    private listDelegate delegate;

    /**
     * mFocusHandler carries only focus() retries, and onDetachedFromWindow cancels them.
     * mHideHandler carries the up/down retry runnables.
     */
    private final Handler mFocusHandler = new Handler();
    private final Runnable mFocusRunnable = this::focus;
    private final Handler mHideHandler = new Handler();
    /**
     * Continues an up() chain with the next attempt number, so a chain started by a key press ends
     * once the count passes 10.
     */
    private final Runnable mUpRunnable = new Runnable() {
        @Override
        public void run() {
            up(nn + 1);
        }
    };
    private final Runnable mDownRunnable = new Runnable() {
        @Override
        public void run() {
            down(nn + 1);
        }
    };



    public void setOnDelegate(listDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Rows of look-ahead added after a move. Moving down to row p scrolls to p+scroll, clamped to
     * the last item, and moving up to row p scrolls to p-scroll, clamped at 0.
     */
    public int scroll = 1;
    /**
     * Attempt number of the latest up/down call, read by the retry runnables.
     */
    private int nn = 0;
    /**
     * While set, DPAD_UP is swallowed, and the next DPAD_DOWN clears it.
     */
    private boolean disableKey = false;

    public ListVertical(@NonNull Context context) {
        super(context);
    }

    public ListVertical(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListVertical(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This lambda, not onFocusChange below, is the registered listener. It fires on focus gain
        // and loss alike and reports "emptyList" or "focusList" with this view's id. The
        // one-argument constructor registers nothing.
        setOnFocusChangeListener((view,b) -> {
            Log.i(TAG, "SelfFocus:" + b);
            if(getAdapter() == null || getAdapter().getItemCount() == 0) {
                GlobalVar.GlobalVars().runAction("emptyList", getId(), null);
            }else {
                GlobalVar.GlobalVars().runAction("focusList", getId(), null);
            }
        });
    }

    /**
     * Affects only children currently laid out. It is called right before focus moves, so the
     * previously highlighted row does not stay selected or focused-looking.
     */
    public void clearSelect() {
        View v;
        RecyclerView.ViewHolder holder;
        for (int i = 0; i < getChildCount(); i++) {
            v = getChildAt(i);
            holder = getChildViewHolder(v);
            if(holder instanceof JViewHolder) {
                if (holder.itemView.isSelected()) {
                    holder.itemView.setSelected(false);
                }
                ((JViewHolder) holder).focus(false);
            }
        }
    }
    /**
     * Focuses the holder whose item id equals the adapter's selectID. While there is no adapter,
     * it retries every 100 ms until the list is detached. A holder that is not laid out or
     * refuses focus is retried at most 10 times, about one second. Always returns true.
     */
    public boolean focus() {
        // Retry until the adapter and the selected holder are available
        if(getAdapter() == null){
            // The counter is reset here, so the ten-try limit only starts counting once an adapter
            // exists.
            mFocusHandler.postDelayed(mFocusRunnable, 100);
            nFocus = 0;
            return true;
        }
        Log.i(TAG, "focus:" + ((ApiViewAdapter) getAdapter()).selectID + " nFocus:" + nFocus);
        // findViewHolderForItemId matches stable ids, so this returns null unless the adapter
        // reports stable ids and the row is laid out.
        JViewHolder holder = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter) getAdapter()).selectID);
        if(holder != null && holder.itemView.requestFocus()){
            nFocus = 0;
            holder.selectItem(FocusType.select);
        }else {
            // Ten reposts at 100 ms apart. After that the counter resets and the chain ends, so a
            // later call starts a fresh run of ten.
            if(nFocus < 10) {
                mFocusHandler.postDelayed(mFocusRunnable, 100);
                nFocus += 1;
            } else {
                nFocus = 0;
            }
        }
        return true;
    }
    /**
     * Only ACTION_DOWN is handled here, and key-up events go straight to RecyclerView. Up/down
     * that return false, and any other key, fall through to RecyclerView's own handling at the
     * end.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        if (this.delegate != null && this.delegate.dispatchKeyEvent(event))
            return true;
        int id;
        View view;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                disableKey = false;
                res = down(0);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (disableKey)
                    return true;
                res = up(0);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // An unset next-focus id is negative, so only a real id counts. A set id consumes
                // the key even when no view with that id is found.
                id = getNextFocusRightId();
                if (id > 0) {
                    view = WinTools.getActivity().findViewById(id);
                    if (view != null)
                        view.requestFocus();
                    return true;
                }
                if (this.delegate != null)
                    return this.delegate.onRight();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                id = getNextFocusLeftId();
                if (id > 0) {
                    // A nextFocusLeftId pointing at this list consumes the key without moving. A
                    // GONE target is made visible first, since a gone view cannot take focus.
                    if(id  != getId()) {
                        view = WinTools.getActivity().findViewById(getNextFocusLeftId());
                        if (view != null) {
                            if (view.getVisibility() == View.GONE) {
                                view.setVisibility(View.VISIBLE);
                            }
                            view.requestFocus();
                        }
                    }
                    return true;
                }
                if (this.delegate != null)
                    return this.delegate.onLeft();
                break;
        }
        if (res)
            return true;
        if(!super.dispatchKeyEvent(event))
            return false;
        return true;
    }
    /**
     * n is the attempt number, and a call past 10 returns false so RecyclerView handles the key.
     * The current row comes from the holder of selectID and the target from the adapter position
     * just after it.
     */
    private boolean down(int n) {
        if(n > 10)
            return false;
        View view;
        int id;
        nn = n;
        if(getAdapter() != null) {
            JViewHolder holder = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter) getAdapter()).selectID);
            if(holder == null) {
                if (this.delegate != null)
                    return this.delegate.onDown();
                return false;
            }
            int pos = holder.getAdapterPosition();
            Log.i(TAG, "down position:" + pos);
            if (pos + 1 < getAdapter().getItemCount()) {
                JViewHolder h = (JViewHolder) findViewHolderForAdapterPosition(pos + 1);
                if (h != null) {
                    // Cleared before focusing so only the new row shows as selected.
                    clearSelect();
                    try {
                        boolean res = h.itemView.requestFocus();
                        Log.i(TAG, "Scroll:" + (pos + 1) + " res:" + res);
                        // When focus is refused, it retries in 10 ms with n+1 and consumes the key
                        // while leaving selectID unchanged, so a stuck row costs at most eleven
                        // attempts.
                        if(!res && !h.itemView.isFocused())
                        {
                            new Handler().postDelayed(()->{
                                down(n + 1);
                            },10);
                            return true;
                        }
                        ((ApiViewAdapter) getAdapter()).selectID = h.getItemId();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Example: pos 4, scroll 1, six items → the target is 5 and scrollPos 6 clamps
                    // to 5, the last index.
                    int scrollPos = pos + 1 + scroll;
                    if(scrollPos < 0)
                        scrollPos = 0;
                    if (scrollPos >= getAdapter().getItemCount()){
                        scrollPos = getAdapter().getItemCount() - 1;
                    }
                    scrollToPosition( scrollPos );
                    Log.i(TAG, "position: scrollPos " + scrollPos);
                    return true;
                }else {
                    // The next row is not laid out yet. It is scrolled into view and pending
                    // retries are cancelled. No retry is posted and selectID is unchanged, so the
                    // next DPAD_DOWN starts again from the same row.
                    int p = pos + 1 >= getAdapter().getItemCount() - 1? getAdapter().getItemCount() - 1 : pos + 1;
                    scrollToPosition(p);
                    mHideHandler.removeCallbacks(mUpRunnable);
                    mHideHandler.removeCallbacks(mDownRunnable);
                    return true;
                }
            } else {
                // At the last item, focus goes to nextFocusDownId unless that points at this list.
                // Without one, false lets RecyclerView handle the key.
                if (getNextFocusDownId() > 0) {
                    if(getNextFocusDownId() != getId()) {
                        view = WinTools.getActivity().findViewById(getNextFocusDownId());
                        if (view != null)
                            view.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        }else {
            // No adapter: the delegate decides, otherwise the key is consumed.
            if (this.delegate != null)
                return this.delegate.onDown();
            return true;
        }
    }
    /**
     * Mirrors down(), with two differences. The current position comes from the adapter's
     * getPositionId for the holder's id. A row that is not laid out is scrolled into view and
     * retried through mUpRunnable.
     */
    private boolean up(int n) {
        if (getAdapter() == null)
            return false;
        if(n > 10)
            return false;
        nn = n;
        JViewHolder holder = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter) getAdapter()).selectID);
        if(holder == null) {
            if (this.delegate != null)
                return this.delegate.onUp();
            return false;
        }
        int pos = ((ApiViewAdapter) getAdapter()).getPositionId(holder.getItemId());
        Log.i(TAG, "position:" + pos);
        if (pos > 0) {
            JViewHolder h = (JViewHolder)findViewHolderForAdapterPosition(pos - 1);
            if (h != null) {
                clearSelect();
                // A row that already holds focus counts as success even if requestFocus returns
                // false.
                if (h.itemView.requestFocus() || h.itemView.isFocused()) {
                    ((ApiViewAdapter) getAdapter()).selectID = h.getItemId();
                    // Example: pos 3, scroll 1 → row 2 is focused and scrollPos 1. From pos 1,
                    // scrollPos -1 clamps to 0.
                    int scrollPos = pos - 1 - scroll;
                    if(scrollPos < 0)
                        scrollPos = 0;
                    scrollToPosition(scrollPos);
                    Log.i(TAG, "position: scrollPos " + scrollPos);
                    return true;
                }else{
                    new Handler().postDelayed(()->{
                        up(n + 1);
                    }, 10);
                    return true;
                }
            }else{
                Log.i(TAG, "position: ------------null");
                // Scrolls the previous row into view, drops pending retries, and posts mUpRunnable
                // in 10 ms. Because nn was set to n above, the retry runs as attempt n+1.
                scrollToPosition(pos - 1);
                mHideHandler.removeCallbacks(mUpRunnable);
                mHideHandler.removeCallbacks(mDownRunnable);
                mHideHandler.postDelayed(mUpRunnable, 10);
                return true;
            }
        } else {
            // At the first item, focus goes to nextFocusUpId unless it is this list. Otherwise the
            // delegate decides, and without either the result is false.
            if (getNextFocusUpId() > 0) {
                View view;
                if (getNextFocusUpId() - getId() != 0) {
                    view = WinTools.getActivity().findViewById(getNextFocusUpId());
                    if (view != null)
                        view.requestFocus();
                }
                return true;
            }
            if (this.delegate != null)
                return this.delegate.onUp();
        }
        return false;
    }
    /**
     * Vertical scroll offset of the content, in pixels.
     */
    public int getVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops pending focus() retries from running on a detached list.
        mFocusHandler.removeCallbacks(mFocusRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if(b) {
            ApiViewAdapter adapter = (ApiViewAdapter) this.getAdapter();
            if (adapter == null)
                return;
            JViewHolder holder = (JViewHolder) this.findViewHolderForItemId(adapter.getFocusedObj().getId());
            if (holder != null) {
                holder.itemView.requestFocus();
            }
        }
    }

    @Override
    public void call(String type, long id, JObject data) {

    }
}
