/*
 * Shows an array of Channel items as small tiles and starts playback through
 * ScrollFragment.self.playChannel when a tile is clicked. While binding, a channel without a cover
 * is swapped for the matching entry from DataMain's loaded catalogs, and that entry is written
 * back into the adapter's array. Tiles with a cover load color_bg as the image and bg as the
 * background through a Glide target. Tiles without one load the "blackback" image over a gray
 * background.
 */
package ag.a24h.home.wraper;

import ag.a24h.R;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.home.ScrollFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class PromoChannel extends RecyclerView.Adapter<PromoChannel.ItemHolder> {
    public static final String TAG = PromoWides.class.getSimpleName();

    protected Channel[] mDataSet;

    public PromoChannel() {

        mDataSet = new Channel[0];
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

    public void  set(Channel[] list) {
        mDataSet = list;
        notifyDataSetChanged();
    }

    protected int getLayoutId() {
        return R.layout.home_promo_channel;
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

        final ImageView image = (ImageView) holder.itemView.findViewById(R.id.image);
        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams)  holder.itemView.getLayoutParams();
        // Positions 0 and 1 both get the scaleVal(30) left margin, while later positions get 0;
        // every tile has scaleVal(14) on the right and bottom.
        p.setMargins(GlobalVar.scaleVal((position < 2) ? 30 : 0), 0,
                GlobalVar.scaleVal(14),
                GlobalVar.scaleVal(14));

        int w = GlobalVar.scaleVal(150);
        int h = GlobalVar.scaleVal(84);

        // Without a cover, look up the full channel data in the loaded catalogs
        if (holder.data.cover == null){
            Categorie[] items = DataMain.instanse().getCatalogs();
            // Matching is by getId, and break ends only the inner loop, so later categories are
            // still scanned and a match there replaces an earlier one. Because the entry is
            // written into mDataSet, the next bind of this position skips the lookup if the
            // catalog entry has a cover.
            for (Categorie cc: items) {
                for (Channel v: cc.channels)
                    if (v.getId() == mDataSet[position].getId()) {
                        mDataSet[position] = v;
                        holder.data = v;
                        break;
                    }
            }
        }

        if (holder.data.cover != null && holder.data.cover.color_bg != null) {

            String url = holder.data.cover.color_bg + "?w=" + w + "&h=" + h;
            Log.i(TAG, "cinema img:" + url);
            Glide.with(image.getContext()).asBitmap().load(url).into(image);

            url = holder.data.cover.bg + "?w=" + w + "&h=" + h;
            Log.i(TAG, "cinema img:" + url);
            // The bitmap may arrive after the holder has been rebound; keeping the channel bound
            // now lets the callback drop a result that belongs to an earlier channel, so one tile
            // never shows another's background.
            final Channel bound = holder.data;
            Glide.with(image.getContext()).asBitmap()
                    .load(url)
                    .into(new SimpleTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap bitmap,  Transition<? super Bitmap> transition) {
                            if (holder.data != bound)
                                return;
                            BitmapDrawable drawable = new BitmapDrawable(image.getContext().getResources(), bitmap);
                            image.setBackground(drawable);
                        }
                    });
        } else {
            // This branch covers both a missing cover and a cover without color_bg.
            String url = holder.data.getImage("blackback") + "?w=" + w + "&h=" + h;
            Log.i(TAG, "cinema img:" + url);
            Glide.with(image.getContext()).asBitmap().load(url).into(image);

            image.setBackgroundColor(Color.parseColor("#cccccc"));


        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // holder.data is read at click time, so the channel played is the one left after
                // any catalog swap above, passed with 0L as the second argument.
                ScrollFragment.self.playChannel(holder.data, 0L);
            }
        });

    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        protected Channel data;
        public ItemHolder(View v) {
            super(v);
        }
    }
}
