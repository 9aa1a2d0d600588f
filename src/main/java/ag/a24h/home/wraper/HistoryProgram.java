/*
 * Binds an array of Program items into a RecyclerView row, one card per item showing its name and
 * a cover picture. set replaces the array and redraws every row. onBindViewHolder stores the item
 * in its ItemHolder so the focus, key and click listeners read whichever item the recycled view
 * currently shows. A click hands the item id to ScrollFragment.self.showProduct, and focus swaps
 * the card border.
 */
package ag.a24h.home.wraper;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.home.ScrollFragment;
import ag.common.tools.GlobalVar;

import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class HistoryProgram extends RecyclerView.Adapter<HistoryProgram.ItemHolder> {
    public static final String TAG = PromoWides.class.getSimpleName();

    protected Program[] mDataSet;

    /**
     * Stable ids are switched on here because RecyclerView refuses to change that flag once an
     * observer is registered; the empty array makes getItemCount return 0 until set is called.
     */
    public  HistoryProgram() {

        mDataSet = new Program[0];
        setHasStableIds(true);
    }

    /**
     * Each row's id is the program's own getId, so rows keep their identity across set calls; a
     * position past the array falls back to the default id.
     */
    public long getItemId(int position) {
        if (mDataSet != null && position < mDataSet.length) {
            return mDataSet[position].getId();
        } else
            return super.getItemId(position);
    }

    public int getItemCount() {
        return (mDataSet == null) ? 0 : mDataSet.length ;
    }

    /**
     * The array is kept as given, not copied, and notifyDataSetChanged rebinds every visible row.
     */
    public void  set(Program[] list) {
        mDataSet = list;
        notifyDataSetChanged();
    }

    protected int getLayoutId() {
        return R.layout.home_promo_history;
    }

    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(getLayoutId(), parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        holder.data = mDataSet[position];
        Log.i(TAG, "Show position: "+ position);
        TextView name = (TextView) holder.itemView.findViewById(R.id.name);
        holder.itemView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                Log.i(TAG, "onKey:"+ keyCode);
                // Returning false leaves the key event unconsumed, so normal focus navigation and
                // click handling still run after the log.
                return false;
            }
        });

        name.setText(holder.data.name);

        RelativeLayout cardView = holder.itemView.findViewById(R.id.contentItem);
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                cardView.setBackground(view.getContext().getResources().getDrawable(
                        focus ? R.drawable.home_border_focus : R.drawable.home_border_normal
                ));
                name.setSelected(focus);
            }
        });

        ImageView image = (ImageView) holder.itemView.findViewById(R.id.image);
        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams)  holder.itemView.getLayoutParams();
        // The first card gets a left margin of scaleVal(30) and later ones get 0, with
        // scaleVal(14) on the right of every card.
        p.setMargins(GlobalVar.scaleVal((position < 1) ? 30 : 0), 0, GlobalVar.scaleVal(14), 0);

        int w = GlobalVar.scaleVal(235);
        int h = GlobalVar.scaleVal(132);
        // Prefer the explicit cover, fall back to the wide image
        String url;
        if (holder.data.cover == null) {
            url = holder.data.getImage("wide");
        } else {
            url = holder.data.cover;
        }
        // With no cover and no wide image nothing is requested; otherwise a cover "c" becomes
        // "c?w=W&h=H&crop=true", with W and H from scaleVal(235) and scaleVal(132).
        if (url != null && !url.isEmpty()) {
            url = url + "?w="+ w +"&h="+ h + "&crop=true";
            Log.i(TAG, "cinema img:" + url);
            Glide.with(image.getContext()).asBitmap().load(url).into(image);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScrollFragment.self.showProduct((int) holder.data.id);
            }
        });

    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        protected Program data;
        public ItemHolder(View v) {
            super(v);
        }
    }
}
