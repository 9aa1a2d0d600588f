/*
 * Configured through chained setters before show(); onCreate then builds the title, a single
 * button that only closes the dialog, and the text. When a purchase is set and checkBalance is on,
 * the account balance is loaded first and the amount shown is price minus balance. Without a
 * purchase, with the check off, or when the balance fails to load, the full price is shown.
 * showInfo() uses the packet template when both a purchase and that template exist, and fills in
 * the placeholders.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.EventDialog;
import ag.a24h.tools.Constants;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A pay form that only explains how to pay (bank transfer, terminal): the text of the form with
 * the amount, less the balance of the account when asked (setCheckBalance).
 */
public class PayInfoDialog extends EventDialog {
    private static final String TAG = PayInfoDialog.class.getSimpleName();

    protected PayForms payForms;
    protected float price;
    /**
     * On by default. It only has an effect when a purchase is set.
     */
    protected boolean checkBalance = true;
    protected Packet purchase;
    protected TextView info;

    public PayInfoDialog(EventsActivity activity) {
        super(activity);
    }

    public PayInfoDialog setPayForms(PayForms payForms) {
        this.payForms = payForms;
        return this;
    }

    public PayInfoDialog setPrice(float price) {
        this.price = price;
        return this;
    }

    public PayInfoDialog setCheckBalance(boolean checkBalance) {
        this.checkBalance = checkBalance;
        return this;
    }

    public PayInfoDialog setPurchase(Packet purchase) {
        this.purchase = purchase;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_leanback_select);
        initWindow();
        init();
        ((TextView) findViewById(R.id.title)).setText(payForms.title);
        info = findViewById(R.id.description);
        Button ok = new Button(getContext());
        // Without its own button text the form falls back to the standard OK string.
        ok.setText(payForms.buttonText != null ? payForms.buttonText : getContext().getString(R.string.dialog_ok));
        ok.setOnClickListener(v -> dismiss());
        LinearLayout items = findViewById(R.id.items);
        items.addView(ok);
        ok.requestFocus();
        View loader = findViewById(R.id.loader);
        // The loader stays visible until the balance request answers either way. For example, a
        // price of 300 and a balance of 120 show 180.
        if (purchase != null && checkBalance) {
            loader.setVisibility(View.VISIBLE);
            Users.Balance.load(new Users.Balance.Load() {
                @Override
                public void onLoad(Users.Balance balance) {
                    loader.setVisibility(View.GONE);
                    // The difference is not clamped, so a balance larger than the price gives a
                    // zero or negative amount.
                    showInfo(price - balance.balance);
                }

                @Override
                public void onError(int code, Message message) {
                    loader.setVisibility(View.GONE);
                    // A failed balance request shows the full price instead of leaving the text
                    // empty.
                    showInfo(price);
                }
            });
        } else
            showInfo(price);
    }

    protected void showInfo(float amount) {
        // With a packet, {packet_name} in the packet template becomes the packet's name. Otherwise
        // the general howToUse text is used, and it has no packet name to fill in.
        String text = purchase != null && payForms.howToUsePacket != null
                ? payForms.howToUsePacket.replace("{packet_name}", purchase.name)
                : payForms.howToUse;
        // When no text is found, the description keeps whatever the layout gave it.
        if (text != null)
            info.setText(text.replace("{amount}", Constants.amount(amount)));
    }

    @Override
    public void show() {
        // The page is counted in metrics each time the dialog is shown, before the window appears.
        Metrics.pageIndex("settings_payment_info");
        super.show();
    }
}
