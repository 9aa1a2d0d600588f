/*
 * Reuses PromoWides' data array, ids, set and holder, but inflates a different layout with a
 * smaller 320 by 180 base image size and loads through Picasso instead of Glide. A click runs the
 * item's destination against ScrollFragment.self.
 */
package ag.a24h.home.wraper;

import ag.a24h.R;
import ag.a24h.home.ScrollFragment;
import ag.common.tools.GlobalVar;

import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class PromoStandart extends PromoWides {
    protected int getLayoutId() {
        return R.layout.home_promo_standart_item;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.data = mDataSet[position];
        Log.i(TAG, "Show position: "+ position);

        final ImageView image = (ImageView) holder.itemView.findViewById(R.id.image);
        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams)  holder.itemView.getLayoutParams();
        p.setMargins(GlobalVar.scaleVal((position == 0) ? 30 : 0), 0,
                GlobalVar.scaleVal(14),
                0);

        String url = holder.data.getTypeImage("wide");
        if (url != null && !url.isEmpty()) {
            int w = GlobalVar.scaleVal(320);
            int h = GlobalVar.scaleVal(180);

            // If scaleVal returned 320 and 180, a url "u" would become "u?w=320&h=180".
            url = url + String.format("?w=%d&h=%d", w, h);

            Log.d(TAG, "promo url: "+ url);

            Picasso.get().load(url).into(image);
        } else {
            // Cancelling first stops a still pending download for the previous item from filling
            // the recycled view after it has been cleared.
            Picasso.get().cancelRequest(image);
            image.setImageDrawable(null);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.data.destination.run(ScrollFragment.self);
            }
        });

    }
}
