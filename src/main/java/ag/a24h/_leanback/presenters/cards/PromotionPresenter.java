/*
 * Binds Promotion items, wrapped in a DataView, to small promo cards that show either an icon or a
 * text label. Binding reports the item to its row and, when enabled, to the show metric, then
 * hides cards with a negative id. Other cards are shown, focusable and padded, and load
 * unfocusedBtnIcon at 164x162 with Glide, falling back to shortDescription or name when there is
 * no icon. A click sends a metric whose name is built from position and row, then runs the
 * promotion's destination with HomeAtvFragment.self. onUnbindViewHolder clears the image, label
 * and border and hides the view.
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
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class PromotionPresenter extends Presenter {
    private static final String TAG = PromotionPresenter.class.getCanonicalName();
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_promo, parent, false);
        return new ViewHolder(view2);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if(item instanceof DataObjectAdapter.DataView) {
            DataObjectAdapter.DataView dView = (DataObjectAdapter.DataView) item;
            // The cast is unchecked, so the DataView's object must be a Promotion.
            Promotion promoStandart = (Promotion) dView.object;
            if (dView.getBaseRow() != null)
                dView.getBaseRow().update(promoStandart.getId(), dView.position);

            if(Metrics.showEvents())
                GlobalVar.GlobalVars().action("show_data", dView.getId(), dView);

            ImageView icon = viewHolder.view.findViewById(R.id.image);
            TextView name = viewHolder.view.findViewById(R.id.name);
            Log.i(TAG, "promoStandart:" + promoStandart.name);

            // Items with a negative id are kept hidden and unfocusable
            if (promoStandart.getId() < 0) {
                // The label is cleared so a hidden card does not show text from an earlier bind.
                name.setText("");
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
            viewHolder.view.setFocusable(true);
            viewHolder.view.setVisibility(View.VISIBLE);

            // position and row are copied into locals so the click lambda captures this bind's
            // values.
            int position = dView.position;
            if (position == 0)
                viewHolder.view.setPadding(GlobalVar.scaleVal(88), 0, 0, 0);
            else
                viewHolder.view.setPadding(0, 0, 0, 0);

            int row = dView.row;

            String url = "";
            if (promoStandart.unfocusedBtnIcon != null)
                url = promoStandart.unfocusedBtnIcon.getUrl(164, 162);
            Log.i(TAG, "Show poster img: collection " + url);
            // Without an icon the card falls back to a text label
            if (url != null && !url.isEmpty()) {
                Glide.with(icon.getContext()).load(url).into(icon);
            } else {
                // The label uses shortDescription, or name when shortDescription is null or empty.
                String s = promoStandart.shortDescription;
                if (s == null || s.isEmpty()) s = promoStandart.name;
                name.setText(s);
            }
            viewHolder.view.setOnClickListener(v -> {

                // Worked example: position 0 and row 2 give "_1_2_", so the event is
                // "promo_channel_1_2_click". Position is shifted to one-based, while row is used
                // as is.
                String s = "_" + (position + 1) + "_" + row + "_";
                Metrics.event("promo_channel" + s + "click", promoStandart.getId());
                promoStandart.destination.run(HomeAtvFragment.self);
            });
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder baseViewHolder) {
        // Resets every view this presenter touches, so the next bind starts from a blank, hidden,
        // unfocusable card.
        ImageView icon = baseViewHolder.view.findViewById(R.id.image);

        baseViewHolder.view.findViewById(R.id.border).setVisibility(View.GONE);
        icon.setImageDrawable(null);
        icon.setBackground(null);


        baseViewHolder.view.setVisibility(View.INVISIBLE);
        TextView name = baseViewHolder.view.findViewById(R.id.name);
        name.setText("");
        baseViewHolder.view.setFocusable(false);

    }
}
