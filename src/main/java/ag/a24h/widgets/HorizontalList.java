package ag.a24h.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal list for the D-pad. Left and right move the focus from item to item and keep the
 * next item in view; moves past the first or last item, up and down go to the ListDelegate.
 */
public class HorizontalList extends RecyclerView {
    private static final String TAG = HorizontalList.class.getSimpleName();

    private ListDelegate listDelegate = null;
    private boolean autoScroll = true;

    public HorizontalList(@NonNull Context context) {
        super(context);
    }

    public HorizontalList(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalList(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListDelegate(ListDelegate listDelegate) {
        this.listDelegate = listDelegate;
    }

    /**
     * With auto scroll on, a focus move also brings the item after the new one into view.
     */
    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    private void focusPosition(final int position, final int attempt) {
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder != null && (holder.itemView.isFocused() || holder.itemView.requestFocus()))
            return;
        if (attempt < 10)
            post(() -> focusPosition(position, attempt + 1));
    }

    private void moveTo(int position, int direction) {
        int last = getAdapter().getItemCount() - 1;
        int show = autoScroll ? Math.max(0, Math.min(last, position + direction)) : position;
        smoothScrollToPosition(show);
        focusPosition(position, 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (listDelegate != null && listDelegate.dispatchKeyEvent(event))
            return true;
        if (super.dispatchKeyEvent(event))
            return true;
        if (event.getAction() != KeyEvent.ACTION_DOWN || getAdapter() == null)
            return false;
        int count = getAdapter().getItemCount();
        View child = getFocusedChild();
        int position = child == null ? NO_POSITION : getChildAdapterPosition(child);
        // In a grid of several rows the item beside the focused one is a whole column away.
        int step = getLayoutManager() instanceof GridLayoutManager ? ((GridLayoutManager) getLayoutManager()).getSpanCount() : 1;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (position != NO_POSITION && position - step >= 0) {
                    moveTo(position - step, -step);
                    return true;
                }
                return listDelegate != null && listDelegate.onLeft();
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (position != NO_POSITION && position + step < count) {
                    moveTo(position + step, step);
                    return true;
                }
                return listDelegate != null && listDelegate.onRight();
            case KeyEvent.KEYCODE_DPAD_UP:
                return listDelegate != null && listDelegate.onUp();
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return listDelegate != null && listDelegate.onDown();
        }
        return false;
    }
}
