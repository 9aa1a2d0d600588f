/*
 * Binds Promotion items, which arrive wrapped in DataObjectAdapter.DataView, to wide banner cards
 * in a leanback row. onCreateViewHolder inflates presenter_promo_wide, and onBindViewHolder first
 * reports the item to its row and, when enabled, to the show metric. It then either hides the card
 * for a negative id, or makes the card visible, focusable, padded and clickable and loads its
 * "wide" image with Glide at scaled dimensions. onUnbindViewHolder clears the image and hides the
 * card, so a recycled view stays blank until the next bind shows it again.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.Promotion;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class PromoWidePresenter extends Presenter {
    private static final String TAG = PromoWidePresenter.class.getCanonicalName();
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_promo_wide, parent, false);
        return new ViewHolder(view2);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Items that are not a DataView are ignored, so the view keeps whatever state the last
        // bind or unbind left it in.
        if(item instanceof DataObjectAdapter.DataView) {
            DataObjectAdapter.DataView dView = (DataObjectAdapter.DataView) item;
            if(Metrics.showEvents())
                GlobalVar.GlobalVars().action("show_data", dView.getId(), dView);
            Promotion promoStandart = (Promotion) dView.object;
            // Reports the promotion id and its position in the row to the owning row, but only
            // when the DataView carries one.
            if(dView.getBaseRow() != null)
                dView.getBaseRow().update(promoStandart.getId(), dView.position);

            ImageView icon = viewHolder.view.findViewById(R.id.image);
            Log.i(TAG, "promoStandart:" + promoStandart.name);

            // Items with a negative id are kept hidden and unfocusable
            if (promoStandart.getId() < 0) {
                Log.i(TAG, "Hide:" + promoStandart.getId());
                icon.setBackground(null);
                icon.setBackgroundColor(viewHolder.view.getContext().getResources().getColor(R.color.transparent));
                viewHolder.view.findViewById(R.id.border).setVisibility(View.GONE);
                viewHolder.view.setVisibility(View.INVISIBLE);
                viewHolder.view.setFocusable(false);
                icon.setBackground(viewHolder.view.getContext().getResources().getDrawable(R.drawable.home_border_normal));
                return;
            }
            Log.i(TAG, "Show:" + promoStandart.getId());
            // The visible state has to be restored explicitly, because a recycled view may come
            // from the hidden branch or from onUnbindViewHolder, and both leave it invisible and
            // unfocusable.
            viewHolder.view.setFocusable(true);
            viewHolder.view.setVisibility(View.VISIBLE);
            viewHolder.view.findViewById(R.id.border).setVisibility(View.VISIBLE);

            // Only the first card in the row gets a left inset of scaled 88. Every other card is
            // reset to zero, which clears padding left over from a reused first card.
            if (dView.position == 0)
                viewHolder.view.setPadding(GlobalVar.scaleVal(88), 0, 0, 0);
            else
                viewHolder.view.setPadding(0, 0, 0, 0);
            // The listener captures this bind's promotion, and the next bind replaces it.
            viewHolder.view.setOnClickListener(v -> promoStandart.destination.run(HomeAtvFragment.self));

            String url = promoStandart.getImage("wide");
            // With no wide image the drawable is cleared, so a reused view does not keep showing
            // the previous banner.
            if (url != null && !url.isEmpty()) {

                int sW = GlobalVar.scaleVal(816);
                int sH = GlobalVar.scaleVal(256);

                // Appends the requested size as a query string. For example, if scaleVal returned
                // 816 and 256 unchanged, the URL would end in "?w=816&h=256".
                url += String.format("?w=%d&h=%d", sW, sH);
                Log.i(TAG, "promo url: " + url);
                Glide.with(icon.getContext()).asBitmap().load(url).into(icon);
            } else
                icon.setImageDrawable(null);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder baseViewHolder) {
        // Clears both foreground and background so the next bind starts from an empty image.
        ImageView icon = baseViewHolder.view.findViewById(R.id.image);
        icon.setImageDrawable(null);
        icon.setBackground(null);

        baseViewHolder.view.setVisibility(View.INVISIBLE);
        baseViewHolder.view.setFocusable(false);

    }
}
