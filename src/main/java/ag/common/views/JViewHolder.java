package ag.common.views;

import ag.common.models.JObject;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder base of ApiViewAdapter. The adapter binds a model with draw(); focus and clicks on the
 * item view come back here and are passed to the adapter's onSelectItem.
 */
public class JViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener {
    private static final String TAG = JViewHolder.class.getSimpleName();

    /**
     * The adapter that made this holder. Holders made by hand (the (View) constructor) get it
     * from the adapter's onBindViewHolder.
     */
    public ApiViewAdapter adapter;
    private JObject mData;

    public JViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public JViewHolder(@NonNull View itemView, ApiViewAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        itemView.setOnFocusChangeListener(this);
    }

    /**
     * The model bound last, or null before the first bind.
     */
    public JObject data() {
        return mData;
    }

    /**
     * Binds a model without drawing it.
     */
    public void setData(JObject data) {
        mData = data;
    }

    /**
     * Binds the model. Subclasses fill their views after calling super.draw.
     */
    public void draw(JObject data) {
        mData = data;
    }

    /**
     * Paints the focused or unfocused look. The base draws nothing.
     */
    public void focus(boolean hasFocus) {
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        focus(hasFocus);
        if (hasFocus && adapter != null && mData != null)
            adapter.focusData(view, getAdapterPosition(), mData, this);
    }

    @Override
    public void onClick(View view) {
        if (adapter != null && mData != null)
            adapter.selectData(view, getAdapterPosition(), mData, FocusType.click, this);
    }

    /**
     * Reports this item to the adapter as selected the given way, as a list does when it restores
     * its selection.
     */
    public void selectItem(FocusType type) {
        if (adapter != null && mData != null)
            adapter.selectData(itemView, getAdapterPosition(), mData, type, this);
    }
}
