/*
 * Builds one button per pay system of the offer and, on a click, asks the offer for a transaction,
 * shows its QR code and instructions, then hands it to follow(). follow() asks for the status and,
 * while it is neither complete nor error, posts itself again through the handler, so the polling
 * is a chain of one-shot calls. The outcome reaches callers through paymentSuccess and
 * transactionInfo, which they read after the dialog is dismissed. setPurchaseOffer() has to run
 * before show(), because onCreate reads both fields. dismiss() clears the handler's queue, so no
 * queued poll runs after the dialog closes.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.dialog.QRCodeDialog;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An offer of a purchase with its ways to pay. Choosing one starts a transaction of the offer on
 * the server and follows its status until the server reports it complete (paid) or failed. The
 * purchase counts as paid only when the server says so (getPaymentSuccess()).
 */
public class OfferDialog extends EventDialog {
    private static final String TAG = OfferDialog.class.getSimpleName();

    protected PurchaseOffer purchaseOffer;
    protected Purchase purchase;
    /**
     * Holds the latest status reply from follow(), including replies that are still in progress.
     * It stays null until the first poll answers.
     */
    protected PurchaseOffer.TransactionInfo transactionInfo;
    /**
     * Only a "complete" status sets this flag. It stays false on error, when the status request
     * fails, or when the dialog closes while polling.
     */
    protected boolean paymentSuccess = false;
    protected TextView description;
    protected View loader;
    protected LinearLayout items;
    protected View payment;
    protected ImageView qrCode;
    protected TextView howToUse;
    /**
     * Carries the delayed follow() calls. Its queue is emptied in dismiss(), which ends the
     * polling chain together with the dialog.
     */
    private final Handler handler = new Handler();

    public OfferDialog(EventsHandler events) {
        super(events);
    }

    /**
     * Must be called before show(): onCreate takes the title from purchase and the buttons from
     * purchaseOffer.
     */
    public void setPurchaseOffer(PurchaseOffer purchaseOffer, Purchase purchase) {
        this.purchaseOffer = purchaseOffer;
        this.purchase = purchase;
    }

    public boolean getPaymentSuccess() {
        return paymentSuccess;
    }

    public PurchaseOffer.TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_leanback_select);
        initWindow();
        init();
        ((TextView) findViewById(R.id.title)).setText(purchase == null ? "" : purchase.name);
        description = findViewById(R.id.description);
        loader = findViewById(R.id.loader);
        items = findViewById(R.id.items);
        payment = findViewById(R.id.payment);
        qrCode = findViewById(R.id.qrcode);
        howToUse = findViewById(R.id.info);
        // Without an offer or pay systems no buttons are added, so the list stays empty and
        // nothing gets focus.
        if (purchaseOffer != null && purchaseOffer.paySystems != null)
            for (PurchaseOffer.PaySystems paySystem : purchaseOffer.paySystems) {
                Button button = new Button(getContext());
                button.setText(paySystem.buttonText != null ? paySystem.buttonText : paySystem.title);
                // The description view shows each pay system's explanation while the user chooses.
                // Later, follow() reuses the same view for the transaction status text.
                button.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) description.setText(paySystem.description);
                });
                button.setOnClickListener(v -> pay(paySystem));
                items.addView(button);
            }
        // Focusing the first button puts the remote inside the list. It also fires that button's
        // focus listener, so the first description shows at once.
        if (items.getChildCount() > 0) items.getChildAt(0).requestFocus();
    }

    protected void pay(PurchaseOffer.PaySystems paySystem) {
        Metrics.eventTarget("offer_pay", purchaseOffer.getId(), "offer");
        // Hiding the buttons keeps a second pay() from starting while the transaction request is
        // pending.
        items.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        qrCode.setImageDrawable(null); // a former transaction's code
        purchaseOffer.transaction(paySystem, new PurchaseOffer.Transaction.loadOne() {
            @Override
            public void onLoad(PurchaseOffer.Transaction transaction) {
                // how to pay while the status is followed: the transaction's QR code and the pay system's instructions
                if (transaction.qrcodeUrl != null)
                    QRCodeDialog.showQrImageBitmap(transaction.qrcodeUrl, qrCode);
                howToUse.setText(paySystem.howToUse);
                payment.setVisibility(View.VISIBLE);
                // The first status request goes out at once. Later requests are spaced by the
                // configured timeout.
                follow(transaction);
            }

            @Override
            public void onError(int code, Message message) {
                // The loader hides and the pay system buttons return, so another way to pay can be
                // chosen.
                GlobalVar.GlobalVars().error(message, 2);
                loader.setVisibility(View.GONE);
                items.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Asks the transaction's status every transaction_timeout seconds while the dialog is open.
     */
    protected void follow(PurchaseOffer.Transaction transaction) {
        // A status reply that was already in flight when dismiss() ran can still call follow()
        // again. This check ends the chain there.
        if (!isShowing()) return;
        transaction.info(new PurchaseOffer.TransactionInfo.loadOne() {
            @Override
            public void onLoad(PurchaseOffer.TransactionInfo info) {
                // Stored on every reply, so getTransactionInfo() always gives the latest status
                // even after an error.
                transactionInfo = info;
                Log.i(TAG, "status: " + info.status);
                description.setText(info.statusDescription);
                // Only the exact strings "complete" and "error" end the polling; any other status
                // posts the next follow(). The delay is the configured timeout in seconds times
                // 1000, so a timeout of 5 gives one request every 5000 ms.
                if ("complete".equals(info.status)) {
                    paymentSuccess = true;
                    action("payment_success", purchaseOffer.getId());
                    // dismiss() also empties the handler's queue, so no poll runs after success.
                    dismiss();
                } else if ("error".equals(info.status)) {
                    // The payment view hides and the pay system buttons return, with the server's
                    // status description still showing in the description view.
                    action("payment_error", purchaseOffer.getId(), new Message(info.statusDescription));
                    payment.setVisibility(View.GONE);
                    loader.setVisibility(View.GONE);
                    items.setVisibility(View.VISIBLE);
                } else
                    handler.postDelayed(() -> follow(transaction), Configuration.getTransactionTimeout() * 1000L);
            }

            @Override
            public void onError(int code, Message message) {
                // A failed status request ends the polling, since no new follow() is posted. The
                // dialog returns to the choice of pay systems.
                GlobalVar.GlobalVars().error(message, 2);
                payment.setVisibility(View.GONE);
                loader.setVisibility(View.GONE);
                items.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void dismiss() {
        // A null token removes every pending callback and message, which includes any queued
        // follow().
        handler.removeCallbacksAndMessages(null);
        super.dismiss();
    }
}
