/*
 * Runs the purchase and subscription flows for the app. An offer is built from a purchase and its
 * periods. A payment route is then chosen: account balance, store billing through BillingWrapper,
 * provider account, linked card, an SberWrapper messaging flow, or a full OfferDialog. Results go
 * out through Metrics events and GlobalVar actions. One lazily created instance holds the last
 * loaded purchases, packets and subscriptions, and userState derives a cached status string from
 * them. Most steps run from dialog or server callbacks that call the next step, so control returns
 * to the caller before a flow ends. Store purchases are posted to the server by notifyPayment and
 * restorePayment.
 */
package ag.a24h.api.billing;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h._leanback.dialog.ConfirmMoreDialog;
import ag.a24h._leanback.dialog.OfferDialog;
import ag.a24h._leanback.dialog.PeriodDialog;
import ag.a24h._leanback.dialog.billing.PaySystemDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.system.BillingWrapper;
import ag.a24h.tools.Constants;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.SberWrapper;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;

import com.android.billingclient.api.ProductDetails;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.evlatix.messaging.MessageName;
import ru.evlatix.messaging.ServerActionMode;
import ru.evlatix.messaging.StateLevel;

/**
 * Reached through getInstance. Its arrays are filled by setters called from outside and are read
 * by the lookup, title and state methods further down.
 */
public class Billing {
    private static final String TAG = "Billing";

    /**
     * Created on the first getInstance call; no code in this class clears it afterwards.
     */
    private static Billing billing=null;

    /**
     * Cached answer of userState(); null means it is recomputed on the next call. setSubscription
     * clears it, setUserState writes it directly, and setSubscriptions leaves it untouched.
     */
    private String userState;

    /**
     * Set by setPurchases. Every lookup below scans it in order and treats null as "no purchases",
     * so all of them then return null, false or an empty array.
     */
    protected Purchase[] purchases;
    protected Purchase[] userPurchases;

    protected Packet[] packets;
    /**
     * Read by userState and getSubscriptionsTitle. setSubscription also drops the cached state;
     * setSubscriptions does not.
     */
    private Subscription[] subscriptions;

    /**
     * Confirmation dialog of the latest sberPayInternal run. Its click handler hands it to
     * paySbol, so later steps can show its loader or close it.
     */
    protected ConfirmDialog baseDialog;

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static Billing getInstance(){
        if( billing == null){
            billing = new Billing();
        }
        return billing;
    }

    /**
     * Uses the page Metrics reports as current at call time, so closing any dialog of this offer
     * navigates back there.
     */
    public void offer(Purchase purchase, Purchase.PurchasePeriod[] purchasesTypes, ProductDetails skuDetails){
        offer(purchase, purchasesTypes, skuDetails, Metrics.getCurrentPage());
    }

    /**
     * Routes on how many periods are offered. None shows a no-tariffs alert. One loads its
     * PurchaseOffer and continues in offerStar. Several open a PeriodDialog whose choice calls
     * this method again with a single period. While an OfferDialog is open the method returns at
     * once, so a second offer cannot open on top of it.
     */
    public void offer(Purchase purchase, Purchase.PurchasePeriod[] purchasesTypes, ProductDetails skuDetails, String currentPage){
        if( Billing.offerDialog != null){
            return;
        }
        Log.i(TAG,"offer purchasesTypes: " + (purchasesTypes==null ? 0 : purchasesTypes.length));
        // Null and an empty array are handled alike. purchase.getId() is still read here for the
        // metric.
        if( purchasesTypes == null || purchasesTypes.length == 0 ) {
            Metrics.page("offer_empty",purchase.getId());
            ConfirmDialog dialog = BaseDialog.alertError(WinTools.getString(R.string.pay_title),
                    WinTools.getString(R.string.no_tariffs),
                    WinTools.getString(R.string.OK),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            Metrics.back(currentPage);
                        }

                        @Override
                        public void onCancel() {
                            Metrics.back(currentPage);
                        }
                    }
            );
            dialog.show();
            // The dialog is resized 10 ms after show(), and only when its root view is found. The
            // 650 width goes through GlobalVar.scaleVal to match the screen scale.
            Handler h = new Handler();
            h.postDelayed(() -> {
                if( dialog.findViewById(R.id.dialog) != null){
                    dialog.findViewById(R.id.dialog).getLayoutParams().width = GlobalVar.scaleVal( 650 );
                }
            }, 10 );
        }else if (purchasesTypes.length == 1) {
            // Only the first purchase type of the single period is used to load the offer.
            PurchaseOffer.call( purchasesTypes[0].get().getStringId(), new PurchaseOffer.LoaderOne() {
                @Override
                public void onLoad(PurchaseOffer purchaseOffer) {

                    // The transaction tracker is reset and tagged with the new offer id before
                    // offerStar runs, so transactions added later in the flow are recorded under
                    // this offer.
                    TransactionManager.getInstance().reset();
                    TransactionManager.getInstance().setOfferId( purchaseOffer.getId() );

                    Metrics.eventTarget("offer_start", purchaseOffer.getId(), "offer");

                    offerStar(purchase, purchaseOffer, skuDetails, currentPage);
                }

                @Override
                public void onError(int code, Message message) {
                    // The alert is shown only when the server returned a message; the global error
                    // report below runs in both cases.
                    if( message != null){
                        Log.i(TAG, "message: " + message.getMessage());
                    }
                    Metrics.page("purchase_error",purchase.getId());
                    if( message != null){
                        BaseDialog.alertError(purchase.name,
                                message.getMessage(),
                                WinTools.getString(R.string.dialog_ok),
                                new BaseDialog.ConfirmAction() {
                                    @Override
                                    public void onAccept() {
                                        Metrics.back(currentPage);
                                    }

                                    @Override
                                    public void onCancel() {
                                        Metrics.back(currentPage);
                                    }
                                }
                        ).show();
                    }
                    GlobalVar.GlobalVars().error(message, 4L);
                }
            });
        } else {
            Metrics.page("purchase_period",purchase.getId());
            PeriodDialog dialog = new PeriodDialog( WinTools.getActivity() );
            dialog.setPurchasesTypes(purchasesTypes);
            // The dismiss listener drives the next step. A cancelled dialog only restores the
            // page. A chosen period with a store product id, while the billing client is
            // connected, first fetches its product details so the re-entered offer call carries
            // them. In every other case the details already passed in are reused.
            dialog.setOnDismissListener(dialogInterface -> {
                if( dialog.getCancel()){
                    Metrics.back(currentPage);
                }else {
                    JObject obj = dialog.getPurchasePeriod();
                    // Anything other than a PurchasePeriod, including null, ends the flow with no
                    // further action.
                    if( obj instanceof Purchase.PurchasePeriod){
                       Purchase.PurchasePeriod period = (Purchase.PurchasePeriod)obj;
                        // Only the first purchase type of the period and its first store source
                        // are consulted.
                        if( period.purchasesType[0].storeSources != null &&
                            period.purchasesType[0].storeSources.length>0 &&
                            period.purchasesType[0].storeSources[0].externalId != null &&
                        BillingWrapper.instance().isConnected()) {
                            String skuId = period.purchasesType[0].storeSources[0].externalId;
                            BillingWrapper.instance().querySubs(skuId, new BillingWrapper.Query() {
                                @Override
                                public void onResult(List<ProductDetails> list) {

                                    // The first returned product is used. An empty list and a
                                    // failed query both raise payment_error with the same "SKU not
                                    // found" message.
                                    if (list.size() > 0) {

                                        ProductDetails sku = list.get(0);

                                        Log.i(TAG, "getSku: " + sku.getProductId());

                                        // Wrapping the period in a one-element array makes the
                                        // recursive call take the single-period branch.
                                        offer(purchase, new Purchase.PurchasePeriod[]{period}, sku, currentPage);

                                    } else {
                                        GlobalVar.GlobalVars().action("payment_error",
                                                0,
                                                new Message(new Message.Error("SKU not found"))
                                        );
                                    }

                                }

                                @Override
                                public void onFailed() {
                                    GlobalVar.GlobalVars().action("payment_error",
                                            0,
                                            new Message(new Message.Error("SKU not found"))
                                    );
                                }
                            });
                        } else {
                            offer(purchase, new Purchase.PurchasePeriod[]{period}, skuDetails, currentPage);
                        }
                    }
                }
            });
            dialog.show();
        }
    }

   /**
    * Static, so the guards in offer and offerStarFull see the same dialog. It is set when an
    * OfferDialog opens and cleared in that dialog's dismiss listener, so non-null means one is on
    * screen.
    */
   public static OfferDialog offerDialog=null;

    /**
     * Store payment path. It first asks the server through CheckPurchase whether this purchase
     * type already has a purchase token. It then launches the billing flow with the product
     * details and that token, which may be null. When the returned purchases include the offered
     * product, the main loader is shown and the purchases are posted to the server. The resulting
     * transaction is added to TransactionManager.
     */
    protected void google(PurchaseOffer.PaySystems paySystems, ProductDetails skuDetails){

        CheckPurchase.chek(paySystems.purchaseTypeId, new CheckPurchase.Loader(){

            @Override
            public void onLoad(CheckPurchase checkPurchase) {

                    Log.i(TAG, "purchaseToken:"+(checkPurchase==null?"": checkPurchase.purchaseToken));
                    Log.i(TAG, "skuDetails:"+(skuDetails==null?"":skuDetails.getProductId()));
                    Activity act = WinTools.CurrentActivity();
                    // Without a current activity or product details, the flow ends here without a
                    // dialog or metric.
                    if( act != null && skuDetails != null) {
                        BillingWrapper.instance().launch(skuDetails, checkPurchase == null ? null : checkPurchase.purchaseToken,
                                purchases -> act.runOnUiThread(() -> {
                                    Log.i(TAG, "search:"+(skuDetails.getProductId()));
                                    boolean find = false;
                                    // Only the first product id of each purchase is compared. A
                                    // match anywhere sets find: for example, purchases of products
                                    // A and B with the offer for B give true.
                                    for( com.android.billingclient.api.Purchase purchase : purchases ){
                                        Log.i(TAG, "search:"+(purchase.getProducts()));
                                        String id = purchase.getProducts().get(0);
                                        if( id.equals(skuDetails.getProductId()) ){
                                            find = true;
                                        }
                                    }

                                    if( find) {

                                        GlobalVar.GlobalVars().action("show_main_loader", 0);
                                        notifyPayment(purchases, new PurchaseOffer.Transaction.loadOne() {
                                            @Override
                                            public void onLoad(PurchaseOffer.Transaction _transaction) {
                                                TransactionManager.getInstance().addTransaction(_transaction);
                                            }

                                            @Override
                                            public void onError(int code, Message message) {
                                                GlobalVar.GlobalVars().error(message, 4L);
                                            }
                                        });
                                    }
                                }));
                }
            }
            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });
    }

    /**
     * Picks the payment route for a loaded offer, in priority order. First comes the account
     * balance, when the offer has purchases and isHaveMoneyOnBalance is true; this check runs
     * before paySystems is looked at. Next, an error alert appears when no pay systems are listed.
     * Otherwise the store, provider and card chain in offerStarLink runs.
     */
    protected void offerStar(
            Purchase purchase, PurchaseOffer purchaseOffer, ProductDetails skuDetails, String currentPage){

        if (purchaseOffer.purchases.length>0 && purchaseOffer.isHaveMoneyOnBalance()){
            offerBalance(purchase, purchaseOffer, skuDetails);
        }else
        if( purchaseOffer.paySystems==null || purchaseOffer.paySystems.length==0){
            Metrics.eventTarget("offer_error",purchaseOffer.getId(),"offer");
            Metrics.page("offer_paysystem_empty",purchase.getId());
            ConfirmDialog dialog = BaseDialog.alertError(WinTools.getString(R.string.pay_offer_title_error),
                    WinTools.getString(R.string.no_paysystem),
                    WinTools.getString(R.string.OK),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            Metrics.back(currentPage);
                        }

                        @Override
                        public void onCancel() {
                            Metrics.back(currentPage);
                        }
                    }
            );
            dialog.show();
            Handler h = new Handler();
            h.postDelayed(() -> {
                if( dialog.findViewById(R.id.dialog) != null){
                    dialog.findViewById(R.id.dialog).getLayoutParams().width = GlobalVar.scaleVal( 650 );
                }
            }, 10 );

        }else{
            offerStarLink(purchase, purchaseOffer, skuDetails);
        }
    }

    /**
     * Store billing is chosen only when four things hold: the build flag use_google_play is set,
     * the offer has a "store" pay system, the purchase has a storeId, and the billing client is
     * connected. Otherwise a provider_account pay system, if present, is offered first. It gets
     * run as its fallback, which the user can take after that payment fails. Without
     * provider_account, run executes at once.
     */
    protected void offerStarLink( Purchase purchase, PurchaseOffer purchaseOffer, ProductDetails skuDetails) {
        PurchaseOffer.PaySystems paySystem = purchaseOffer.paySystemExist("store");
        if (
                WinTools.getContext().getResources().getBoolean(R.bool.use_google_play) &&
                paySystem != null &&
                purchase.storeId!=null &&
                BillingWrapper.instance().isConnected()) {
            google(paySystem, skuDetails);
        } else {
            // Fallback chain: a linked-card pay system gets the card dialog; otherwise offerNoLink
            // picks between the SberWrapper flow and the full OfferDialog.
            Runnable run = () -> {


                PurchaseOffer.PaySystems paySystemLinked = purchaseOffer.paySystemExist("linkedcard");
                Log.i(TAG, "offerLinkCard linkedcard");
                if (paySystemLinked != null) {
                    offerLinkCard(purchase, purchaseOffer, paySystemLinked);
                } else {
                    offerNoLink(purchase, purchaseOffer);
                }
            };
            // The store lookup result is no longer needed here, so the variable is reused for the
            // provider_account lookup.
            paySystem = purchaseOffer.paySystemExist("provider_account");
            if (paySystem != null) {
                offerProviderAccount(purchase, purchaseOffer, paySystem, run);
            } else {
                run.run();
            }
        }
    }

    /**
     * Shows a confirm dialog with the pay system's own title and description. The start click
     * shows the dialog's loader and, 100 ms later, creates a transaction for this pay system.
     * Success hands the transaction to TransactionManager. Failure closes the dialog and shows an
     * error whose accept runs the fallback.
     */
    protected void offerProviderAccount(Purchase purchase, PurchaseOffer purchaseOffer, PurchaseOffer.PaySystems paySystemLinked, Runnable run) {
        Log.i(TAG, "offerProviderAccount");

        // The offer tariff matching this pay system's purchase type supplies the id used in
        // metrics.
        PurchaseOffer.Purchase offerTariff = purchaseOffer.getPurchases(paySystemLinked.purchaseTypeId);
        String textMessage = paySystemLinked.description;
        String title = paySystemLinked.title;

        // Captured before Metrics.page switches the page, so the dialog callbacks can return to
        // it.
        String currentPage = Metrics.getCurrentPage();
        Metrics.page("payment_provider_account",offerTariff.getId());

        HashMap<Integer, Integer> colors = new HashMap<Integer, Integer>();
        colors.put(R.id.title, WinTools.getContext().getResources().getColor(R.color.dialog_title_green));
        // Without an activity no dialog is shown and the method ends.
        if( WinTools.getActivity()!=null){
            ConfirmDialog dialog = BaseDialog.confirm(title,
                    textMessage,
                    WinTools.getString(R.string.payment_start),
                    WinTools.getString(R.string.payment_cancel),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            Metrics.back(currentPage);
                        }

                        @Override
                        public void onCancel() {
                            Metrics.back(currentPage);
                            Metrics.eventTarget("offer_cancel",purchaseOffer.getId(),"offer");
                            GlobalVar.GlobalVars().action("offer_cancel", 0);
                        }
                    });
                // The transaction request starts from this click listener; onAccept in the action
                // above only restores the saved page.
                dialog.setOnClickListener( v->{
                    dialog.loader();
                    Handler h = new Handler();
                    h.postDelayed(() -> {
                        purchaseOffer.transaction(paySystemLinked, new PurchaseOffer.Transaction.loadOne() {
                            @Override
                            public void onLoad(PurchaseOffer.Transaction _transaction) {
                                Metrics.event("payment_provider_accept",offerTariff.getId());
                                TransactionManager.getInstance().addTransaction(_transaction);
                            }
                            @Override
                            public void onError(int code, Message message) {
                                dialog.dismiss();
                                Metrics.event("payment_provider_error",offerTariff.getId());
                                // A missing message gives an empty text. Accepting the error runs
                                // the fallback passed in as run; cancelling ends the offer with
                                // offer_cancel.
                                showError( paySystemLinked.title,
                                        (message == null ? "": message.error.message),
                                        new BaseDialog.ConfirmAction() {
                                            @Override
                                            public void onAccept() {
                                                run.run();
                                            }
                                            @Override
                                            public void onCancel() {
                                                Metrics.eventTarget("offer_cancel",purchaseOffer.getId(),"offer");
                                                GlobalVar.GlobalVars().action("offer_cancel", 0);
                                            }
                                        }
                                );
                            }
                        });
                    },100);
                });
                dialog.setColorMaps(colors).show();
        }
    }

    /**
     * Uses the SberWrapper path only when the offer's "store" pay system is named smartpay_tv300.
     * Any other name, or no store pay system, opens the full OfferDialog.
     */
    protected synchronized void offerNoLink( Purchase purchase, PurchaseOffer purchaseOffer) {
        Log.i(TAG, "offerNoLink");

        PurchaseOffer.PaySystems paySystemLinked = purchaseOffer.paySystemExist("store");
        if( paySystemLinked!=null ){
            if( paySystemLinked.name.equals("smartpay_tv300") ) {
                sberPay(purchaseOffer, paySystemLinked);
            }else{
                offerStarFull(purchase, purchaseOffer);
            }
        }else {
            offerStarFull(purchase, purchaseOffer);
        }
    }

    /**
     * When the pay system carries a price-change notice, the user must confirm it before
     * sberPayInternal runs. Declining reports offer_cancel and raises payment_sber_cancel.
     */
    protected synchronized void sberPay(PurchaseOffer purchaseOffer, PurchaseOffer.PaySystems paySystems) {

        if( paySystems.priceChangeDialog!=null ){
            Metrics.page("price_change", paySystems.getPurchaseTypeId());
            BaseDialog.confirm( paySystems.priceChangeDialog.title,
                    paySystems.priceChangeDialog.message,
                    paySystems.priceChangeDialog.buttonOk,
                    paySystems.priceChangeDialog.buttonCancel,
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            sberPayInternal(purchaseOffer, paySystems);
                        }

                        @Override
                        public void onCancel() {
                            Metrics.eventTarget("offer_cancel",purchaseOffer.getId(),"offer");
                            GlobalVar.GlobalVars().action("payment_sber_cancel",0);
                        }
                    }
            ).setShowErrorTitle(true).show();
        }else{
            sberPayInternal(purchaseOffer, paySystems);
        }
    }

    /**
     * Does nothing unless Vendor.isSberValue() is true. Otherwise it shows a confirm dialog, kept
     * in baseDialog, whose click handler starts paySbol. With no current activity it restores the
     * page and raises payment_sber_cancel instead.
     */
    protected synchronized void sberPayInternal(PurchaseOffer purchaseOffer, PurchaseOffer.PaySystems paySystems) {
        if( Vendor.isSberValue()){
            String currentPage = Metrics.getCurrentPage();

            PurchaseOffer.Purchase offerTariff = purchaseOffer.getPurchases(paySystems.purchaseTypeId);
            Metrics.page("payment_sber",offerTariff.getId());

            String textMessage = paySystems.description;

            HashMap<Integer, Integer> colors = new HashMap<Integer, Integer>();
            colors.put(R.id.title, WinTools.getContext().getResources().getColor(R.color.dialog_title_green));
            if( WinTools.CurrentActivity()!=null){
                baseDialog = BaseDialog.confirm(paySystems.title,
                        textMessage,
                        WinTools.getString(R.string.start_payment_tile),
                        WinTools.getString(R.string.payment_cancel),
                        new BaseDialog.ConfirmAction() {
                            // Left empty because the click listener set below starts the payment.
                            @Override
                            public void onAccept() {}

                            @Override
                            public void onCancel() {
                                Metrics.eventTarget("offer_cancel",purchaseOffer.getId(),"offer");
                                Metrics.event("payment_sber_cancel",offerTariff.getId());
                                Metrics.back(currentPage);
                                GlobalVar.GlobalVars().action("payment_sber_cancel",0);
                            }
                        }
                ).setColorMaps(colors);
                // On dismissal the saved page is restored only when Metrics now reports a
                // different page, so nothing is popped when the page never changed.
                baseDialog.setOnDismissListener(dialogInterface -> {
                    if( !currentPage.equals(Metrics.getCurrentPage()) ){
                        Metrics.back(currentPage);
                    }
                });
                baseDialog.setOnClickListener( v -> paySbol(baseDialog, purchaseOffer, paySystems) );
                baseDialog.show();

            } else {
                Metrics.back(currentPage);
                GlobalVar.GlobalVars().action("payment_sber_cancel", 0);
            }
        }
    }

    /**
     * Creates a server transaction for the pay system. If the returned transaction has its own
     * price-change notice, the user confirms it first: accepting goes on to startSberPay,
     * declining cancels dlg. A failed request raises payment_error with the server message.
     */
    protected void paySbol(ConfirmDialog dlg, PurchaseOffer purchaseOffer, PurchaseOffer.PaySystems paySystems){
        PurchaseOffer.Purchase offerTariff = purchaseOffer.getPurchases(paySystems.purchaseTypeId);

        Metrics.eventTarget("payment_sber_accept",offerTariff.getId(),"offer");

        purchaseOffer.transaction(paySystems, new PurchaseOffer.Transaction.loadOne() {
            @Override
            public void onLoad(PurchaseOffer.Transaction one) {
                if( one.priceChangeDialog==null ){
                    startSberPay(purchaseOffer, one, dlg);
                }else{
                    Metrics.page("price_change", paySystems.getPurchaseTypeId());
                    BaseDialog.confirm( one.priceChangeDialog.title,
                            one.priceChangeDialog.message,
                            one.priceChangeDialog.buttonOk,
                            one.priceChangeDialog.buttonCancel,
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    Metrics.event("payment_price_change_accept");

                                    startSberPay(purchaseOffer, one, dlg);
                                }

                                @Override
                                public void onCancel() {
                                    Metrics.eventTarget("offer_cancel",purchaseOffer.getId(),"offer");
                                    Metrics.event("payment_price_change_cancel");
                                    dlg.cancel();
                                }
                            }
                    ).setShowErrorTitle(true).show();
                }
            }
            @Override
            public void onError(int code, Message message) {
                Metrics.event("payment_sber_error",offerTariff.getId());
                GlobalVar.GlobalVars().action("payment_error",0,message);
            }
        });
    }

    /**
     * Builds the SberWrapper payload from the transaction's invoice id and registers a result
     * callback. It then sends the server action on a background thread. The transaction is added
     * to TransactionManager at the end, before any payment result arrives.
     */
    protected void startSberPay(PurchaseOffer purchaseOffer, PurchaseOffer.Transaction one, ConfirmDialog dlg){

        String id = one.getStringId();
        Log.i(TAG, "transaction_id:" + id);
        Log.i(TAG, "!invoice_id:" + one.invoice_id);

        SberWrapper.SberData data = new SberWrapper.SberData(one.invoice_id);
        Log.i(TAG, "Payload:" + data.toString());

        Log.i(TAG, ">SberWrapper.messaging:" + MessageName.SERVER_ACTION+ " data: "+ data.toString());
        // The activity is captured once here; each dialog call below is posted to its UI thread
        // and is skipped when it is null.
        final Activity act = WinTools.CurrentActivity();
        // The first success shows the loader and registers a second callback for the next message.
        // A failure at either stage dismisses dlg; only the first-stage failure reports
        // offer_error.
        SberWrapper.initMessage( new SberWrapper.Callback(){
            @Override
            public void onSuccess(SberWrapper.CallbackData data){
                if( act!=null ){
                    act.runOnUiThread(()->{
                        dlg.loader();
                    });
                }
                SberWrapper.initMessage(new SberWrapper.Callback(){
                    @Override
                    public void onSuccess(SberWrapper.CallbackData data) {
                        Log.i(TAG, "onSuccess:" + act);
                        if (act != null) {
                            act.runOnUiThread(() -> {
                                dlg.loader();
                            });
                        }
                    }

                    @Override
                    public void onFail(SberWrapper.CallbackData data){
                        Log.i(TAG, "onFail");
                        if( act!=null ){
                            act.runOnUiThread(()->{
                                dlg.dismiss();
                            });
                        }
                    }
                });
            }

            @Override
            public void onFail(SberWrapper.CallbackData data){
                Metrics.eventTarget("offer_error",purchaseOffer.getId(),"offer");
                if( act!=null ){
                    act.runOnUiThread(()->{
                        dlg.dismiss();
                    });
                }
            }
        });
        // sendAction runs on a new thread. When SberWrapper.messaging is null, an error dialog is
        // shown on the UI thread instead. Its run action only dismisses dlg, and through showError
        // that action is offered only when the offer lists more than one pay system.
        Thread thread = new Thread(()->{
            if( SberWrapper.messaging != null) {
                SberWrapper.messaging.sendAction(MessageName.SERVER_ACTION, data.payload(), StateLevel.UNSUPPORTED, ServerActionMode.FOREGROUND);
                Log.i(TAG, "SberWrapper.messaging:" + MessageName.SERVER_ACTION);
            }else{
                if( act!=null ){
                    act.runOnUiThread(()->{
                        showError("payment_sber_error",
                                purchaseOffer,
                                purchaseOffer.purchases[0].title,
                                "Не удалось полдкючится к SberPay",
                                () -> act.runOnUiThread( (Runnable) () -> dlg.dismiss() ));
                    });
                }
            }
        });
        thread.start();

        Log.i(TAG, ">invoice:" + one.invoice_id);

        // Added regardless of what the SberWrapper callbacks later report.
        TransactionManager.getInstance().addTransaction(one);
    }


    /**
     * Opens the full OfferDialog on the UI thread unless one is already open. Key events are
     * blocked for 50 ms after it opens and again after it closes, so key presses in those windows
     * are ignored. On dismissal an unsuccessful payment raises offer_cancel, and the offer_cancel
     * metric is logged only when the user cancelled. The static field is then cleared.
     */
    protected synchronized void offerStarFull( Purchase purchase, PurchaseOffer purchaseOffer) {

        Log.i(TAG, "offerStarFull");

        Activity act = WinTools.CurrentActivity();
        if( act!=null ){
            act.runOnUiThread(()->{
                // The current activity must also be an EventsHandler. offerDialog is checked again
                // here on the UI thread, where it is also set and cleared.
                EventsHandler ev = WinTools.getActivity();
                if( ev!=null && offerDialog==null){
                    WinTools.blockKeyEvents(true);
                    Handler h = new Handler();
                    h.postDelayed(()->{
                        WinTools.blockKeyEvents(false);
                    },50);

                    Billing.offerDialog = new OfferDialog(ev);
                    Billing.offerDialog.setPurchaseOffer(purchaseOffer, purchase);

                    Billing.offerDialog.setOnDismissListener(dialogMore1 -> {
                        WinTools.blockKeyEvents(true);
                        Handler h1 = new Handler();
                        h1.postDelayed(()->{
                            WinTools.blockKeyEvents(false);
                        },50);

                        boolean res = Billing.offerDialog.getPaymentSuccess();
                        Billing.offerDialog.getTransactionInfo();

                        if( !res ) {
                            GlobalVar.GlobalVars().action("offer_cancel", 0);
                            if( Billing.offerDialog.isCancel()) {
                                Metrics.eventTarget("offer_cancel", purchaseOffer.getId(), "offer");
                            }
                        }
                        // Clearing the static field reopens the guard in offer and in this method.
                        Billing.offerDialog = null;
                    });
                    Billing.offerDialog.show();
                }
            });
        }else {
            // With no current activity, the offer is counted as cancelled and no dialog appears.
            Metrics.eventTarget("offer_cancel", purchaseOffer.getId(), "offer");
        }
    }

    /**
     * Error dialog with "more" and cancel buttons; the caller's action decides what each button
     * does.
     */
    protected void showError(String title, String message, BaseDialog.ConfirmAction action){
        BaseDialog.confirmError( title, message,
                WinTools.getString(R.string.payment_start_more), WinTools.getString(R.string.payment_cancel),
                action ).show();

    }

    /**
     * Logs tag as a page index, then offers a retry only when the offer lists more than one pay
     * system. With two systems, a confirm dialog appears whose accept runs run, if it is non-null.
     * With one or none, a single-button alert appears, and both of its outcomes raise
     * offer_cancel.
     */
    protected void showError(String tag, PurchaseOffer purchaseOffer, String title, String text, Runnable run){
        Metrics.pageIndex(tag);
        if (purchaseOffer.paySystems != null && purchaseOffer.paySystems.length > 1) {
            BaseDialog.confirmError(title, text,
                    WinTools.getString(R.string.payment_start_more), WinTools.getString(R.string.payment_cancel),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            if (run != null) {
                                run.run();
                            }
                        }

                        @Override
                        public void onCancel() {
                            GlobalVar.GlobalVars().action("offer_cancel", 0);
                        }
                    }
            ).show();
        } else {
            BaseDialog.alertError(title, text,
                    WinTools.getString(R.string.payment_cancel),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            GlobalVar.GlobalVars().action("offer_cancel", 0);
                        }

                        @Override
                        public void onCancel() {
                            GlobalVar.GlobalVars().action("offer_cancel", 0);
                        }
                    }
            ).show();
        }
    }

    /**
     * Asks to pay the offer's first purchase from the account balance. Accepting shows the main
     * loader and calls pay(). On success a GlobalDataLoader payment task runs first, and only when
     * it finishes is payment_success raised and the loader hidden. If that reload fails, only the
     * loader is hidden. A pay error hides the loader and shows an error whose retry falls back to
     * offerStarLink.
     */
    protected void offerBalance(Purchase purchase, PurchaseOffer purchaseOffer, ProductDetails skuDetails){
        Metrics.page("payment_balance",purchaseOffer.getId());

        HashMap<Integer, Integer> colors = new HashMap<Integer, Integer>();
        colors.put(R.id.title, WinTools.getContext().getResources().getColor(R.color.dialog_title_green));

        BaseDialog.confirm(WinTools.getString(R.string.start_payment_tile),
                purchaseOffer.purchases[0].paymantFromBalanceMessage,
                WinTools.getString(R.string.payment_start),
                WinTools.getString(R.string.payment_cancel),
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        GlobalVar.GlobalVars().action("show_main_loader", 0);

                        Metrics.event("payment_balance_ok",purchaseOffer.getId());
                        purchaseOffer.pay(purchaseOffer.purchases[0].getStringId(),
                                new Purchase.UserPurchase.LoaderOne() {
                                    @Override
                                    public void onLoad(Purchase.UserPurchase userPurchase) {
                                        Metrics.eventTarget("offer_success",purchaseOffer.getId(),"offer");
                                        Metrics.event("payment_balance_accept",purchaseOffer.getId());
                                        // payment_success is raised only after this reload
                                        // finishes; a failed reload raises no success action at
                                        // all.
                                        GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader(){
                                            @Override
                                            public void onLoad() {
                                                GlobalVar.GlobalVars().action("payment_success", userPurchase.getId(), userPurchase);
                                                GlobalVar.GlobalVars().action("hide_main_loader", 0);
                                            }
                                            @Override
                                            public void onInfo(String message) {
                                            }

                                            @Override
                                            public void onError(int code, Message message) {
                                                GlobalVar.GlobalVars().action("hide_main_loader", 0);
                                            }
                                        });
                                    }
                                    @Override
                                    public void onError(int code, Message message) {
                                        Metrics.eventTarget("offer_error",purchaseOffer.getId(),"offer");
                                        Metrics.event("payment_balance_error",purchaseOffer.getId());

                                        GlobalVar.GlobalVars().action("hide_main_loader", 0);

                                        showError( "payment_balance_error", purchaseOffer, purchaseOffer.purchases[0].title,
                                                (message == null ? "": message.error.message),
                                                () -> offerStarLink(purchase, purchaseOffer, skuDetails) );
                                    }
                                });
                    }

                    @Override
                    public void onCancel() {
                        Metrics.eventTarget("offer_cancel",purchaseOffer.getId(),"offer");
                        GlobalVar.GlobalVars().action("offer_cancel", 0);
                    }
                }
        ).setColorMaps(colors).show();
    }

    /**
     * Three-button dialog. Start pays with the linked card, "more" switches to offerNoLink, and
     * cancel ends the offer. Start runs the same delayed transaction as offerProviderAccount. On
     * failure an error is shown whose accept opens the full OfferDialog.
     */
    protected void offerLinkCard(Purchase purchase, PurchaseOffer purchaseOffer, PurchaseOffer.PaySystems paySystemLinked) {
        Log.i(TAG, "offerLinkCard");

        PurchaseOffer.Purchase offerTariff = purchaseOffer.getPurchases(paySystemLinked.purchaseTypeId);
        String textMessage = paySystemLinked.description;
        String currentPage = Metrics.getCurrentPage();

        Metrics.page("payment_link",offerTariff.getId());

        HashMap<Integer, Integer> colors = new HashMap<Integer, Integer>();
        colors.put(R.id.title, WinTools.getContext().getResources().getColor(R.color.dialog_title_green));
        if( WinTools.getActivity()!=null){
            // BaseDialog.confirm with three labels and a ConfirmMoreAction gives the dialog its
            // third, "more" button.
            ConfirmMoreDialog dialog = BaseDialog.confirm(WinTools.getString(R.string.start_payment_tile),
                    textMessage,
                    WinTools.getString(R.string.payment_start),
                    WinTools.getString(R.string.payment_start_more),
                    WinTools.getString(R.string.payment_cancel),
                    new BaseDialog.ConfirmMoreAction() {
                        @Override
                        public void onMore(){
                            offerNoLink(purchase, purchaseOffer);
                        }

                        @Override
                        public void onAccept() {
                            Metrics.back(currentPage);
                       }

                        @Override
                        public void onCancel() {
                            Metrics.back(currentPage);
                            Metrics.eventTarget("offer_cancel",purchaseOffer.getId(),"offer");
                            GlobalVar.GlobalVars().action("offer_cancel", 0);
                        }
                    });
                dialog.setOnClickListener( v->{
                    dialog.loader();
                    Handler h = new Handler();
                    h.postDelayed(() -> {
                        purchaseOffer.transaction(paySystemLinked, new PurchaseOffer.Transaction.loadOne() {
                            @Override
                            public void onLoad(PurchaseOffer.Transaction _transaction) {
                                Metrics.event("payment_link_accept",offerTariff.getId());
                                TransactionManager.getInstance().addTransaction(_transaction);
                            }
                            @Override
                            public void onError(int code, Message message) {
                                dialog.dismiss();

                                Metrics.event("payment_link_error",offerTariff.getId());
                                showError( paySystemLinked.title,
                                        (message == null ? "": message.error.message),
                                        new BaseDialog.ConfirmAction() {
                                            @Override
                                            public void onAccept() {
                                                offerStarFull(purchase, purchaseOffer);
                                            }
                                            @Override
                                            public void onCancel() {
                                                GlobalVar.GlobalVars().action("offer_cancel", 0);
                                            }
                                        }
                                );
                            }
                        });
                    },100);
                });
                dialog.setColorMaps(colors).show();
        }
    }

    /**
     * Overrides the cached state until setSubscription clears it; passing null forces a recompute
     * on the next userState call.
     */
    public void setUserState(String _userState){
        userState = _userState;
    }

    /**
     * Replaces the subscriptions and drops the cached state, so userState reflects the new list.
     */
    public void setSubscription(Subscription[] _subscriptions){
        subscriptions = _subscriptions;
        userState = null;
    }

    /**
     * Computes the state once and caches it. Paused subscriptions and those without a packet are
     * skipped. Because of the rules below, list order matters: [trial, paid add-on] ends as
     * payment, [free base, paid add-on] as payment, and [paid add-on, trial] stays payment because
     * trial only replaces free.
     */
    public String userState(){
        if( userState==null) {
            Subscription[] subscriptions = Billing.getInstance().getSubscriptions();

            String state = "free";
            if (subscriptions != null) {
                for (Subscription subscription : subscriptions) {
                    if (subscription != null && subscription.packet != null && !subscription.isPaused) {
                        if (subscription.type != null && "trial".equals(subscription.type)) {
                            // Trial and the two promo states are set only while the state is still
                            // free, so they never replace a paid state.
                            if (state.equals("free")) {
                                state = "trial";
                            }
                        } else {
                            // A paid base packet always sets full_payment; a paid add-on sets
                            // payment unless full_payment is already reached.
                            if (subscription.packet.price > 0) {
                                if (subscription.packet.base) {
                                    state = "full_payment";
                                } else {
                                    if (!state.equals("full_payment")) {
                                        state = "payment";
                                    }
                                }
                            } else {
                                if (state.equals("free")) {
                                    if (subscription.packet.base) {
                                        state = "promo";
                                    } else {
                                        state = "promo_exist";
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Overrides the loop: even full_payment becomes promo when DataMain's base
            // subscription has price 0.
            Subscription subscriptionBase = DataMain.instance().getBase();
            if (subscriptionBase != null && subscriptionBase.packet != null && subscriptionBase.packet.price == 0) {
                state = "promo";
            }
            // Any paid purchase wins over everything above; for example, promo plus one paid
            // purchase ends as full_payment.
            Purchase[] purchases = Billing.getInstance().getPurchases();
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.isPayed()) {
                        state = "full_payment";
                        break;
                    }
                }
            }
            userState = state;
        }
        return userState;
    }

    /**
     * Pays for a packet group with a pay form. A single form is used directly, but only when the
     * current activity is an EventsActivity. Several forms open a PaySystemDialog, and cancelling
     * it or choosing nothing restores the page. Only the first packet is passed, together with the
     * group's total price. A failed payment reopens the confirmation through
     * subscribe(quickPackets, register).
     */
    public void subscribe(QuickPackets quickPackets, PayForms[] list, ActivityResultLauncher<Intent> register, boolean isFull){

        if( list.length == 1) {
            if (WinTools.CurrentActivity() instanceof EventsActivity) {
                list[0].pay(quickPackets.packets[0], quickPackets.totalPrice, isFull, register, success -> {
                    if( !success){
                        subscribe(quickPackets, register);
                    }
                });
            }
        }else {
            String page = Metrics.getCurrentPage();
            PaySystemDialog dialog = new PaySystemDialog(WinTools.getActivity());
            dialog.setPayForms(list);
            dialog.show();
            dialog.setOnDismissListener(dialogInterface -> {
                if (dialog.isCancel() || dialog.getSelect() == null) {
                    Metrics.back(page);
                } else {
                    dialog.getSelect().pay( quickPackets.packets[0], quickPackets.totalPrice, isFull, register, success -> {
                        if( !success){
                            subscribe(quickPackets, register);
                        }
                    } );
                }
            });
        }
    }

    /**
     * Same as the group version, for one packet at its own price; a failed payment reopens the
     * confirmation through subscribe(packet, register).
     */
    public void subscribe(Packet packet, PayForms[] list, ActivityResultLauncher<Intent> register, boolean isFull){

        if( list.length == 1) {
            if (WinTools.CurrentActivity() instanceof EventsActivity) {
                list[0].pay(packet, packet.price, isFull, register, success -> {
                    if( !success){
                        subscribe(packet, register);
                    }
                });
            }
        }else {
            String page = Metrics.getCurrentPage();
            PaySystemDialog dialog = new PaySystemDialog(WinTools.getActivity());
            dialog.setPayForms(list);
            dialog.show();
            dialog.setOnDismissListener(dialogInterface -> {
                if (dialog.isCancel() || dialog.getSelect() == null) {
                    Metrics.back(page);
                } else {
                    dialog.getSelect().pay(packet, packet.price, isFull, register, success -> {
                        if( !success){
                            subscribe(packet, register);
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows a confirmation, then subscribes every packet of the group through Users.subscribes. On
     * error, when the user has an account, its pay forms are loaded and the pay-form flow starts;
     * payment_error is raised when no forms come back. Without an account the error is reported
     * and the page restored.
     */
    public void subscribe( QuickPackets quickPackets,  ActivityResultLauncher<Intent> register ){

        String currentPage = Metrics.getCurrentPage();

        String title = WinTools.getContext().getString(R.string.packet_message_title);
        String month = WinTools.getContext().getString(R.string.month);
        // The resource is formatted with the title, amount and period text, then {price},
        // {account}, {packet} and {tarrifname} are replaced. In the period text,
        // R.string.one_month becomes R.string.month, and spaces become Constants.space so the
        // phrase stays together. A missing user gives an empty account.
        String message = WinTools.getContext().getString(R.string.packet_message,
            quickPackets.getTitle(),
            Constants.amount(quickPackets.totalPrice),
            quickPackets.getPeriod().
                    timeString().
                    replace(WinTools.getString(R.string.one_month), month).
                    replace(" ", Constants.space)
            )
            .replace("{price}", (
            Constants.amount(quickPackets.totalPrice) + "/" +
                    quickPackets.getPeriod().
                            timeString().
                            replace(WinTools.getString(R.string.one_month), month)).
                    replace(" ", Constants.space)).
            replace("{account}", Users.user==null? "":Users.user.username)
            ;
        // {packet} shows only the first packet's name.
        message = message.replace("{packet}", quickPackets.packets[0].name.replace(" ", Constants.space) );

        Packet packet = quickPackets.packets[0];
        // Captured for the callbacks below; it falls back to 0 when the first packet is null.
        long packetId = packet == null ? 0L : packet.getId();
        message = message.replace("{tarrifname}",
                WinTools.getContext().getString(packet.base ? R.string.packet_tariff : R.string.packet_packet ));

        Metrics.page("pay_confirm",packet.getId());
        BaseDialog.confirm(title, message,
                WinTools.getContext().getString(R.string.packet_message_ok),
                WinTools.getContext().getString(R.string.packet_message_cancel),
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        Metrics.event("accept", packet.getId());
                        Metrics.eventTarget("pay_accept", packet.getId(),"offer");

                        Users.subscribes( quickPackets.packets, new Subscription.Loader(){
                            @Override
                            public void onLoad(Subscription[] subscriptions) {
                                Metrics.eventTarget("payment_success",packetId,"offer");
                                GlobalVar.GlobalVars().action("payment_success", quickPackets.getId(), quickPackets );
                            }

                            @Override
                            public void onError(int code, Message message) {
                                // Unlike subscribe(Packet, ...), which takes this path only for
                                // code 402, any error code leads here when the user has at least
                                // one account.
                                if( Users.user!=null && Users.user.accounts!=null && Users.user.accounts.length>0){
                                    Users.user.accounts[0].loadPayFormCatch(new Users.Account.loadAll() {

                                        @Override
                                        public void onLoad(PayForms[] list) {
                                            boolean isFull=true;
                                            // A message.amount from the error replaces totalPrice
                                            // on the QuickPackets object itself and marks the
                                            // payment as not full. Later retries through
                                            // subscribe(quickPackets, register) therefore show
                                            // that amount.
                                            if( message.amount!=null){
                                                isFull=false;
                                                quickPackets.totalPrice = message.amount;
                                            }

                                            if( list==null || list.length==0){
                                                Metrics.eventTarget("payment_error", packetId, "offer");
                                                GlobalVar.GlobalVars().action("payment_error",code, message);
                                            }else{
                                                subscribe(quickPackets, list, register, isFull);
                                            }
                                        }

                                        @Override
                                        public void onError(int code, Message message) {
                                            Metrics.eventTarget("payment_error", packetId,"offer");
                                            GlobalVar.GlobalVars().action("payment_error",code, message);

                                            GlobalVar.GlobalVars().error(message, 4L);
                                        }
                                    });
                                }else {
                                    Metrics.eventTarget("payment_error", packetId,"offer");
                                    Metrics.back(currentPage);
                                    GlobalVar.GlobalVars().action("payment_error", code, message);

                                    GlobalVar.GlobalVars().error(message, 4L);
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        Metrics.event("cancel", packetId);
                        Metrics.back(currentPage);

                    }
                }
        ).show();
    }

    /**
     * Single-packet version of the confirmation flow. Accepting subscribes the packet. A 402 error
     * with a user account leads to the pay-form flow; every other error raises payment_error and
     * restores the page.
     */
    public void subscribe( Packet packet,  ActivityResultLauncher<Intent> register ){

        String currentPage = Metrics.getCurrentPage();

        String title = WinTools.getContext().getString(R.string.packet_message_title);
        String month = WinTools.getContext().getString(R.string.month);
        String message = WinTools.getContext().getString(R.string.packet_message,
            packet.name,
            Constants.amount(packet.price),
            packet.getPeriodTime().
                    replace(WinTools.getString(R.string.one_month), month).
                    replace(" ", Constants.space)
            )
            .replace("{price}", (
            Constants.amount(packet.price) + "/" +
                    packet.getPeriodTime().
                            replace(WinTools.getString(R.string.one_month), month)).
                    replace(" ", Constants.space)).
            replace("{account}", Users.user==null? "":Users.user.username)
            ;
        message = message.replace("{packet}", packet.name.replace(" ", Constants.space) );

        message = message.replace("{tarrifname}",
                WinTools.getContext().getString(packet.base ? R.string.packet_tariff : R.string.packet_packet ));


        Metrics.page("pay_confirm",packet.getId());
        BaseDialog.confirm(title, message,
                WinTools.getContext().getString(R.string.packet_message_ok),
                WinTools.getContext().getString(R.string.packet_message_cancel),
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        Metrics.event("accept", packet.getId());
                        Metrics.eventTarget("pay_accept", packet.getId(),"offer");


                        Users.subscribes(new Packet[]{packet}, new Subscription.Loader() {
                            @Override
                            public void onLoad(Subscription[] subscriptions) {
                                Metrics.eventTarget("payment_success",packet.getId(),"offer");
                                GlobalVar.GlobalVars().action("payment_success", packet.getId(), packet );
                            }

                            @Override
                            public void onError(int code, Message message) {
                                // Only code 402 with at least one account loads pay forms; every
                                // other failure goes to the else branch.
                                if( code == 402 && Users.user!=null && Users.user.accounts!=null && Users.user.accounts.length>0){
                                    Users.user.accounts[0].loadPayFormCatch(new Users.Account.loadAll() {

                                        @Override
                                        public void onLoad(PayForms[] list) {
                                            boolean isFull=true;
                                            if( message.amount!=null){
                                                isFull=false;
                                                // Writes the server amount into packet.price on the
                                                // Packet object itself, so every later use of this
                                                // packet sees that price.
                                                packet.price = message.amount;
                                            }

                                            if( list==null || list.length==0){
                                                GlobalVar.GlobalVars().action("payment_error",code, message);
                                            }else {
                                                subscribe(packet, list, register, isFull);
                                            }
                                        }

                                        @Override
                                        public void onError(int code, Message message) {
                                            GlobalVar.GlobalVars().action("payment_error",code, message);

                                            GlobalVar.GlobalVars().error(message, 4L);
                                        }
                                    });
                                }else {
                                    Metrics.back(currentPage);
                                    Metrics.eventTarget("payment_error", packet.getId(),"offer");
                                    GlobalVar.GlobalVars().action("payment_error", code, message);

                                    GlobalVar.GlobalVars().error(message, 4L);
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        Metrics.event("cancel", packet.getId());
                        Metrics.back(currentPage);
                    }
                }
        ).show();
    }

    /**
     * Fetches store product details before offering. This happens when use_google_play is set and
     * the first period's first type has a store source named google_play with an external id.
     * Found details reach offer on the UI thread, and nothing happens when there is no current
     * activity. An empty result or a failed query raises payment_error. All other cases call offer
     * without details.
     */
    protected void google(Purchase purchase, Purchase.PurchasePeriod[] purchasesTypes){

        if( WinTools.getContext().getResources().getBoolean(R.bool.use_google_play) &&
            purchasesTypes[0].purchasesType[0].storeSources != null && purchasesTypes[0].purchasesType[0].storeSources.length>0 &&
            "google_play".equals(purchasesTypes[0].purchasesType[0].storeSources[0].store_source.name) &&
            purchasesTypes[0].purchasesType[0].storeSources[0].externalId != null
        ) {

            String skuId = purchasesTypes[0].purchasesType[0].storeSources[0].externalId;

            Log.i(TAG, "storeId: "+skuId);

            BillingWrapper.instance().querySubs(skuId, new BillingWrapper.Query() {
                @Override
                public void onResult(List<ProductDetails> list) {

                    Log.i(TAG, "querySubs: "+list.size());

                    if(list.size()>0) {

                        ProductDetails sku = list.get(0);

                        Log.i(TAG, "getSku: "+sku.getProductId());


                        Activity act = WinTools.CurrentActivity();
                        if( act!=null ){
                            act.runOnUiThread(()->{
                                offer(purchase, purchasesTypes, sku);
                            });
                        }
                    } else {
                        GlobalVar.GlobalVars().action("payment_error",
                                0,
                                new Message( new Message.Error("SKU not found" ))
                        );
                    }
                }

                @Override
                public void onFailed() {
                    GlobalVar.GlobalVars().action("payment_error",
                            0,
                            new Message( new Message.Error("SKU not found" ))
                    );
                }
            });
        }else{
            offer(purchase, purchasesTypes, null);
        }
    }

    /**
     * Entry point for a Purchase: loads its periods, then continues to the store lookup or
     * straight to offer.
     */
    public void subscribe(Purchase purchase){
        purchase.periods(new Purchase.PurchasePeriod.Loader(){
            @Override
            public void onLoad(Purchase.PurchasePeriod[] purchasesTypes) {

                // At least one period and use_google_play route through the store lookup.
                // Everything else, an empty array included, goes to offer, which shows the
                // no-tariffs alert for an empty array.
                if( purchasesTypes.length>0 && WinTools.getContext().getResources().getBoolean(R.bool.use_google_play) ){
                    google(purchase,purchasesTypes);
                }else {
                    offer(purchase, purchasesTypes, null);
                }
            }
            @Override
            public void onError(int code, Message message) {
                Metrics.page("purchase_error",purchase.getId());
                // The alert needs a current activity; the global error report runs either way.
                if( WinTools.CurrentActivity()!=null){
                    BaseDialog.alertError(purchase.name,
                            message==null ? "" : message.getMessage(),
                            WinTools.getString(R.string.dialog_ok),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    Metrics.backLast();
                                }

                                @Override
                                public void onCancel() {
                                    Metrics.backLast();
                                }
                            }
                    ).show();
                }
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });
    }



    /**
     * Short id record parsed from the server, carrying a flag for content whose episodes are not
     * all available; getId widens the int id to long.
     */
    public static class IdsShort extends DataObject {
        @SerializedName("id")
        public int id;
        @Override
        public long getId(){
            return id;
        }
        @SerializedName("not_all_episodes_available")
        public boolean notAllEpisodesAvailable;

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad( IdsShort[] idsShort);
        }
    }

    /**
     * Maps ids to known purchases in the order given and drops ids without a match. The flag is
     * written onto the object held in purchases itself, so it stays on that shared purchase. Null
     * ids give an empty array.
     */
    public PayProduct[] getPayProduct( IdsShort[] ids ){
        ArrayList<PayProduct> list = new ArrayList<>();
        if( ids != null ){
            for( IdsShort id : ids ){
                PayProduct purchase = getPurchase( id.id );
                if( purchase != null ){
                    purchase.notAllEpisodesAvailable = id.notAllEpisodesAvailable;
                    list.add( purchase );
                }
            }
        }
        return list.toArray(new PayProduct[] {});
    }

    /**
     * Dispatches on the content kind. Content, ChannelList (with serverId) and Library each load
     * purchase packets when Users.Provider.isHavePurchases() is true, and packets or quick packets
     * otherwise. Any other object reports a no-tariffs error with code -1 to the loader, if one is
     * given.
     */
    public void loadPayProduct(DataObject obj, long serverId, PayProduct.Loader loader){
        if( obj instanceof  Content){
            Content content = (Content)obj;
            if( Users.Provider.isHavePurchases()) {
                content.purchasePacket(loader);
            }else{
                content.packets(loader);
            }
        }else if( obj instanceof ChannelList){
            ChannelList channelList = (ChannelList)obj;
            if( Users.Provider.isHavePurchases()) {
                channelList.purchasePacket( serverId , loader);
            }else {
                channelList.quickPackets(serverId , loader );
            }
        }else if( obj instanceof Library){
            Library library = (Library)obj;
            if( Users.Provider.isHavePurchases()) {
                library.purchasePacket(loader);
            }else{
                library.quickPackets(loader);
            }
        }else if( loader != null) {
            loader.onError(-1, new Message(new Message.Error( WinTools.getString(R.string.no_tariffs) ) ));
        }
    }

    public Purchase[] getPurchases() {
        return purchases;
    }

    /**
     * Shows an alert whose two buttons both go back through Metrics.backPage.
     */
    public void purchaseUnavailable(long packetId) {
        Metrics.page("purchase_unavailable", packetId);
        BaseDialog.alertError(
                WinTools.getString(R.string.purchase_unavailable),
                WinTools.getString(R.string.purchase_unavailable_description),
                WinTools.getString(R.string.button_close),
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        Metrics.backPage();
                    }

                    @Override
                    public void onCancel() {
                        Metrics.backPage();
                    }
                }
        ).show();
    }

    /**
     * Linear scan by int id; the first match wins if ids repeat, and null is returned when nothing
     * matches or purchases is unset.
     */
    public Purchase getPurchase(int id){
        if( purchases!= null ) {
            for( Purchase purchase : purchases ){
                if( purchase.getId() == id ){
                    return purchase;
                }
            }
        }
        return null;
    }

    /**
     * Searches the static Packet.packets list and, for each packet, its available sub-packets. A
     * top-level packet is checked before its own sub-packets, and those are checked before the
     * next top-level packet. The result is null when nothing matches.
     */
    public Packet getPacket(int id){
        if( Packet.packets!= null ) {
            for( Packet packet : Packet.packets ){
               if( packet.getId() == id ) {
                   return packet;
               }
               if( packet.available!=null){
                   for( Packet pck : packet.available ){
                        if( pck.getId() == id ) {
                            return pck;
                        }
                   }
               }
            }
        }
        return null;
    }

    /**
     * The count is logged only for a non-null array; null is stored as well and empties every
     * lookup.
     */
    public void setPurchases(Purchase[] purchases) {
        if( purchases!=null )
            Log.i(TAG, "setPurchases: " + purchases.length);
        this.purchases = purchases;
    }

    /** Returns true if a purchase with this id is known and not yet paid. */
    public boolean purchasesExist( long id ) {
        if( purchases!= null ) {
            Log.i(TAG,"purchasesExist: " + id);
            for( Purchase purchase : purchases ){
               if( id == purchase.getId() ){
                   return !purchase.isPayed();
               }
            }
        }else{
            Log.i(TAG,"purchases is null:  " + id);
        }
        return false;
    }

    public void setPurchasesUser(Purchase[] purchases) {
        userPurchases = purchases;
    }

    /**
     * Unlike setSubscription, this keeps the cached userState, so userState keeps its old answer
     * until something clears it.
     */
    public void setSubscriptions(Subscription[] _subscriptions){
        subscriptions = _subscriptions;
    }

    public Subscription[] getSubscriptions(){
        return subscriptions;
    }

    /**
     * Joins the non-empty packet names of the subscriptions with " • "; for example A and B give
     * "A • B". Subscriptions without a packet are skipped, and no subscriptions give an empty
     * string.
     */
    public String getSubscriptionsTitle(){
        StringBuilder subscription_title = new StringBuilder();
        if( subscriptions != null){
            for (Subscription subscription : subscriptions) {
                if (subscription.packet != null && !subscription.packet.name.isEmpty()) {
                    if (subscription_title.length() > 0) subscription_title.append(" • ");
                    subscription_title.append(subscription.packet.name);
                }
            }
        }
        return subscription_title.toString();
    }

    /**
     * Joins the names of purchases that no longer offer the can_subscribe action; null or empty
     * names are skipped. The whole array is logged as JSON first.
     */
    public String getPurchaseTitle(){
        StringBuilder purchase_title = new StringBuilder();
        if( purchases != null) {
            Log.i(TAG, new Gson().toJson(purchases));
            for (Purchase purchase : purchases) {
                if (!purchase.existAction("can_subscribe") && purchase.name != null && !purchase.name.isEmpty()) {
                    if (purchase_title.length() > 0) purchase_title.append(" • ");
                    purchase_title.append(purchase.name);
                }
            }
        }
        return purchase_title.toString();
    }

    /**
     * Returns the purchase with this id whether or not it is paid; it matches the same way as
     * getPurchases(long).
     */
    public Purchase getActivePurchase( long id ){
        if( purchases != null) {
            for (Purchase purchase : purchases) {
                if( purchase.getId() == id ) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /**
     * Keeps only paid purchases, in their original order; an empty array when none are paid or
     * purchases is unset.
     */
    public Purchase[] getActivePurchases( ) {
        ArrayList<Purchase> activePurchases = new ArrayList<>();
        if( purchases != null) {
            for( Purchase p : purchases ){
                if( p.isPayed() ){
                    activePurchases.add(p);
                }
            }
        }
        return activePurchases.toArray(new Purchase[]{});
    }

    public Purchase getPurchases(long  id ) {
        if( purchases != null) {
            for (Purchase purchase : purchases) {
                if( purchase.getId() == id ) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /**
     * The complement of getActivePurchases: only purchases not yet paid, in original order.
     */
    public Purchase[] getAvailablePurchase(){
        ArrayList<Purchase> unpayedPurchases = new ArrayList();
        if( purchases != null) {
            for (Purchase purchase : purchases) {
                if( !purchase.isPayed() ) {
                    unpayedPurchases.add( purchase );
                }
            }
        }
        return unpayedPurchases.toArray(new Purchase[]{});
    }



    public void setPackets(Packet[] packets) {
        this.packets = packets;
    }

    /**
     * Converts each purchase the billing wrapper currently holds by parsing its original JSON into
     * GooglePurchase. The array is posted to billing/paysystem/googleplay/client, and the raw
     * reply goes to listener.
     */
    public void notifyPayment( ResponseObject.LoaderAll listener ){

        com.android.billingclient.api.Purchase[] list = BillingWrapper.instance().getPurchases();
        ArrayList<GooglePurchase> arr = new ArrayList();
        Gson gson = new Gson();
        for( com.android.billingclient.api.Purchase p : list ){
            GooglePurchase purchase = gson.fromJson(p.getOriginalJson(), GooglePurchase.class);
            arr.add( purchase );
        }
        Log.i(TAG, "JSON:"+( new Gson().toJson(arr.toArray(new GooglePurchase[]{}))));

        DataSource.post( new String[]{"billing", "paysystem", "googleplay", "client"}, listener, arr.toArray(new GooglePurchase[]{}));
    }

    /**
     * Converts the given store purchases the same way and posts them to the restore endpoint. The
     * reply is parsed as an array of transactions. Any exception during parsing or in the loader's
     * onLoad is caught and followed by onError(-1, null); the return inside try stops that after a
     * clean success.
     */
    public void restorePayment(List<com.android.billingclient.api.Purchase> list, PurchaseOffer.Transaction.load _loader ){
        ArrayList<GooglePurchase> arr = new ArrayList();
        Gson gson = new Gson();
        for( com.android.billingclient.api.Purchase p : list ){
            GooglePurchase purchase = gson.fromJson(p.getOriginalJson(), GooglePurchase.class);
            arr.add( purchase );
        }
        Log.i(TAG, "JSON:"+( new Gson().toJson(arr.toArray(new GooglePurchase[]{}))));

        DataSource.post( new String[]{"billing", "paysystem", "googleplay", "restore"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String text) {
                    try {
                        Log.i(TAG, "restore:" + text);

                        Gson gson = new Gson();
                        PurchaseOffer.Transaction[] data = gson.fromJson(text, PurchaseOffer.Transaction[].class);
                        if (_loader != null) _loader.onLoad(data);
                        return;
                    } catch(Exception e) {}
                    if( _loader != null ) _loader.onError( -1, null );
                }

                @Override
                public void onError(int code, Message message) {
                    if( _loader !=null) _loader.onError( code, message );
                }
        }, arr.toArray(new GooglePurchase[]{}));
    }

    /**
     * Converts the given purchases and posts them to the client endpoint, expecting one
     * transaction back. An exception in parsing or in the loader's onLoad leads to onError(-1,
     * null). A server error is passed on with its code and message.
     */
    public void notifyPayment(List<com.android.billingclient.api.Purchase> list, PurchaseOffer.Transaction.loadOne _loader ){
        ArrayList<GooglePurchase> arr = new ArrayList();
        Gson gson = new Gson();
        for( com.android.billingclient.api.Purchase p : list ){
            GooglePurchase purchase = gson.fromJson(p.getOriginalJson(), GooglePurchase.class);
            arr.add( purchase );
        }
        Log.i(TAG, "JSON:"+( new Gson().toJson(arr.toArray(new GooglePurchase[]{}))));

        DataSource.post( new String[]{"billing", "paysystem", "googleplay", "client"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String text) {
                    try{
                        Gson gson = new Gson();
                        PurchaseOffer.Transaction data = gson.fromJson(text, PurchaseOffer.Transaction.class);
                        if( _loader!=null){
                            _loader.onLoad(data);
                        }
                        return;
                    } catch(Exception e) {}
                    if( _loader != null ) _loader.onError( -1, null );
                }

                @Override
                public void onError(int code, Message message) {
                    if( _loader !=null) _loader.onError( code, message );
                }
        }, arr.toArray(new GooglePurchase[]{}));
    }

    /**
     * Gson target for the purchase JSON; each field binds to the JSON key named in its
     * SerializedName, and keys without a field are not kept.
     */
    public static class GooglePurchase extends JObject{
        @SerializedName("packageName")
        public String packageName;
        @SerializedName("productId")
        public String productId;
        @SerializedName("purchaseToken")
        public String purchaseToken;

        @SerializedName("autoRenewing")
        public boolean autoRenewing;
        @SerializedName("orderId")
        public String orderId;

        @SerializedName("acknowledged")
        public boolean acknowledged;
        @SerializedName("quantity")
        public int quantity;
        @SerializedName("purchaseTime")
        public long purchaseTime;
        @SerializedName("purchaseState")
        public int purchaseState;

        /**
         * Always 0, since these records carry no numeric id of their own.
         */
        @Override
        public long getId() {
            return 0;
        }
}

}
