/*
 * Shows a payment QR code for topping up the account, optionally tied to a packet being bought.
 * The caller sets pay forms, price, purchase and the balance flag through chained setters before
 * the dialog is created, because onCreate reads those fields. With a purchase, the current balance
 * is fetched first and the amount to pay may be lowered by it before the QR is requested; without
 * one, the QR is requested for the price directly. The payment request yields a transaction whose
 * id gives the image URL, which is drawn as a bitmap or a vector image depending on the first pay
 * form.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.Constants;
import ag.common.widget.LoadingSpinner;
import ag.counters.Metrics;
import ag.system.ImageShow;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYou;
import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYouListener;

public class QRCodeDialog extends EventDialog {
    private static final String TAG = "QRCodeDialog";
    /**
     * Serves both as the metrics page registered in show() and as the guard that lets the button
     * listeners send events only while that page is current.
     */
    private final String key = "settings_payment_qrcode";
    protected LoadingSpinner loadingSpinner;
    protected ImageView qrCode;
    protected ImageView purchaseImage;
    protected float price;
    protected Button payButton;
    protected Button extButton;
    protected PayForms payForms;
    protected Packet purchase;
    protected TextView amount;
    protected TextView packet;
    protected TextView period;
    protected TextView info;
    /**
     * When true, the purchase flow subtracts the fetched balance from the price before asking for
     * a QR code.
     */
    protected boolean checkBalance = true;

    public QRCodeDialog(EventsActivity activity) {
        super(activity);
    }

    /**
     * Must be set before onCreate runs, since loadPrice, iniPacket and load all read payForms
     * without a null check.
     */
    public QRCodeDialog setPayForms(PayForms payForms) {
        this.payForms = payForms;
        return this;
    }

    public QRCodeDialog setPrice(float price) {
        this.price = price;
        return this;
    }

    public QRCodeDialog setCheckBalance(boolean checkBalance) {
        this.checkBalance = checkBalance;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qrcode);
        initWindow();
        amount = findViewById(R.id.amount);
        packet = findViewById(R.id.packet);
        info = findViewById(R.id.info);
        period = findViewById(R.id.period);
        // The label always shows the full configured price, even when the QR is later requested
        // for a balance-reduced amount.
        amount.setText(amount.getContext().getResources().getString(R.string.settings_payment_qrcode_price,
                Constants.amount(price)));
        purchaseImage = findViewById(R.id.purchase);
        loadingSpinner = findViewById(R.id.loader);
        qrCode = findViewById(R.id.qrcode);
        payButton = findViewById(R.id.btnNext);
        extButton = findViewById(R.id.btnExit);
        extButton.setOnFocusChangeListener((v, hasFocus) -> {
            if(key.equals(Metrics.getCurrentPage()))
                Metrics.event("focus_cancel");
        });

        extButton.setOnClickListener(v -> {
            if(key.equals(Metrics.getCurrentPage()))
                Metrics.event("click_cancel");
            cancel();
        });

        // Pay just dismisses, while the exit button calls cancel(), which also fires any cancel
        // listener, so callers can tell the two apart.
        payButton.setOnClickListener(v -> {
            if(key.equals(Metrics.getCurrentPage()))
                Metrics.event("click_pay");
            dismiss();
        });
        payButton.setOnFocusChangeListener((v, hasFocus) -> {
            if(key.equals(Metrics.getCurrentPage()))
                Metrics.event("focus_pay");
        });
        // A purchase routes through the balance lookup first; otherwise the QR is requested for
        // the full price straight away.
        if (purchase != null) {
            iniPacket();
        } else
            loadPrice(price);
        payButton.requestFocus();
    }

    /**
     * Fills the {amount} placeholder in howToUse, e.g. a price of 150 replaces "{amount}" with
     * Constants.amount(150), then asks the first account for a payment. The first call creates the
     * transaction; its string id is passed to the one-argument loadPayQR, whose returned URL goes
     * to load().
     */
    protected void loadPrice(float price) {

        if (payForms.howToUse != null) {
            String inf = payForms.howToUse.replace("{amount}", Constants.amount(price));
            info.setText(inf);
        }

        Users.user.accounts[0].loadPayQR(payForms, price, new Users.Account.PayInfo.load() {
            @Override
            public void onError(int code, Message message) {
                QRCodeDialog.this.error();
            }

            @Override
            public void onLoad(Users.Account.PayInfo payInfo) {
                QRCodeDialog.this.load(Users.user.accounts[0].loadPayQR(payInfo.transaction.getStringId()));
            }

        });
    }

    public QRCodeDialog setPurchase(Packet purchase) {
        this.purchase = purchase;
        return this;
    }

    /**
     * Shows the packet's mini logo when present, then fetches the balance and hands the resulting
     * amount to loadPrice.
     */
    private void iniPacket() {
        if (this.purchase != null) {
            if (this.purchase.design != null) {
                if (this.purchase.design.miniLogo != null)
                    ImageShow.load(this.purchase.design.miniLogo.getUrl(126, 80)).into(purchaseImage);
            }
        }
        Users.Balance.load(new Users.Balance.Load() {
            @Override
            public void onLoad(Users.Balance balance) {
                // For example, price 300 and balance 120 give 180, which fills the packet text and
                // the QR request; with checkBalance false the full 300 is used.
                float price;
                if (checkBalance)
                    price = QRCodeDialog.this.price - balance.balance;
                else
                    price = QRCodeDialog.this.price;

                if (payForms.howToUsePacket != null) {
                    String amount = payForms.howToUsePacket.replace("{packet_name}",
                            QRCodeDialog.this.purchase.name)
                            .replace("{amount}", Constants.amount(price));
                    info.setText(amount);
                }
                loadPrice(price);
            }

            // If the balance cannot be fetched, the full price is used so the QR is still
            // requested.
            @Override
            public void onError(int code, Message message) {
                if (payForms.howToUsePacket != null) {
                    String amount = payForms.howToUsePacket.replace("{packet_name}",
                            QRCodeDialog.this.purchase.name)
                            .replace("{amount}", Constants.amount(QRCodeDialog.this.price));
                    info.setText(amount);
                }
                loadPrice(QRCodeDialog.this.price);
            }
        });
    }

    /**
     * Hides the spinner and puts an error image in place of the QR code; used for both payment and
     * image-loading failures.
     */
    protected void error() {
        loadingSpinner.setVisibility(View.GONE);
        qrCode.setImageResource(R.drawable.alert_error);
    }

    protected void load(String url) {
        Log.i(TAG, "qrcode url: " + url);
        // A first pay form named "qrcode_png" is drawn as a plain bitmap; any other is loaded as a
        // vector image through GlideToVectorYou.
        if (payForms.payforms[0].shortname.equals("qrcode_png")) {
            showQrImageBitmap(url, qrCode);
        } else {
            showQrImage(url, qrCode);
        }
    }

    /**
     * Static so it can be used with any ImageView; failures and placeholders are ignored, and the
     * view is faded in 100 ms after the bitmap is set.
     */
    public static void showQrImageBitmap(String url, ImageView imageView) {

        ImageShow.ISTarget isTarget = new ImageShow.ISTarget() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                new Handler().postDelayed(() -> {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.animate().setDuration(500).alpha(1).start();
                }, 100);
                Resources res = imageView.getContext().getResources();
                BitmapDrawable bmpDrawable = new BitmapDrawable(res, bitmap);
                imageView.setImageDrawable(bmpDrawable);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        ImageShow.load(url).into(isTarget);
    }

    /**
     * Starts fully transparent so onResourceReady can fade the QR in over 500 ms; a failure falls
     * back to error(), and the request gives up after 20 seconds.
     */
    private void showQrImage(String url, ImageView imageView) {
        Log.i(TAG, "showQrImage: " + url );
        qrCode.setAlpha(0.0F);
        RequestBuilder<PictureDrawable> imageLoading = GlideToVectorYou
                .init()
                .with(imageView.getContext())
                .withListener(new GlideToVectorYouListener() {
                    @Override
                    public void onLoadFailed() {
                        Log.i(TAG, "onLoadFailed");
                        error();
                    }

                    @Override
                    public void onResourceReady() {
                        Log.i(TAG, "onResourceReady");
                        qrCode.setVisibility(View.VISIBLE);
                        qrCode.animate().setDuration(500).alpha(1).start();
                    }
                })
                .getRequestBuilder()
                .timeout(20000);
        imageLoading.load(Uri.parse(url)).into(imageView);
    }

    @Override
    public void show() {
        // The page must be registered before the dialog shows so that focus events raised on
        // display already match key.
        Metrics.pageIndex(key);
        super.show();
    }
}
