/*
 * Binds purchasable products and subscriptions into large cards with a background, logo, corner
 * badge, feature image, description, price lines and an action button. A Subscription is unwrapped
 * to its packet, so the card content comes from a PayProduct, while subscription-only fields are
 * read from the original object. Purchase items get price, trial or renewal text and a button
 * label from their action. Packet items get a price line and, when wrapped in a subscription,
 * renewal text and a button. Cards overlap through a negative start margin, and a focus listener
 * reveals the focused card, fades the button and broadcasts "select_packet" through GlobalVar.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.platform.Resources;
import ag.a24h.api.v3.Purchase;
import ag.a24h.tools.Constants;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.system.ImageShow;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

public class PurchasesBigPresenter extends Presenter {
    private static final String TAG = PurchasesBigPresenter.class.getSimpleName();



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        // Create view holder
        View view = LayoutInflater.from(context).inflate(R.layout.presenter_big_purchases, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Object obj) {
        // For any other object type, item stays null and nothing on the card is bound.
        PayProduct item = null;
        if (obj instanceof PayProduct) item = (PayProduct) obj;
        // The Subscription check comes after the PayProduct check, so a subscription always binds
        // through its packet.
        boolean isSubscription = obj instanceof Subscription;
        if (isSubscription)
            item = ((Subscription) obj).packet;

        if (item != null) {
            final TextView title = holder.view.findViewById(R.id.title);
            final View hide = holder.view.findViewById(R.id.hide);
            final TextView button = holder.view.findViewById(R.id.button);
            final ImageView background = holder.view.findViewById(R.id.background);
            final ImageView logo = holder.view.findViewById(R.id.logo);
            final ImageView cornerBadge = holder.view.findViewById(R.id.corner_badge);
            final ImageView special = holder.view.findViewById(R.id.special);

            title.setText(item.name);
            title.setVisibility(View.VISIBLE);


            if (item.design != null) {
                if (item.design.backgroundTV != null) {
                    // Asks the image service for a width of scaleVal(412) through the w query
                    // parameter.
                    String url = item.design.backgroundTV + "?w=" + GlobalVar.scaleVal(412);
                    Log.i(TAG, "background:" + url);
                    ImageShow.load(url).into(background);
                } else
                    background.setImageDrawable(null);
                if (item.design.logo != null) {
                    String url = item.design.logo.getUrl(364, 136);
                    Log.i(TAG, "logo: " + url);
                    // The title is hidden only when a logo URL is actually loaded, so the logo
                    // takes the text name's place. An empty URL keeps the title visible.
                    if (url.isEmpty()) {
                        logo.setImageDrawable(null);
                    } else {
                        title.setVisibility(View.GONE);
                        ImageShow.load(url).noFade().into(logo);
                    }
                } else
                    logo.setImageDrawable(null);
                if (item.design.cornerBadge != null) {
                    // The badge is requested at 116 by 116, and the special-features image at 364
                    // by 230.
                    ImageShow.load(item.design.cornerBadge.getUrl(116, 116)).noFade().into(cornerBadge);
                } else
                    cornerBadge.setImageDrawable(null);
                if (item.design.specialFeatures != null) {
                    Log.i(TAG, "specialFeatures:" + item.design.specialFeatures.getUrl(364, 230));
                    ImageShow.load(item.design.specialFeatures.getUrl(364, 230)).noFade().into(special);
                } else
                    special.setImageDrawable(null);
            }

            final TextView description = holder.view.findViewById(R.id.shortDescription);
            description.setText(item.shortDescription);

            final TextView next = holder.view.findViewById(R.id.next);
            final TextView trial = holder.view.findViewById(R.id.trial);

            // Purchase and Packet are handled in separate branches, and a card that is neither
            // gets only its images, title and description.
            if (item instanceof Purchase) {
                Purchase purchase = (Purchase) item;
                Log.i(TAG,"trialAmount: "+purchase.trialAmount+" isTrial: "+purchase.isTrial);
                // An already-subscribed purchase is one that has a subscription and no
                // "can_subscribe" action. Its trial line shows the amount per period of the user's
                // purchase type.
                if (purchase.getSubscription() != null && !purchase.existAction("can_subscribe")) {
                    if (purchase.userPurchase!=null) {
                        trial.setText(Constants.amount(purchase.userPurchase.purchaseType.amount) + "/ " +
                                purchase.userPurchase.purchaseType.periodHuman.timeString());
                    }
                    // nextPayAat takes precedence over endAt. If both are null, the next line is
                    // left as it was.
                    if (purchase.getSubscription().nextPayAat!=null) {
                        next.setText(WinTools.getContext().getString(R.string.settings_purchase_active,
                                TimeFunc.dayHumanFormat().format(purchase.getSubscription().nextPayAat).replaceAll(" ", "\u00A0")));
                    } else if (purchase.getSubscription().endAt!=null) {
                        next.setText(WinTools.getContext().getString(R.string.settings_purchase_disable,
                                TimeFunc.dayHumanFormat().format( purchase.getSubscription().endAt).replaceAll(" ", "\u00A0")));
                    }
                } else {
                    // Not subscribed: a trial offer applies if trialAmount is above 0 or isTrial
                    // is set. The trial line shows the trial period and amount, and the next line
                    // shows the regular price per period.
                    if (purchase.trialAmount>0 || purchase.isTrial) {
                        trial.setText(trial.getContext().getString(R.string.settings_pay_period_many,
                                purchase.trialPeriod.timeString(),Constants.amount(purchase.trialAmount)));
                        next.setText(trial.getContext().getString(R.string.settings_pay_newxt_period_many,
                                Constants.amount(item.price)+"/"+purchase.periodHuman.timeString()));

                    } else if (purchase.periodHuman != null) {
                        trial.setText(Constants.amount(item.price) +"/ "+
                                purchase.periodHuman.timeString());
                        next.setText("");
                    } else {
                        trial.setText("");
                        next.setText("");
                    }
                }

                // The button label comes from the purchase's action status; an empty result leaves
                // the button blank.
                String action = Resources.purchaseStatus(purchase.getAction());
                button.setText(!action.isEmpty() ? action : "");
            } else if (item instanceof Packet) {
                Packet packet = (Packet) item;
                // A packet always shows its price per period as the trial line.
                trial.setText(Constants.amount(packet.price) +"/ "
                        +packet.periodHuman.timeString());
                if (isSubscription) {
                    Subscription subscription = (Subscription) obj;
                    // renew selects the active or the disabled message. Both messages receive the
                    // parsed end date and the packet's period text.
                    next.setText(WinTools.getContext().getString(
                            subscription.renew ? R.string.settings_purchase_active : R.string.settings_purchase_disable,
                            TimeFunc.dayHumanFormat().format(TimeFunc.parse(subscription.endAt)),
                            subscription.packet.getPeriodTime().replaceAll(" ", "\u00A0")));

                    Log.i(TAG, "subscription.type: " + subscription.type);
                    // Promo subscriptions get only the promo label and skip all the pause handling
                    // below.
                    if ("promo".equals(subscription.type)) {
                        button.setText(R.string.promo_button);
                    } else {
                        // A paused subscription shows its message in place of the renewal line.
                        if (subscription.isPaused) {
                            next.setText(subscription.message);
                        }
                        // A paused subscription with allowDeletePaused true shows the unsubscribe
                        // button, and false hides the button. A null value falls through to the
                        // normal renew label.
                        if (subscription.isPaused && subscription.allowDeletePaused != null) {
                            if (subscription.allowDeletePaused) {
                                button.setVisibility(View.VISIBLE);
                                button.setText(subscription.message);
                                button.setText(R.string.packet_unsubscribe_ok);
                            } else {
                                button.setVisibility(View.GONE);
                            }
                        } else {
                            button.setVisibility(View.VISIBLE);
                            // A renewing subscription offers the "can_unsubscribe" label, and a
                            // non-renewing one offers "can_enable_renew".
                            button.setText(Resources.purchaseStatus(subscription.renew?"can_unsubscribe":"can_enable_renew"));
                        }
                    }

                }

            }

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.view.getLayoutParams();
            // Unless Packet.isOpen is set, every card after the first slides under its neighbour.
            // For example, index 0 gets margin 0 and index 1 gets scaleVal(-354). With isOpen set,
            // all cards sit side by side.
            if (Packet.isOpen || item.index == 0) layoutParams.setMarginStart(0);
            else layoutParams.setMarginStart(GlobalVar.scaleVal(-354));

            // Setting the params again applies the margin change to a recycled view.
            holder.view.setLayoutParams(layoutParams);
            // item is assigned twice above, so the lambda needs this final copy.
            final PayProduct focus_item = item;
            holder.view.setOnFocusChangeListener((v, hasFocus) -> {
                button.setSelected(hasFocus);
                // The button fades in on focus, except for a Purchase whose action is empty or
                // "info", and a paused Subscription with allowDeletePaused set to false. Those
                // cards fade to 0 regardless of focus. The checks use obj, not the unwrapped item.
                if (!(obj instanceof Purchase &&
                        (((Purchase) obj).getAction().isEmpty() ||
                                "info".equals(((Purchase) obj).getAction()))) &&
                        !(obj instanceof Subscription &&
                                ((Subscription) obj).isPaused &&
                                ((Subscription) obj).allowDeletePaused != null &&
                                !((Subscription) obj).allowDeletePaused)
                ) {
                    button.animate()
                            .setDuration(200)
                            .alpha((hasFocus) ? 1 : 0)
                            .start();
                } else {
                    button.animate()
                            .setDuration(200)
                            .alpha(0)
                            .start();
                }

                if (hasFocus) {

                    // A subscription sends its own id with its packet; any other card sends its
                    // own id and itself.
                    if (obj instanceof Subscription) {
                        Subscription subscription = (Subscription) obj;
                        Packet packet = subscription.packet;
                        Log.i(TAG, "select_packet:" + subscription.getId());
                        GlobalVar.GlobalVars().action("select_packet", subscription.getId(), packet);
                    } else {
                        GlobalVar.GlobalVars().action("select_packet", focus_item.getId(), focus_item);
                    }
                }

                // When closed, the first card never shows the hide overlay. Every other case shows
                // the overlay while unfocused and removes it on focus.
                if (!Packet.isOpen && focus_item.index == 0) hide.setVisibility(View.GONE);
                else hide.setVisibility(hasFocus ? View.GONE : View.VISIBLE);

            });
        }

    }

    @Override
    public void onUnbindViewHolder(final ViewHolder holder) {

    }

}
