package ag.common.views;

import ag.common.models.JObject;
import ag.common.widget.ListHorizontal;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * RecyclerView adapter over an array of models. Each row is a holder of the class given to the
 * constructor, made through the holder's (ViewGroup, ApiViewAdapter) constructor, which inflates
 * the holder's own layout. Focus, selection and clicks on the rows go to onSelectItem.
 * Item ids are the model ids (stable ids), so lists find rows with findViewHolderForItemId.
 */
public class ApiViewAdapter<T> extends RecyclerView.Adapter<JViewHolder> implements View.OnKeyListener {
    private static final String TAG = ApiViewAdapter.class.getSimpleName();

    /**
     * The adapter whose row was focused or selected last; null while no list has the keys.
     */
    public static ApiViewAdapter activeAdapter = null;
    /**
     * While set, rows still paint their focus but focus moves are not reported and keys on the
     * rows are swallowed (set by screens during their first focus pass).
     */
    public static boolean bBlock = false;

    /**
     * True: the selected row follows focus, as with a row of buttons. False (menus): the selected
     * row stays on the chosen item until a click or updateFocus().
     */
    public boolean bIsButtons = true;
    /**
     * Id of the selected item.
     */
    public long selectID;
    /**
     * Receives D-pad moves from the rows, with the id of the focused item.
     */
    public ListHorizontal.Delegate delegate;
    public OnLongClickListener onLongClickListener;

    private JObject[] mDataSet;
    private final onSelectItem mSelect;
    private final Class<? extends JViewHolder> mHolderClass;
    /**
     * When set, the selected row takes focus the first time it is bound.
     */
    private boolean mFocus;
    private JObject mFocusedObj = null;
    private AdapterRestore mAdapterRestore = null;
    private RecyclerView mRecyclerView = null;

    /**
     * Called when a row is focused, selected or clicked.
     */
    public interface onSelectItem {
        void select(View view, JObject data, FocusType type);
    }

    public interface OnLongClickListener {
        boolean onLongClick(JViewHolder holder);
    }

    /**
     * Asked to put the focus back when the selected row is bound with focus; false lets the
     * adapter focus the selected row itself.
     */
    public interface AdapterRestore {
        boolean restore();
    }

    public ApiViewAdapter(T[] data, onSelectItem select, Class<? extends JViewHolder> holderClass, long selectID, boolean focus) {
        mDataSet = (JObject[]) data;
        mSelect = select;
        mHolderClass = holderClass;
        this.selectID = selectID;
        mFocus = focus;
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public JViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        try {
            Constructor<? extends JViewHolder> constructor = mHolderClass.getDeclaredConstructor(ViewGroup.class, ApiViewAdapter.class);
            constructor.setAccessible(true);
            return constructor.newInstance(parent, this);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException ex) {
            throw new IllegalStateException(mHolderClass.getName() + " has no (ViewGroup, ApiViewAdapter) constructor", ex);
        } catch (InvocationTargetException ex) {
            throw new RuntimeException(ex.getCause());
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final JViewHolder holder, int position) {
        JObject obj = mDataSet[position];
        if (holder.adapter == null)
            holder.adapter = this;
        holder.itemView.setOnFocusChangeListener(holder);
        holder.itemView.setOnClickListener(holder);
        holder.itemView.setOnLongClickListener(v -> onLongClickListener != null && onLongClickListener.onLongClick(holder));
        holder.itemView.setSelected(obj.getId() == selectID);
        holder.draw(obj);
        if (mFocus && obj.getId() == selectID) {
            mFocus = false;
            holder.itemView.post(() -> {
                if (mAdapterRestore == null || !mAdapterRestore.restore())
                    holder.itemView.requestFocus();
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet == null ? 0 : mDataSet.length;
    }

    @Override
    public long getItemId(int position) {
        return mDataSet[position].getId();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (mRecyclerView == recyclerView)
            mRecyclerView = null;
    }

    /**
     * A row got focus.
     */
    void focusData(View view, int position, JObject data, JViewHolder holder) {
        mFocusedObj = data;
        activeAdapter = this;
        if (bBlock)
            return;
        // The focused row is marked even when a list (ListVertical) set selectID before moving the focus to it.
        if (bIsButtons) {
            selectID = data.getId();
            markSelected();
        }
        if (mSelect != null)
            mSelect.select(view, data, FocusType.focus);
    }

    /**
     * Makes the row of data the focused one and reports it with the given type. A click or a
     * select also makes it the selected item.
     */
    public void selectData(View view, int position, JObject data, FocusType type, JViewHolder holder) {
        Log.i(TAG, "select id:" + data.getId() + " position:" + position + " type:" + type);
        mFocusedObj = data;
        activeAdapter = this;
        if (type != FocusType.focus || bIsButtons) {
            if (selectID != data.getId()) {
                selectID = data.getId();
                markSelected();
            }
        }
        if (mSelect != null)
            mSelect.select(view, data, type);
    }

    /**
     * Moves the selection to the focused item and marks the attached rows. Returns true when the
     * selection moved, false when the focused item was already the selected one.
     */
    public boolean updateFocus() {
        if (mFocusedObj == null)
            return false;
        boolean changed = mFocusedObj.getId() != selectID;
        selectID = mFocusedObj.getId();
        markSelected();
        return changed;
    }

    /**
     * Sets the selected state of the attached rows from selectID.
     */
    private void markSelected() {
        if (mRecyclerView == null)
            return;
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
            if (holder instanceof JViewHolder && ((JViewHolder) holder).data() != null)
                holder.itemView.setSelected(((JViewHolder) holder).data().getId() == selectID);
        }
    }

    /**
     * Clears the selected state of the attached rows; selectID is kept.
     */
    public void clear() {
        if (mRecyclerView == null)
            return;
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
            if (holder instanceof JViewHolder)
                holder.itemView.setSelected(false);
        }
    }

    /**
     * Empties the list.
     */
    public void clearData() {
        mDataSet = new JObject[0];
        mFocusedObj = null;
        notifyDataSetChanged();
    }

    /**
     * The item focused last (the row a click lands on), as getFocusedObj.
     */
    public JObject data() {
        return getFocusedObj();
    }

    public JObject[] getDataSet() {
        return mDataSet;
    }

    public void setDataSet(JObject[] data) {
        mDataSet = data;
        mFocusedObj = null;
        notifyDataSetChanged();
    }

    /**
     * The item focused last, or the selected item when none was focused yet.
     */
    public JObject getFocusedObj() {
        if (mFocusedObj != null)
            return mFocusedObj;
        return getObject(selectID);
    }

    /**
     * First item with this id, or null.
     */
    public JObject getObject(long id) {
        if (mDataSet == null)
            return null;
        for (JObject obj : mDataSet)
            if (obj.getId() == id)
                return obj;
        return null;
    }

    public JObject getObjectByPos(int position) {
        if (mDataSet == null || position < 0 || position >= mDataSet.length)
            return null;
        return mDataSet[position];
    }

    /**
     * Position of the first item with this id, or -1.
     */
    public int getPositionId(long id) {
        if (mDataSet == null)
            return -1;
        for (int i = 0; i < mDataSet.length; i++)
            if (mDataSet[i].getId() == id)
                return i;
        return -1;
    }

    /**
     * Position of the selected item, or -1.
     */
    public int getActive() {
        return getPositionId(selectID);
    }

    public void setAdapterRestore(AdapterRestore adapterRestore) {
        mAdapterRestore = adapterRestore;
    }

    public void setOnLongClickListener(OnLongClickListener listener) {
        onLongClickListener = listener;
    }

    /**
     * Key listener of rows that register the adapter: swallows keys while bBlock is set and hands
     * D-pad moves to the delegate with the focused item's id.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (bBlock)
            return true;
        if (delegate == null || event.getAction() != KeyEvent.ACTION_DOWN)
            return false;
        JObject focused = getFocusedObj();
        long id = focused == null ? 0 : focused.getId();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return delegate.onUp(id);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return delegate.onDown(id);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return delegate.onLeft(id);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return delegate.onRight(id);
        }
        return false;
    }
}
