/*
 * Shows a keyboard as a RecyclerView grid of TextView keys built from a KeyboardTypes layout, and
 * turns clicks, long clicks and matching hardware key codes into actions. setKeyboard rebuilds the
 * keys array and a GridLayoutManager whose span count is the layout's column count. The adapter
 * reads keys, shift and active at bind time, so each change to them is followed by
 * notifyDataSetChanged. Focus is moved by restoreFocus, which polls every 10 ms until the wanted
 * key is laid out.
 */
package ag.a24h.widgets.keyboard;

import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.common.widget.consts.KeyboardTypes;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * On-screen keyboard of the leanback search: the full Russian / English layouts of KeyboardTypes.
 * A press sends "inputKey" (a long press "longInputKey") with the KeyView; Down on the last row
 * sends "keyboard_down". While inactive the keys are not focusable and presses are ignored.
 */
public class KeyboardFragment extends Base24hFragment {
    protected static final String TAG = "KeyboardFragment";

    protected RecyclerView grid;
    protected KeyAdapter adapter;
    protected GridLayoutManager layoutManager;
    /**
     * Layout shown first; press replaces it with RusFull or EngFull.
     */
    protected KeyboardTypes.KeyboardChars keyboard = KeyboardTypes.RusFull;
    /**
     * Empty until setKeyboard runs, so the adapter reports no items and getSpanSize is not asked
     * before then.
     */
    protected KeyView[] keys = new KeyView[0];
    /**
     * Starts true, so the keyboard takes input as soon as it is shown.
     */
    protected boolean active = true;
    /**
     * Starts on, so labels are upper-cased and list(true) is used; setShift changes only the
     * labels, not the keys array.
     */
    protected boolean shift = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        grid = new RecyclerView(inflater.getContext());
        grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mMainView = grid;
        init();
        adapter = new KeyAdapter();
        // keys keep their ids while they are relabelled (shift) or made (un)focusable, so that the focused key keeps the focus
        adapter.setHasStableIds(true);
        // Runs after the adapter exists, because setKeyboard calls adapter.notifyDataSetChanged.
        setKeyboard(keyboard);
        grid.setAdapter(adapter);
        return mMainView;
    }

    /**
     * Replaces keys and the layout manager together; it uses grid and adapter, so it must not run
     * before onCreateView has made them.
     */
    protected void setKeyboard(KeyboardTypes.KeyboardChars chars) {
        keyboard = chars;
        ag.a24h.widgets.KeyboardFragment.KeyView[] list = chars.list(shift);
        keys = new KeyView[list.length];
        for (int i = 0; i < list.length; i++) {
            ag.a24h.widgets.KeyboardFragment.KeyType type = list[i].type;
            // Word keys (CHAR_WORD or NUM_WORD) are marked wide; all others take one column.
            keys[i] = new KeyView(list[i].showValue(), list[i].code,
                    type == ag.a24h.widgets.KeyboardFragment.KeyType.CHAR_WORD || type == ag.a24h.widgets.KeyboardFragment.KeyType.NUM_WORD);
        }
        layoutManager = new GridLayoutManager(grid.getContext(), chars.cols());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The min keeps a span within the span count: with cols 1 a wide key gets min(2,
                // 1) = 1.
                return keys[position].wide ? Math.min(2, keyboard.cols()) : 1;
            }
        });
        grid.setLayoutManager(layoutManager);
        // Rebinds the existing holders so they show the new labels.
        adapter.notifyDataSetChanged();
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        // Activating also takes the focus; deactivating leaves the focus alone.
        setActive(active, active);
    }

    /**
     * focus: also take the focus (on the first key) when activated.
     */
    public void setActive(boolean active, boolean focus) {
        this.active = active;
        // Rebinds every key so focusability follows the new state.
        if (adapter != null) adapter.notifyDataSetChanged();
        // Delayed so the focus request comes after the rebind has had a chance to lay out.
        if (active && focus) new Handler().postDelayed(this::focus, 10);
    }

    public boolean getShift() {
        return shift;
    }

    public void setShift(boolean shift) {
        // No rebind when the value is unchanged.
        if (this.shift == shift) return;
        this.shift = shift;
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public boolean focus() {
        return restoreFocus(0, 0);
    }

    /**
     * Focuses the key at position; retried every 10 ms (count counts the tries) until it is laid
     * out.
     */
    public boolean restoreFocus(int position, int count) {
        // An inactive keyboard never takes focus, and pending retries stop once it is deactivated.
        if (grid == null || !active) return false;
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        if (holder != null) return holder.itemView.requestFocus();
        // Counts 0 to 49 schedule a retry, so at most 50 retries about 10 ms apart; the retry's
        // result is not returned, so false here can still end in focus.
        if (count < 50) new Handler().postDelayed(() -> restoreFocus(position, count + 1), 10);
        return false;
    }

    /**
     * Moves the focus one key left; false when it is on the first column already.
     */
    public boolean focusLeft() {
        if (grid == null) return false;
        View focused = grid.getFocusedChild();
        if (focused == null) return false;
        // A child with no adapter position gives -1, which position <= 0 catches.
        int position = grid.getChildAdapterPosition(focused);
        // Example: with cols 10 and only one-column keys, position 10 has span index 0 and returns
        // false, while position 11 moves to 10.
        if (position <= 0 || layoutManager.getSpanSizeLookup().getSpanIndex(position, keyboard.cols()) == 0)
            return false;
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position - 1);
        return holder != null && holder.itemView.requestFocus();
    }

    protected boolean isLastRow(int position) {
        GridLayoutManager.SpanSizeLookup lookup = layoutManager.getSpanSizeLookup();
        // Compares row numbers: with 10 one-column keys per row and 25 keys, key 24 is in row 2,
        // so positions 20 to 24 form the last row.
        return lookup.getSpanGroupIndex(position, keyboard.cols()) == lookup.getSpanGroupIndex(keys.length - 1, keyboard.cols());
    }

    protected void press(KeyView key, boolean longPress) {
        // Covers the layout and shift keys too.
        if (!active) return;
        switch (key.code) {
            case -21:
            case -22:
                // The new keys are built with the current shift.
                setKeyboard(key.code == -21 ? KeyboardTypes.RusFull : KeyboardTypes.EngFull);
                // the focus stays on the switch key, at its place in the new layout
                for (int i = 0; i < keys.length; i++)
                    if (keys[i].code < 0) restoreFocus(i, 0);
                return;
            // Shift sends no action.
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                setShift(!shift);
                return;
        }
        // Every other key goes to action with id 1 when shift is on, else 0.
        action(longPress ? "longInputKey" : "inputKey", shift ? 1 : 0, key);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!active || event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        for (KeyView key : keys) {
            // Only positive codes match and DPAD_CENTER never does, so it goes on to the default
            // dispatch; the first matching key wins and the event is consumed.
            if (key.code == event.getKeyCode() && key.code > 0 && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER) {
                press(key, false);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onEvent(String name, long id, Intent intent) {
        super.onEvent(name, id, intent);
        // Moves focus to the first key only while active.
        if ("keyboardFocus".equals(name) && active) focus();
    }

    class KeyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.WHITE);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(22));
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalVar.scaleVal(50)));
            // The focused key is drawn inverted: white background, black text.
            view.setOnFocusChangeListener((v, hasFocus) -> {
                v.setBackgroundColor(hasFocus ? Color.WHITE : Color.TRANSPARENT);
                ((TextView) v).setTextColor(hasFocus ? Color.BLACK : Color.WHITE);
            });
            // Anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            KeyView key = keys[position];
            TextView view = (TextView) holder.itemView;
            view.setText(shift ? key.showValue().toUpperCase() : key.showValue());
            // Keys with code 0 never take focus, and none do while inactive, so D-pad focus search
            // skips them.
            view.setFocusable(active && key.code != 0);
            view.setOnClickListener(v -> press(key, false));
            // Returning true consumes the long click, so the click listener does not also fire.
            view.setOnLongClickListener(v -> {
                press(key, true);
                return true;
            });
            view.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        && isLastRow(holder.getAdapterPosition())) {
                    Log.i(TAG, "keyboard_down");
                    action("keyboard_down", 0);
                    return true;
                }
                return false;
            });
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so a holder keeps its id across relabelling and layout
            // switches.
            return position;
        }

        @Override
        public int getItemCount() {
            return keys.length;
        }
    }
}
