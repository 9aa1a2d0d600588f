/*
 * An on-screen keyboard fragment that picks a key set from the host activity's intent extras and
 * shows its keys in a RecyclerView. Hardware key presses, clicks and long clicks are sent out with
 * action(...) under names such as "keyPress", and onEvent handles those names. A handled key press
 * either toggles shift, swaps the key set, or emits "inputKey" or "longInputKey" carrying the
 * shift flag and the KeyView. The shift field is read by the adapter's bind, so each change to it
 * is followed by notifyDataSetChanged to redraw the labels. The current key set lives in the
 * static KeyView.KeyBoard, so it must be set before the adapter is built.
 */
package ag.a24h.widgets;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.widget.consts.KeyboardTypes;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.annotations.SerializedName;

public class KeyboardFragment extends Base24hFragment {
  private RecyclerView grid;
  private KeyboardAdapter mKeyboardAdapter;
  /**
   * Starts true and is then taken from the "shift" intent extra. When true, bound labels are
   * upper-cased and "inputKey" events carry 1 instead of 0.
   */
  private boolean shift = true;
  /**
   * Constant false, passed to list(...) when the adapter loads its first key set.
   */
  private static final boolean bShift = false;

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {

    mMainView = inflater.inflate(R.layout.fragment_keyboard, container, false);

    init();
    // Without an activity the grid and adapter are never created, and only the bare layout is
    // returned.
    if (getActivity() != null) {
      shift = getActivity().getIntent().getBooleanExtra("shift", true);

      grid = mMainView.findViewById(R.id.gridKeyboard);
      // Maps "useNum" to a key set: 1 Num, 2 Num2, 3 EngFull, 4 RusFull, 5 BGFull, 6 Num3. Any
      // other value, including the default 0 when the extra is absent, gives Eng. Grids take their
      // column count from cols() of the chosen set.
      int gridType = getActivity().getIntent().getIntExtra("useNum", 0);
      switch (gridType) {
        case 1: {
          KeyView.KeyBoard = KeyboardTypes.Num;
          GridLayoutManager gridLayoutManager =
              new GridLayoutManager(this.getActivity(), KeyView.KeyBoard.cols());
          grid.setLayoutManager(gridLayoutManager);
          break;
        }
        // Num2 and Num3 are laid out as a single horizontal row instead of a grid.
        case 2: {
          KeyView.KeyBoard = KeyboardTypes.Num2;
          grid.setLayoutManager(
            new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false));
          break;
        }
        case 3: {
          KeyView.KeyBoard = KeyboardTypes.EngFull;
          grid.setLayoutManager(
                  new GridLayoutManager(this.getActivity(), KeyView.KeyBoard.cols()));
          break;
        }
        case 4: {
          KeyView.KeyBoard = KeyboardTypes.RusFull;
          grid.setLayoutManager(
                  new GridLayoutManager(this.getActivity(), KeyView.KeyBoard.cols()));
          break;
        }
        case 5: {
          KeyView.KeyBoard = KeyboardTypes.BGFull;
          grid.setLayoutManager(
                  new GridLayoutManager(this.getActivity(), KeyView.KeyBoard.cols()));
          break;
        }
        case 6: {
          KeyView.KeyBoard = KeyboardTypes.Num3;
          grid.setLayoutManager(
            new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false));
          break;
        }
        default: {
          KeyView.KeyBoard = KeyboardTypes.Eng;
          GridLayoutManager gridLayoutManager =
              new GridLayoutManager(this.getActivity(), KeyView.KeyBoard.cols());
          grid.setLayoutManager(gridLayoutManager);
          break;
        }
      }
      // The adapter constructor reads KeyView.KeyBoard, so it has to run after the switch above
      // has set it.
      mKeyboardAdapter = new KeyboardAdapter();
      grid.setAdapter(mKeyboardAdapter);
    }
    return mMainView;
  }

  /** гарантирует, что фокус восстановится на заданную позицию */
  private void restoreFocus(int pos) {
    // Runs every 5 ms on the looper of the calling thread. It looks up the holder at pos and stops
    // once that view is focused or accepts focus. Otherwise it posts itself again, which covers
    // the gap until the RecyclerView has laid out the rebound items.
    new Handler()
        .postDelayed(
            () -> {
              KeyboardAdapter.KeyViewHolder holder =
                  (KeyboardAdapter.KeyViewHolder) grid.findViewHolderForAdapterPosition(pos);
              if (holder != null) {
                if (holder.mView.isFocused()) return;
                if (holder.mView.requestFocus()) return;
              }
              restoreFocus(pos);
            },
            5);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean result = false;
    // Only key-down is matched. Key-up and unmatched keys go on to the superclass, while a matched
    // key-down is consumed.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      Log.i(TAG, "keyCode:" + event.getKeyCode());
      result = pressNumber(event.getKeyCode());
    }

    return result || super.dispatchKeyEvent(event);
  }

  /**
   * Scans the current key set for the first KeyView whose code equals the Android key code. It
   * emits "keyPress" with that key's index and "keyPressCode" with the code. For example, a match
   * at the fourth key sends position 3.
   */
  private boolean pressNumber(int key) {
    KeyView[] k = mKeyboardAdapter.get();
    long pos = 0L;
    for (KeyView keyView : k) {
      if (keyView.code == key) {
        action("keyPress", pos);
        action("keyPressCode", keyView.code);
        return true;
      }
      pos++;
    }
    return false;
  }

  @Override
  public void onEvent(String eventName, long data, Intent intent) {
    super.onEvent(eventName, data, intent);
    switch (eventName) {
      case "shift_down": {
        // The guard skips the rebind when shift is already in the requested state; "shift_up"
        // below mirrors this.
        if (shift) {
          shift = false;
          mKeyboardAdapter.notifyDataSetChanged();
        }
        break;
      }
      case "shift_up": {
        if (!shift) {
          shift = true;
          mKeyboardAdapter.notifyDataSetChanged();
        }
        break;
      }
      // Converts a key code carried in data into its index in the current set and emits
      // "keyPress". If no key matches, nothing is sent.
      case "keyPressMain": {
        long pos = 0;
        for (KeyView keyView : mKeyboardAdapter.get()) {
          if (keyView.code == data) {
            action("keyPress", pos);
            break;
          }
          pos++;
        }
        break;
      }
      // Same code-to-index lookup as "keyPressMain". Unlike pressNumber, it does not also emit
      // "keyPressCode".
      case "pressCode": {
        long keyCode = 0L;
        for (KeyView keyView : mKeyboardAdapter.get()) {
          if (keyView.code == data) {
            action("keyPress", keyCode);
            break;
          }
          keyCode++;
        }
        break;
      }
      case "keyPress": {
        // Here data is an adapter position. An out-of-range value, such as -1 from a click during
        // relayout, yields null and the event is dropped.
        KeyView keyView = mKeyboardAdapter.get((int) data);
        if (keyView == null) return;

        switch (keyView.code) {
          // 59 and 60 are the Android left and right shift key codes. They flip shift, rebind
          // every label, and put focus back on the shift key that was pressed.
          case 59:
          case 60: {
            shift = !shift;
            mKeyboardAdapter.notifyDataSetChanged();
            restoreFocus((int)data);
            break;
          }
          // Negative codes switch between full key sets. The static KeyBoard is replaced first, so
          // later binds and lookups use the new set, and focus goes to a fixed index in that set.
          case -22: {
            KeyView.KeyBoard = KeyboardTypes.EngFull;
            mKeyboardAdapter.setData(KeyView.KeyBoard.list);
            mKeyboardAdapter.notifyDataSetChanged();
            restoreFocus(50);
            break;
          }
          case -21: {
            KeyView.KeyBoard = KeyboardTypes.RusFull;
            mKeyboardAdapter.setData(KeyView.KeyBoard.list);
            mKeyboardAdapter.notifyDataSetChanged();
            restoreFocus(64);
            break;
          }
          case -23: {
            KeyView.KeyBoard = KeyboardTypes.EngBGFull;
            mKeyboardAdapter.setData(KeyView.KeyBoard.list);
            mKeyboardAdapter.notifyDataSetChanged();
            restoreFocus(64);
            break;
          }
          case -24: {
            KeyView.KeyBoard = KeyboardTypes.BGFull;
            mKeyboardAdapter.setData(KeyView.KeyBoard.list);
            mKeyboardAdapter.notifyDataSetChanged();
            restoreFocus(64);
            break;
          }
          default: {
            // input symbol
            // small async - generate event
            new Handler().postDelayed(
              () -> action("inputKey", shift ? 1L : 0L, keyView), 1);
            break;
          }
        }
        break;
      }

      case "longKeyPress": {
        // Unlike a short press, a long press never toggles shift or switches sets; every found key
        // is sent straight out, without delay.
        KeyView keyView = mKeyboardAdapter.get((int) data);
        if (keyView == null) return;
        action("longInputKey", shift ? 1L : 0L, keyView);
        break;
      }
      case "useNumEnable": { // клавиатура с цифрами присутствует
        // Puts focus on the first key.
        restoreFocus(0);
        break;
      }
    }
  }

  /**
   * One adapter instance serves as the click, long-click and focus listener for every key. It maps
   * a view back to its position through the grid.
   */
  public class KeyboardAdapter extends RecyclerView.Adapter<KeyboardAdapter.KeyViewHolder>
      implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener {

    KeyView[] mDataSet;

    /**
     * Returns the live array rather than a copy, and the code-to-index scans in the fragment
     * iterate over it.
     */
    KeyView[] get() {
      return mDataSet;
    }

    @Override
    public void onClick(View view) {
      KeyboardAdapter.KeyViewHolder holder =
          (KeyboardAdapter.KeyViewHolder) grid.findContainingViewHolder(view);
      if (holder != null) {
        // getAdapterPosition can be -1 while the adapter is updating; the "keyPress" handler then
        // finds no key and ignores it.
        action("keyPress", holder.getAdapterPosition());
      }
    }

    @Override
    public boolean onLongClick(View view) {
      KeyViewHolder holder = (KeyViewHolder) grid.findContainingViewHolder(view);
      if (holder != null) {
        action("longKeyPress", holder.getAdapterPosition());
      }
      // Returning false leaves the long click unconsumed, so the view's normal click handling is
      // not suppressed.
      return false;
    }

    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
      // Both the label and the icon are recoloured, so whichever of the two the bind left visible
      // shows the focus state.
      TextView textView = v.findViewById(R.id.name);
      textView.setTextColor(
          v.getResources()
              .getColor(
                  hasFocus
                      ? R.color.keyboard_text_color_focus
                      : R.color.keyboard_text_color));

      ImageView img = v.findViewById(R.id.img);
      img.setColorFilter(
          v.getResources()
              .getColor(
                  hasFocus
                      ? R.color.keyboard_text_color_focus
                      : R.color.keyboard_text_color));
    }

    KeyboardAdapter() {
      // Stable ids come from getItemId, which uses the position. Ids therefore stay the same when
      // setData swaps in a new set.
      setHasStableIds(true);
      mDataSet = KeyView.KeyBoard.list(bShift);
    }

    void setData(KeyView[] dataSet) {
      mDataSet = dataSet;
      notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
      // Out of range, or with no data, it falls back to the superclass id.
      return mDataSet != null && position < mDataSet.length ? position : super.getItemId(position);
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility", "NonConstantResourceId"})
    @Override
    public void onBindViewHolder(@NonNull KeyViewHolder viewHolder, int position) {
      // Get element from your dataset at this position and replace the contents of the view
      // with that element

      viewHolder.data = mDataSet[position];
      // Holders are recycled, so visibility and sizes are reset to 50 scaled units on every bind
      // before the per-type changes below. Types without a case here, such as WORD, keep these
      // defaults and leave focusable and clickable as they were.
      ImageView img = viewHolder.mView.findViewById(R.id.img);
      TextView t = viewHolder.mView.findViewById(R.id.name);
      t.setText(
          KeyboardFragment.this.shift ? viewHolder.data.showValue().toUpperCase() : viewHolder.data.showValue() );
      img.setVisibility(View.GONE);
      t.setVisibility(View.VISIBLE);
      viewHolder.itemView.getLayoutParams().width = GlobalVar.scaleVal(50);
      viewHolder.itemView.getLayoutParams().height = GlobalVar.scaleVal(50);
      t.getLayoutParams().width = GlobalVar.scaleVal(50);
      switch (viewHolder.data.type) {
        default:{
          break;
        }
        case CHAR: {
          viewHolder.itemView.getLayoutParams().width = GlobalVar.scaleVal(50);
          viewHolder.mView.setFocusable(true);
          viewHolder.mView.setClickable(true);
          break;
        }
        case NUM: {
          viewHolder.itemView.getLayoutParams().width = GlobalVar.scaleVal(50);
          viewHolder.itemView.getLayoutParams().height = GlobalVar.scaleVal(50);
          viewHolder.mView.setFocusable(true);
          viewHolder.mView.setClickable(true);
          break;
        }
        case CHAR_WORD: {
          // Word-style keys and IMAGE keys are 102 units wide instead of 50; for CHAR_WORD the
          // label is widened as well.
          viewHolder.itemView.getLayoutParams().width = GlobalVar.scaleVal(102);
          t.getLayoutParams().width = GlobalVar.scaleVal(102);
          viewHolder.mView.setFocusable(true);
          viewHolder.mView.setClickable(true);
          break;
        }
        case NONE: {
          viewHolder.itemView.getLayoutParams().width = GlobalVar.scaleVal(50);
          viewHolder.mView.setFocusable(false);
          viewHolder.mView.setClickable(false);
          break;
        }
        case NUM_WORD: {
          viewHolder.itemView.getLayoutParams().width = GlobalVar.scaleVal(102);
          viewHolder.mView.setFocusable(true);
          viewHolder.mView.setClickable(true);
          t.setVisibility(View.GONE);
          img.setImageResource(viewHolder.data.drawable);
          viewHolder.mView.setFocusable(true);
          viewHolder.mView.setClickable(true);
          img.setVisibility(View.VISIBLE);
          break;
        }
        case IMAGE: {
          t.setVisibility(View.GONE);
          img.setImageResource(viewHolder.data.drawable);
          viewHolder.itemView.getLayoutParams().width = GlobalVar.scaleVal(102);
          viewHolder.mView.setFocusable(true);
          viewHolder.mView.setClickable(true);
          img.setVisibility(View.VISIBLE);
          break;
        }
        case EMPTY: {
          // Zero width hides the cell, and it cannot take focus or clicks.
          viewHolder.itemView.getLayoutParams().width = 0;
          viewHolder.mView.setFocusable(false);
          viewHolder.mView.setClickable(false);
          break;
        }
      }
      // mView and itemView are the same view, because the holder is built from it.
      viewHolder.itemView.setOnFocusChangeListener(this);
      viewHolder.itemView.setOnClickListener(this);
      viewHolder.itemView.setOnLongClickListener(this);
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public KeyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      // Create a new view, which defines the UI of the list item
      View view =
          LayoutInflater.from(viewGroup.getContext())
              .inflate(R.layout.holder_key, viewGroup, false);

      return new KeyViewHolder(view);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
      // Unlike getItemId, this does not check mDataSet for null.
      return mDataSet.length;
    }

    class KeyViewHolder extends RecyclerView.ViewHolder {

      KeyView data;
      final View mView;

      KeyViewHolder(View view) {
        super(view);
        mView = view;
      }
    }

    KeyView get(int inputPosition) {
      // Both bounds are checked; a position outside the list gives null.
      return inputPosition >= 0 && inputPosition < mDataSet.length ? mDataSet[inputPosition] : null;
    }
  }

  /**
   * A key definition with Gson field names. Its id is its code, which onEvent also matches against
   * key codes carried in event data.
   */
  public static class KeyView extends JObject {

    /**
     * Holds the current key set for every fragment instance. onCreateView resets it from the
     * intent, and the set-switch codes replace it.
     */
    static KeyboardTypes.KeyboardChars KeyBoard = KeyboardTypes.Eng;

    @SerializedName("code")
    public final int code;
    @SerializedName("type")
    public final KeyType type;
    @SerializedName("title")
    final String title;
    @SerializedName("image")
    int drawable = 0;

    public KeyView(String title, int code, KeyType type) {
      this.title = title;
      this.code = code;
      this.type = type;
    }

    public KeyView(String title, int code, int drawable, KeyType type) {
      this.title = title;
      this.code = code;
      this.type = type;
      this.drawable = drawable;
    }

    /**
     * A key built without a type is an IMAGE key showing the given drawable.
     */
    public KeyView(String title, int code, int drawable) {
      this.title = title;
      this.code = code;
      this.type = KeyType.IMAGE;
      this.drawable = drawable;
    }

    /**
     * Returns the raw title; upper-casing for shift is done in the bind.
     */
    public String showValue() {
      return title;
    }

    @Override
    public long getId() {
      return code;
    }
  }

  /**
   * In the bind, CHAR, NUM, CHAR_WORD, NUM_WORD and IMAGE are focusable and clickable, NONE and
   * EMPTY are not, and WORD has no case of its own.
   */
  public enum KeyType {
    NONE,
    CHAR,
    WORD,
    IMAGE,
    EMPTY,
    NUM,
    NUM_WORD,
    CHAR_WORD;
  }
}
