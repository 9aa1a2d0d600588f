/*
 * Shows an array of History entries as rows built from holder_continue; a null array gives no
 * rows. Each bind stores its entry in the holder, sets the text from the entry's seconds and
 * applies the focus colours again, because holders are reused. Each holder listens for its own
 * focus changes and clicks. A click posts its event through GlobalVar on the app's bus.
 */
package ag.a24h.dialog.adapter;

import ag.a24h.R;
import ag.a24h.api.models.system.History;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

/**
 * Choices of the "continue watching" dialogs: one row per saved position ("continue from
 * 0:12:30"), and a row for a blank History (no position) that starts from the beginning. A click
 * sends "play_history" with the row position and its History.
 */
public class ContinueAdapter extends RecyclerView.Adapter<ContinueAdapter.ItemHolder> {
    public static final String TAG = ContinueAdapter.class.getSimpleName();

    protected History[] mDataSet;

    public ContinueAdapter(History[] data) {
        super();
        mDataSet = data;
    }

    @Override
    public int getItemCount() {
        // A null data set counts as empty instead of throwing.
        return mDataSet == null ? 0 : mDataSet.length;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_continue, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        // The entry is replaced on each bind, so a reused holder sends the History it shows now.
        holder.data = mDataSet[position];
        TextView name = holder.itemView.findViewById(R.id.name);
        // Zero or negative seconds count as no saved position and show the start text.
        if (holder.data.seconds > 0)
            name.setText(holder.itemView.getContext().getString(R.string.continue_history_from, time(holder.data.seconds)));
        else
            name.setText(R.string.continue_history_start);
        // A reused view may already have focus, so its colours are set from its current state.
        holder.focus(holder.itemView.isFocused());
    }

    /**
     * Seconds as h:mm:ss, e.g. 750 gives "0:12:30".
     */
    static String time(int seconds) {
        // Hours are not wrapped into days: for example, 3725 gives "1:02:05" and 90000 gives
        // "25:00:00".
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener {
        protected History data;

        public ItemHolder(View view) {
            super(view);
            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);
        }

        void focus(boolean hasFocus) {
            ((TextView) itemView.findViewById(R.id.name)).setTextColor(itemView.getResources().getColor(
                    hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color));
            // A focused row shows its background fully; an unfocused row keeps it at 0.01 alpha.
            itemView.findViewById(R.id.bg).setAlpha(hasFocus ? 1f : 0.01f);
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            focus(hasFocus);
        }

        @Override
        public void onClick(View view) {
            Log.i(TAG, "play_history:" + data.getId() + " seconds:" + data.seconds);
            // The row position is the event code. getAdapterPosition returns -1 (NO_POSITION)
            // while the holder is being removed.
            GlobalVar.GlobalVars().action("play_history", getAdapterPosition(), data);
        }
    }
}
