/*
 * Base adapter for wide promo banners made from Filter.promoWides items; PromoStandart extends it
 * and reuses its array, ids, set and ItemHolder. Each bind stores the item in the holder and wires
 * a click that runs the item's destination with ScrollFragment.self. It then sets the margins and
 * loads the "wide" type image through Glide.
 */
package ag.a24h.home.wraper;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.a24h.home.ScrollFragment;
import ag.common.tools.GlobalVar;

import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class PromoWides extends RecyclerView.Adapter<PromoWides.ItemHolder> {
    public static final String TAG = "PromoWides";

    protected Filter.promoWides[] mDataSet;

    public  PromoWides() {

        mDataSet = new Filter.promoWides[0];
        setHasStableIds(true);
    }

    public long getItemId(int position) {
        if (mDataSet != null && position < mDataSet.length) {
            return mDataSet[position].getId();
        } else
            return super.getItemId(position);
    }

    public int getItemCount() {
        return (mDataSet == null) ? 0 : mDataSet.length ;
    }

    public void  set(Filter.promoWides[] list) {
        mDataSet = list;
        notifyDataSetChanged();
    }

    /**
     * Subclasses override this to inflate a different item layout while keeping onCreateViewHolder
     * unchanged.
     */
    protected int getLayoutId() {
        return R.layout.home_promo_wide_item;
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

        ImageView image = (ImageView) holder.itemView.findViewById(R.id.image);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.data.destination.run(ScrollFragment.self);
            }
        });

        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams)  holder.itemView.getLayoutParams();
        // Only position 0 gets the scaleVal(30) left margin; scaleVal(14) goes on the right of
        // every banner.
        p.setMargins(GlobalVar.scaleVal((position == 0) ? 30 : 0), 0,
                GlobalVar.scaleVal(14),
                0);

        String url = holder.data.getTypeImage("wide");
        if (url != null && !url.isEmpty()) {
            int w = GlobalVar.scaleVal(1000);
            int h = GlobalVar.scaleVal(270);

            // A 1000 by 270 base size, each value run through scaleVal, is appended to the image
            // url as the w and h query values.
            url = url + String.format("?w=%d&h=%d", w, h);

            Log.i(TAG, "promo url: "+ url);

            Glide.with(image.getContext()).asBitmap().load(url).into(image);
        } else {
            // Clearing the Glide request stops a pending load for the item previously shown in
            // this recycled view, and the null drawable empties the banner.
            Glide.with(image.getContext()).clear(image);
            image.setImageDrawable(null);
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        /**
         * The item last bound to this view; the click listener reads it at click time.
         */
        protected Filter.promoWides data;
        public ItemHolder(View v) {
            super(v);
        }
    }
}
