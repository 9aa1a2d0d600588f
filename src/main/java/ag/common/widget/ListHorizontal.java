package ag.common.widget;

import ag.a24h.tools.Common;
import ag.common.models.JObject;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal list that moves focus itself on D-pad left and right, by adapter position. Moves it
 * cannot make (up, down, and past either end) go to the next-focus ids or to the delegate, which
 * gets the id of the focused item.
 */
public class ListHorizontal extends RecyclerView implements Common {
    private static final String TAG = ListHorizontal.class.getSimpleName();

    /**
     * Moves out of the list. The returned value becomes the result of the key event.
     */
    public interface Delegate {
        boolean onUp(long id);
        boolean onDown(long id);
        boolean onLeft(long id);
        boolean onRight(long id);
    }

    private Delegate delegate;

    public ListHorizontal(@NonNull Context context) {
        super(context);
    }

    public ListHorizontal(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListHorizontal(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Id of the adapter's focused item, or 0.
     */
    private long focusedId() {
        if (!(getAdapter() instanceof ApiViewAdapter))
            return 0;
        JObject obj = ((ApiViewAdapter) getAdapter()).getFocusedObj();
        return obj == null ? 0 : obj.getId();
    }

    private JViewHolder focusedHolder() {
        if (!(getAdapter() instanceof ApiViewAdapter))
            return null;
        JObject obj = ((ApiViewAdapter) getAdapter()).getFocusedObj();
        if (obj == null)
            return null;
        return (JViewHolder) findViewHolderForItemId(obj.getId());
    }

    /**
     * Focuses the view with the given next-focus id. Returns false when the id is not set or
     * names no view.
     */
    private boolean nextFocus(int id) {
        if (id == 0 || id == NO_ID)
            return false;
        if (id == getId())
            return true;
        View view = WinTools.getActivity().findViewById(id);
        if (view != null)
            view.requestFocus();
        return view != null;
    }

    /**
     * Only key-down is handled here; other actions go to RecyclerView unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        boolean res = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                res = move(-1);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                res = move(1);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                res = nextFocus(getNextFocusUpId());
                if (!res && delegate != null)
                    res = delegate.onUp(focusedId());
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                res = nextFocus(getNextFocusDownId());
                if (!res && delegate != null)
                    res = delegate.onDown(focusedId());
                break;
        }
        return res || super.dispatchKeyEvent(event);
    }

    /**
     * Focuses the neighbour of the focused item (step -1 left, 1 right) and keeps one more item
     * in view. A neighbour not laid out yet is scrolled in, and the move is repeated once it is.
     */
    private boolean move(final int step) {
        if (getAdapter() == null || getAdapter().getItemCount() == 0)
            return false;
        JViewHolder holder = focusedHolder();
        if (holder == null)
            return false;
        int pos = holder.getAdapterPosition();
        int next = pos + step;
        if (next < 0 || next >= getAdapter().getItemCount()) {
            if (nextFocus(step < 0 ? getNextFocusLeftId() : getNextFocusRightId()))
                return true;
            if (delegate != null)
                return step < 0 ? delegate.onLeft(focusedId()) : delegate.onRight(focusedId());
            return true;
        }
        JViewHolder h = (JViewHolder) findViewHolderForAdapterPosition(next);
        if (h != null) {
            h.itemView.requestFocus();
            int scrollPos = Math.max(0, Math.min(getAdapter().getItemCount() - 1, next + step));
            scrollToPosition(scrollPos);
        } else {
            scrollToPosition(next);
            postDelayed(() -> move(step), 100);
        }
        Log.i(TAG, "move:" + pos + " -> " + next);
        return true;
    }

    /**
     * Focuses the adapter's selected item. Returns false when it is not laid out.
     */
    @Override
    public boolean focus() {
        if (!(getAdapter() instanceof ApiViewAdapter))
            return false;
        JViewHolder holder = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter) getAdapter()).selectID);
        return holder != null && holder.itemView.requestFocus();
    }

    /**
     * Focus given to the list goes to its selected item where it is laid out.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return focus() || super.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public void call(String name, long id, JObject data) {

    }
}
