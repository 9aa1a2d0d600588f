/*
 * Lists Video items as poster tiles. set swaps the array and rebinds, and each bind builds a
 * cropped poster url from the video's "cover" image and loads it with Glide. A click opens the
 * video through ScrollFragment.self.showVideo using the id stored in the holder. Ids come from
 * each video's getId, so rows stay stable across updates.
 */
package ag.a24h.home.wraper;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.home.ScrollFragment;
import ag.common.tools.GlobalVar;

import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class PromoVideo extends RecyclerView.Adapter<PromoVideo.ItemHolder> {
    public static final String TAG = PromoWides.class.getSimpleName();

    protected Video[] mDataSet;

    public  PromoVideo() {

        mDataSet = new Video[0];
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

    public void  set(Video[] list) {
        mDataSet = list;
        notifyDataSetChanged();
    }

    protected int getLayoutId() {
        return R.layout.home_promo_video_item;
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
        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams)  holder.itemView.getLayoutParams();
        // Only the first poster gets the scaleVal(30) left margin; every poster keeps scaleVal(14)
        // on the right.
        p.setMargins(GlobalVar.scaleVal((position == 0) ? 30 : 0), 0, GlobalVar.scaleVal(14), 0);

        String url = holder.data.getImage("cover");
        int w = GlobalVar.scaleVal(150);
        int h = GlobalVar.scaleVal(225);
        // The size comes from a 150 by 225 base, so a cover "p" yields "p?w=W&h=H&crop=true", with
        // W and H the scaleVal results.
        url = url + String.format("?w=%d&h=%d&crop=true", w, h);
        Log.i(TAG, "Show poster: " + url);
        Glide.with(image.getContext()).asBitmap().load(url).into(image);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // holder.data is read when clicked, so a recycled holder always opens the video it
                // currently shows.
                ScrollFragment.self.showVideo(holder.data.id);
            }
        });

    }

    /**
     * ItemHolder only carries the bound Video; the views are looked up again on each bind.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        protected Video data;
        public ItemHolder(View v) {
            super(v);
        }
    }
}
