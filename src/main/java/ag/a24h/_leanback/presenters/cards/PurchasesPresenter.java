/*
 * Binds Purchase items to subscription cards that show a name, design images (background, logo and
 * corner badge), a short description and price or trial text. The inner "view" rests 92 scaled
 * units lower. Gaining focus slides it up, hides the "fide" overlay, fades in the button and, on
 * the "pay" page, reports focus_packet, and losing focus reverses all of this. onUnbindViewHolder
 * does nothing, so each bind has to set every field itself.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.v3.Purchase;
import ag.a24h.tools.Constants;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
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

public class PurchasesPresenter extends Presenter {
    private static final String TAG = PurchasesPresenter.class.getCanonicalName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_purchases, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // The item itself is cast to Purchase with no wrapper check, so any other type throws
        // ClassCastException.
        Purchase product = (Purchase) item;
        FrameLayout view = viewHolder.view.findViewById(R.id.view);
        FrameLayout activate_fide = viewHolder.view.findViewById(R.id.fide);
        TextView button = viewHolder.view.findViewById(R.id.button);
        TextView title = viewHolder.view.findViewById(R.id.title);

        ImageView bg = viewHolder.view.findViewById(R.id.background);
        ImageView logo = viewHolder.view.findViewById(R.id.logo);
        ImageView cornerBadge = viewHolder.view.findViewById(R.id.corner_badge);

        // The title is shown by default and is hidden only when a non-empty logo URL is loaded
        // below.
        title.setText(product.name); title.setVisibility(View.VISIBLE);

        // When design is null, the background, logo and badge images are not touched in this bind.
        if (product.design != null) {
            String url = "";
            if (product.design.smallBackgroundTV != null) {
                // The background URL carries only a width parameter, scaled from 412.
                url = product.design.smallBackgroundTV + "?w="+GlobalVar.scaleVal(412);
                Log.i(TAG, "background:" + url);
                ImageShow.load(url)
                        .into(bg);
            }
            else
                bg.setImageDrawable(null);
            if (product.design.logo != null) {
                url = product.design.logo.getUrl(384, 136);
                // An empty logo URL clears the logo and leaves the title visible.
                if (url.isEmpty()) logo.setImageDrawable(null);
                else {
                    title.setVisibility(View.GONE);
                    ImageShow.load(url)
                            .noFade()
                            .into(logo);
                }
            } else
                logo.setImageDrawable(null);

            if (product.design.cornerBadge != null) {
                url = product.design.cornerBadge.getUrl(116,116) ;
                ImageShow.load(url)
                        .noFade()
                        .into(cornerBadge);

            } else
                cornerBadge.setImageDrawable(null);
        }



          ((TextView) viewHolder.view.findViewById(R.id.shortDescription)).setText(
                  product.shortDescription);
        TextView next = viewHolder.view.findViewById(R.id.next);
        TextView trial = viewHolder.view.findViewById(R.id.trial);
        // The trial branch runs when trialAmount is positive or isTrial is set. The trial line
        // shows period, the pay_per_time string and trial amount, and the next line formats
        // "price/period" into settings_pay_newxt_period_many. Otherwise the trial line shows
        // "price/ period" and the next line is cleared.
        if (product.trialAmount > 0 || product.isTrial) {
            trial.setText(product.trialPeriod.timeString() + " " + WinTools.getString(R.string.pay_per_time) + " " + Constants.amount(product.trialAmount));
            next.setText(trial.getContext().getString(R.string.settings_pay_newxt_period_many, Constants.amount(product.price) + "/" + product.periodHuman.timeString()));
        } else {
            trial.setText(Constants.amount(product.price) + "/ " + product.periodHuman.timeString());
            next.setText("");
        }
        // The resting offset of scaled 92 matches the unfocused target of the animation below, so
        // a freshly bound card looks unfocused.
        if (view != null)
            view.setTranslationY(GlobalVar.scaleVal(92));
        viewHolder.view.setOnFocusChangeListener((v, hasFocus) -> {
            // focus_packet is sent only while the current page is "pay". Putting the constant
            // first keeps a null page from throwing.
            if(hasFocus && "pay".equals(Metrics.getCurrentPage()))
                Metrics.event( "focus_packet", product.getId());
            // The fide overlay is visible only while the card is unfocused.
            activate_fide.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
            if (view != null)
                view.animate().setDuration(300).translationY(hasFocus ? 0.0f : GlobalVar.scaleVal(92)).start();

            if (button != null)
                button.animate().setDuration(200).alpha(hasFocus ? 1.0f : 0.0f).start();
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
