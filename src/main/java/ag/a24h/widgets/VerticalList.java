package ag.a24h.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical list for the D-pad. Up and down move the focus from row to row and keep dyScroll rows
 * ahead of it in view; moves past the first or last row, left and right go to the ListDelegate.
 */
public class VerticalList extends RecyclerView {
    private static final String TAG = VerticalList.class.getSimpleName();

    /**
     * Rows kept in view ahead of the focused one.
     */
    public int dyScroll = 1;

    private ListDelegate listDelegate = null;
    private boolean autoScroll = true;
    private boolean fixedScroll = false;
    private boolean smoothScroll = true;

    public VerticalList(@NonNull Context context) {
        super(context);
    }

    public VerticalList(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalList(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListDelegate(ListDelegate listDelegate) {
        this.listDelegate = listDelegate;
    }

    /**
     * With auto scroll off a focus move scrolls only as far as the new row itself.
     */
    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    /**
     * With fixed scroll the focused row is kept at the top of the list.
     */
    public void setFixedScroll(boolean fixedScroll) {
        this.fixedScroll = fixedScroll;
    }

    public void setSmoothScroll(boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
    }

    /**
     * Brings the row at this position into view, clamped to the list.
     */
    public void scroll(int position) {
        if (getAdapter() == null || getAdapter().getItemCount() == 0)
            return;
        int last = getAdapter().getItemCount() - 1;
        if (position > last)
            position = last;
        if (position < 0)
            position = 0;
        if (fixedScroll && getLayoutManager() instanceof LinearLayoutManager)
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        else if (smoothScroll)
            smoothScrollToPosition(position);
        else
            scrollToPosition(position);
    }

    /**
     * Scrolls to the row of the item with this id. The row also takes the focus while the list is
     * the focused one, as its delegate tells.
     */
    public void selectItem(long id) {
        int position = positionOf(id);
        Log.i(TAG, "selectItem:" + id + " position:" + position);
        if (position < 0)
            return;
        scroll(fixedScroll || !autoScroll ? position : position + dyScroll);
        if (listDelegate == null || listDelegate.isFocus())
            focusPosition(position, 0);
    }

    private int positionOf(long id) {
        Adapter<?> adapter = getAdapter();
        if (adapter == null)
            return -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemId(i) == id)
                return i;
        }
        return -1;
    }

    /**
     * Gives the focus to the row at this position. A row not laid out yet is tried again after
     * the next layout, up to ten times.
     */
    private void focusPosition(final int position, final int attempt) {
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder != null && (holder.itemView.isFocused() || holder.itemView.requestFocus()))
            return;
        if (attempt < 10)
            post(() -> focusPosition(position, attempt + 1));
    }

    /**
     * Moves the focus to the row at this position and scrolls so that dyScroll rows beyond it in
     * the direction of the move stay in view.
     */
    private void moveTo(int position, int direction) {
        if (fixedScroll || !autoScroll)
            scroll(position);
        else
            scroll(position + direction * dyScroll);
        focusPosition(position, 0);
    }

    private int focusedPosition() {
        View child = getFocusedChild();
        if (child == null)
            return NO_POSITION;
        return getChildAdapterPosition(child);
    }

    /**
     * The focused row (or a list inside it), then the list act on the key; the delegate gets the
     * key neither took, after them, so that a delegate stamping each key measures from the one before.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return handleKey(event) || listDelegate != null && listDelegate.dispatchKeyEvent(event);
    }

    private boolean handleKey(KeyEvent event) {
        if (super.dispatchKeyEvent(event))
            return true;
        if (event.getAction() != KeyEvent.ACTION_DOWN || getAdapter() == null)
            return false;
        int count = getAdapter().getItemCount();
        int position = focusedPosition();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (position > 0) {
                    moveTo(position - 1, -1);
                    return true;
                }
                return listDelegate != null && listDelegate.onUp();
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (position != NO_POSITION && position + 1 < count) {
                    moveTo(position + 1, 1);
                    return true;
                }
                return listDelegate != null && listDelegate.onDown();
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return listDelegate != null && listDelegate.onLeft();
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return listDelegate != null && listDelegate.onRight();
        }
        return false;
    }
}
