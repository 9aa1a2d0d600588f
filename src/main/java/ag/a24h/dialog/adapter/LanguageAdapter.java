/*
 * Lists a list of Track entries by name in rows built from holder_language; a null list gives no
 * rows. Each bind stores its Track in the holder and sets the focus colours from the view's
 * current focus, because holders are reused. Focus changes update the colours, and a click posts
 * its event through GlobalVar on the app's bus.
 */
package ag.a24h.dialog.adapter;

import ag.a24h.R;
import ag.a24h.api.models.system.Track;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The audio tracks of the playing stream, by name. A click sends "play_language" with the row
 * position and the Track, which the player switches to.
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ItemHolder> {
    public static final String TAG = LanguageAdapter.class.getSimpleName();

    protected final ArrayList<Track> mDataSet;

    public LanguageAdapter(ArrayList<Track> data) {
        super();
        mDataSet = data;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return mDataSet == null ? 0 : mDataSet.size();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_language, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        // The Track is replaced on each bind, so a click on a reused holder sends the track it
        // shows now.
        holder.data = mDataSet.get(position);
        ((TextView) holder.itemView.findViewById(R.id.name)).setText(holder.data.name);
        // A reused view may already have focus, so its colours follow its current state.
        holder.focus(holder.itemView.isFocused());
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener {
        protected Track data;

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
            Log.i(TAG, "play_language:" + data.name);
            // The row position is the event code. getAdapterPosition returns -1 (NO_POSITION)
            // while the holder is being removed.
            GlobalVar.GlobalVars().action("play_language", getAdapterPosition(), data);
        }
    }
}
