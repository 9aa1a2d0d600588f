/*
 * Binds a QuickPackets bundle to a card laid out like PurchasesPresenter's, using the PayProduct
 * from getDop() for background, description, period and the focus metric. The title area depends
 * on the bundle. Exactly two packets with designs and non-empty mini logos show both logos, and a
 * single packet with a non-empty design logo shows that large logo. In every other case the text
 * title shows. The price line uses totalPrice followed by the product's period. Focus handling
 * slides and fades like PurchasesPresenter, and onUnbindViewHolder does nothing.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.tools.Constants;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;
import ag.system.ImageShow;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class QuickPacketsPresenter extends Presenter {
    private static final String TAG = QuickPacketsPresenter.class.getCanonicalName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_quick_packets, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        QuickPackets quickPackets = (QuickPackets) item;
        PayProduct product =  quickPackets.getDop();
        PayProduct product0 =  quickPackets.getDop();
        if(product0 != null && product.design == null)
            product.design = product0.design;

        FrameLayout view = viewHolder.view.findViewById(R.id.view);
        FrameLayout fide = viewHolder.view.findViewById(R.id.fide);
        TextView button = viewHolder.view.findViewById(R.id.button);
        TextView title = viewHolder.view.findViewById(R.id.title);

        ImageView bg = viewHolder.view.findViewById(R.id.background);
        ImageView logo = viewHolder.view.findViewById(R.id.logo);

        ImageView logo1 = viewHolder.view.findViewById(R.id.logo1);
        ImageView logo2 = viewHolder.view.findViewById(R.id.logo2);

        // normalTitle records whether the pair of mini logos took the title's place.
        boolean normalTitle = true;

        // A pair of packets with designs shows both mini logos instead of the title
        if (quickPackets.packets.length == 2 &&
                quickPackets.packets[0].design != null &&
                quickPackets.packets[1].design != null
        ) {
                // Both mini logos are requested at 178, and both must be non-empty. Otherwise the
                // text title is used.
                String  logoUrl = quickPackets.packets[0].design.miniLogo(178);
                String  logoUrl1 = quickPackets.packets[1].design.miniLogo(178);
                if(!logoUrl.isEmpty() && !logoUrl1.isEmpty()) {
                    ImageShow.load(logoUrl)
                            .into(logo1);
                    ImageShow.load(logoUrl1)
                            .into(logo2);
                    logo1.setVisibility(View.VISIBLE);
                    logo2.setVisibility(View.VISIBLE);
                    title.setVisibility(View.GONE);
                    normalTitle = false;
                }
        }

        // Visibility is set in both branches because a recycled view may come from the other
        // layout.
        if(normalTitle) {
            logo1.setVisibility(View.GONE);
            logo2.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
        }else
            title.setVisibility(View.GONE);
        // The text is set either way, and only its visibility differs.
        title.setText(quickPackets.getTitle());

        // A null product or design clears only the large logo, while the background stays as it
        // was.
        if (product != null && product.design != null) {
            String url = "";
            if (product.design.smallBackgroundTV != null) {
                url = product.design.smallBackgroundTV + "?w=" + GlobalVar.scaleVal(412);
                Log.i(TAG, "background:" + url);
                ImageShow.load(url)
                        .into(bg);
            } else
                bg.setImageDrawable(null);

            // The large logo is used only for a single packet, so with two or more packets the
            // logo view is not changed here.
            if(quickPackets.packets.length == 1) {
                url = product.design.logo(384, 136);
                Log.i(TAG, "logoUrl:" + url);
                // An empty logo URL clears the logo and keeps the title state chosen above.
                if (url.isEmpty()) logo.setImageDrawable(null);
                else {
                    title.setVisibility(View.GONE);
                    logo.setVisibility(View.VISIBLE);
                    ImageShow.load(url)
                            .noFade()
                            .into(logo);
                }
            }
        } else
            logo.setImageDrawable(null);



          ((TextView) viewHolder.view.findViewById(R.id.shortDescription)).setText(
                  product == null ? "" :product.shortDescription);
        TextView next = viewHolder.view.findViewById(R.id.next);
        TextView trial = viewHolder.view.findViewById(R.id.trial);
        // Shows the formatted totalPrice, a "/" and the product's period. With no product the text
        // ends at the "/".
        trial.setText(Constants.amount(quickPackets.totalPrice) + "/" + (product == null ? "" : product.periodHuman.timeString()));
        next.setText("");
        // The card starts at the unfocused offset of scaled 92, the same value the focus animation
        // returns to.
        view.setTranslationY(GlobalVar.scaleVal(92));
        viewHolder.view.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus && "pay".equals(Metrics.getCurrentPage()))
                Metrics.event("focus_packet", product == null ? 0L : product.getId());

            fide.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
            view.animate().setDuration(300).translationY(hasFocus ? 0.0f : GlobalVar.scaleVal(92)).start();

            if (button != null)
                button.animate().setDuration(200).alpha(hasFocus ? 1.0f : 0.0f).start();
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
