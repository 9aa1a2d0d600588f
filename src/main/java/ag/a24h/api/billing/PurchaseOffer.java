/*
 * Models a billing offer and wraps the HTTP calls that create it, buy from it, open a payment
 * transaction on it and query the status of the offer or of a transaction. Each call posts to or
 * reads from DataSource under users/self. Each success callback parses the raw JSON string with
 * Gson into the matching model and passes it to the caller's loader. JsonSyntaxException and
 * IllegalStateException are reported as onError(-1, message), and HTTP errors are forwarded with
 * their status. call() yields an offer whose paysystems entries carry the data map that
 * transaction() and transactionSbol() post back as the request body.
 */
package ag.a24h.api.billing;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Period;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;

/**
 * Gson fills the fields from the JSON keys named in each SerializedName annotation, so renaming a
 * field in Java keeps the mapping but changing a key breaks it.
 */
public class PurchaseOffer extends DataObject {
    private   static final String TAG = "PurchaseOffer";


    @SerializedName("purchases")
    public Purchase[] purchases;

    /**
     * Returns true at the first purchase whose is_have_money_on_balance flag is set. It returns
     * false when purchases is null or empty, or when no purchase has the flag.
     */
    public boolean isHaveMoneyOnBalance(){
        if (purchases != null)
            for (Purchase p: purchases)
                if (p.isHaveMoneyOnBalance) return true;
        return false;
    }

    @SerializedName("offer_id")
    public int          id;

    /**
     * Widens the int offer_id to the long id that DataObject expects.
     */
    @Override
    public long getId() {
        return id;
    }

    @SerializedName("offer_status")
    public String       offerStatus;

    /**
     * Callback type that call() uses to deliver the parsed offer.
     */
    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(PurchaseOffer i);
    }

    /**
     * Status snapshot that status() parses. TransactionManager compares its status field with
     * "error" and "complete" to decide whether to keep polling.
     */
    public static class OfferStatus extends DataObject {

        public interface LoaderOne extends ResponseObject.LoaderResult {
            void onLoad(OfferStatus i);
        }

        @SerializedName("id")
        public long   id;

        @SerializedName("start_at")
        public Date   startAt;

        @SerializedName("status")
        public String status;

        @SerializedName("status_description")
        public String statusDescription;

        @SerializedName("version")
        public String version;

        @Override
        public long getId() {
            return id;
        }
    }

    /**
     * One purchasable item of the offer; getPurchases finds it by comparing its string id.
     */
    public class Purchase extends DataLongObject {
        @SerializedName("amount")
        public float amount;

        @SerializedName("description")
        public String description;

        @SerializedName("next_payment")
        public NextPayment nextPayment;
        @SerializedName("title")
        public String title;

        @SerializedName("ptype")
        public String pay_type;

        @SerializedName("short")
        public String shortDescription;

        /**
         * period and trialPeriod both use the shared Period model; isHaveTrial tells whether
         * trialPeriod applies.
         */
        @SerializedName("period")
        public Period  period;
        @SerializedName("trial_period")
        public Period  trialPeriod;


        @SerializedName("is_have_trial")
        public boolean isHaveTrial;

        @SerializedName("is_have_money_on_balance")
        public boolean isHaveMoneyOnBalance;
        @SerializedName("paymant_from_balance_message")
        public String  paymantFromBalanceMessage;




    }

    public class NextPayment extends DataLongObject {
        @SerializedName("next_pay_at")
        public Date nextPayAt;
        @SerializedName("amount")
        public float amount;
    }




    /**
     * A payment method offered for this offer. getId is fixed at 0, so instances are not told
     * apart by id.
     */
    public class PaySystems extends DataObject {
        @Override
        public long getId() {
            return 0;
        }

        @SerializedName("is_saved_card")
        public boolean    isSavedCard;

        @SerializedName("payform_shortname")
        public String     payFormShortName;

        @SerializedName("title")
        public String     title;

        @SerializedName("purchase_type_id")
        public String           purchaseTypeId;


        /**
         * purchase_type_id arrives as a string and is converted with DataLongObject.getLong.
         */
        public long getPurchaseTypeId() {
            return  DataLongObject.getLong(purchaseTypeId);
        }

        @SerializedName("description")
        public String     description;

        @SerializedName("name")
        public String     name;

        @SerializedName("button_text")
        public String     buttonText;

        @SerializedName("how_to_use")
        public String     howToUse;

        @SerializedName("how_to_use_packet")
        public String     howToUsePacket;

        /**
         * Typed model for the offer_id, purchase_type_id, paysystem name and version, is_trial and
         * payform_shortname keys.
         */
        public class Data extends DataObject {

            @SerializedName("offer_id")
            public int        id;

            @SerializedName("purchase_type_id")
            public String     purchase_type_id;

            @SerializedName("paysystem_name")
            public String     paysystemName;

            @SerializedName("paysystem_version")
            public String     paysystemVersion;

            @SerializedName("is_trial")
            public boolean    is_trial;

            @SerializedName("payform_shortname")
            public String     payFormShortName;


        }


        /**
         * Texts and button labels for a price-change dialog. Transaction reuses this type for the
         * same JSON key.
         */
        public class PriceChangeDialog extends DataObject {
            @SerializedName("title")
            public String  title;

            @SerializedName("message")
            public String  message;

            @SerializedName("btn_ok")
            public String  buttonOk;
            @SerializedName("btn_cancel")
            public String  buttonCancel;
        }
        @SerializedName("price_change_dialog")
        public PriceChangeDialog priceChangeDialog;


        /**
         * Kept as a raw map so the keys the server sends are posted back unchanged as the body of
         * transaction() and transactionSbol().
         */
        @SerializedName("data")
        public HashMap<String,Object> data;

    }


    @SerializedName("paysystems")
    public PaySystems[] paySystems;




    /**
     * Linear scan that returns the first purchase whose string id equals stringId, or null when
     * none matches. equals is called on the purchase's id.
     */
    public Purchase getPurchases(String stringId){
        for(Purchase p:purchases)
            if (p.getStringId().equals(stringId)) return p;
        return null;
    }

    /**
     * equals is called on the argument, so a paysystem with a null payFormShortName never matches.
     * Returns the first match or null.
     */
    public PaySystems paySystemExist(String payFormShortName){
        for(PaySystems p:paySystems)
            if (payFormShortName.equals(p.payFormShortName)) return p;
        return null;
    }




    /**
     * GET request on users/self/purchases_offer/{offerId}, parsed into OfferStatus. It takes an
     * offer id, for example 42 gives the path segment "42".
     */
    public static void status(long offerId, final OfferStatus.LoaderOne loader){
        DataSource.call(new String[]{"users","self","purchases_offer",String.valueOf(offerId)}, new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String r) {
                Log.i(TAG,"purchases_offer: " + r);
                try {
                    Gson gson = new Gson();
                    OfferStatus o = gson.fromJson(r, OfferStatus.class);
                    loader.onLoad(o);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    e.printStackTrace();
                    if (loader != null) loader.onError(-1,new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int httpStatus, Message e) {
                Log.i(TAG,"purchases_offer: error" + ((e==null)?"null":e.getMessage()));
                loader.onError(httpStatus,e);
            }
        },null);
    }

    /**
     * Creates an offer for purchase_type_id by POSTing to users/self/purchases_offer. The request
     * also sends offer_version and paysystem_version, both read from app string resources, so the
     * server receives the client's version strings with every request.
     */
    public static void call(String purchase_type_id, final LoaderOne loader){
        HashMap<String,Object> data = new HashMap<String, Object>();
        data.put("purchase_type_id",purchase_type_id);
        data.put("offer_version", WinTools.getString(R.string.offer_version));
        data.put("paysystem_version", WinTools.getString(R.string.paysystem_version));

        Log.i(TAG,"purchases_offer purchase_type_id: " + purchase_type_id);


        DataSource.post(new String[]{"users","self","purchases_offer"}, new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String r) {
                Log.i(TAG,"purchases_offer: " + r);
                try {
                    Gson gson = new Gson();
                    PurchaseOffer o = gson.fromJson(r, PurchaseOffer.class);
                    loader.onLoad(o);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    e.printStackTrace();
                    if (loader != null) loader.onError(-1,new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int httpStatus, Message e) {
                Log.i(TAG,"purchases_offer: error" + ((e==null)?"null":e.getMessage()));
                loader.onError(httpStatus,e);
            }
        },data,true);
    }

    /**
     * POSTs to users/self/purchases, sending the paysystem_name argument under the
     * purchase_type_id key. The reply is parsed as a v3 UserPurchase.
     */
    public  void  pay(String paysystem_name, final ag.a24h.api.v3.Purchase.UserPurchase.LoaderOne loader){
        HashMap<String,Object> data = new HashMap<String,Object>();

        data.put("purchase_type_id",paysystem_name);
        // account_id is added only when there is both a current user and an account. Otherwise the
        // body holds purchase_type_id alone.
        if (Users.user != null)
            if (Users.user.getAccount() != null)  data.put("account_id", Users.user.getAccount().id);

        DataSource.post(new String[]{"users", "self", "purchases"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String r) {
                try {
                    Gson gson = new Gson();

                    Log.i(TAG,"r: " + r);

                    ag.a24h.api.v3.Purchase.UserPurchase o = gson.fromJson(r, ag.a24h.api.v3.Purchase.UserPurchase.class);

                    Log.i(TAG,"purchases_offer: " + r);

                    loader.onLoad(o);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    e.printStackTrace();
                    if (loader != null) loader.onError(-1,new Message(new Message.Error(e.getMessage())));
                }
            }
            @Override
            public void onError(int httpStatus, Message e)    {
                loader.onError(httpStatus,e);
            }
        },(Object) data);
    }


    /**
     * Delegates to the three-argument form, passing null data.
     */
    public  void  transaction(PaySystems i, final Transaction.loadOne loader) {transaction(i,loader, null);}

    /**
     * POSTs the chosen paysystem's data map to users/self/purchases_offer/transaction and parses
     * the reply as a Transaction. IllegalArgumentException is caught as well as the two Gson
     * exceptions and goes the same onError(-1, message) path.
     */
    public  void  transaction(PaySystems i, final Transaction.loadOne loader, HashMap<String, Object> data) {
        DataSource.post(new String[]{"users", "self", "purchases_offer", "transaction"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String r) {
                try {
                    Log.i(TAG,"transaction: " + r);

                    Gson gson = new Gson();
                    Transaction o = gson.fromJson(r, Transaction.class);
                    Log.i(TAG,r);

                    loader.onLoad(o);
                } catch (JsonSyntaxException | IllegalStateException | IllegalArgumentException e) {
                    e.printStackTrace();
                    if (loader != null) loader.onError(-1,new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int httpStatus, Message e) {
                loader.onError(httpStatus,e);
            }

        },(Object) i.data);
    }

    /**
     * Same endpoint and body as transaction(), but the reply is parsed into the TransactionSbol
     * wrapper. That wrapper nests the transaction and carries invoice_id as a string.
     */
    public  void  transactionSbol(PaySystems i, final TransactionSbol.loadOne loader) {
        DataSource.post(new String[]{"users", "self", "purchases_offer", "transaction"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String r) {
                try {
                    Log.i(TAG,"transaction: " + r);

                    Gson gson = new Gson();
                    TransactionSbol o = gson.fromJson(r, TransactionSbol.class);
                    Log.i(TAG,r);

                    loader.onLoad(o);
                } catch (JsonSyntaxException | IllegalStateException | IllegalArgumentException e) {
                    e.printStackTrace();
                    if (loader != null) loader.onError(-1,new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int httpStatus, Message e) {
                loader.onError(httpStatus,e);
            }

        },(Object) i.data);
    }



    /**
     * Result of Transaction.info(): amount and status of one transaction.
     */
    public static class TransactionInfo extends DataLongObject {

        public interface loadOne extends ResponseObject.LoaderResult {
            void onLoad(TransactionInfo i);
        }
        @SerializedName("amount")
        public float  amount;

        @SerializedName("status")
        public String status;

        @SerializedName("status_description")
        public String statusDescription;

    }

    /**
     * One payment transaction. Its string id is the server's transaction_id, and
     * TransactionManager queues instances of it for polling.
     */
    public static class Transaction extends DataLongObject {

        public interface load extends ResponseObject.LoaderResult {
            void onLoad(Transaction[] i);
        }
        public interface loadOne extends ResponseObject.LoaderResult {
            void onLoad(Transaction i);
        }

        @SerializedName("transaction_id")
        public String transactionId;

        /**
         * Cache for getTransactionId. It stays null until the first successful call.
         */
        private Long transactionIdValue;
        /**
         * Gives the numeric id. A null or "-1" string id gives -1 and "-2" gives -2, and both are
         * cached. Any other id is parsed as an unsigned decimal, for example "12345" gives 12345L.
         * Long.parseUnsignedLong is used on Android O and later, and the parseUnsignedLong helper
         * on older versions. A NumberFormatException returns -1 without caching, so the next call
         * parses the id again.
         */
        public long getTransactionId() {
            try {
                if (transactionIdValue == null) {
                    if (getStringId() == null || getStringId().equals("-1") || getStringId().equals("-2")) {
                        transactionIdValue = (getStringId() == null || getStringId().equals("-1"))?-1L:-2L;
                    } else
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        transactionIdValue = Long.parseUnsignedLong(transactionId);
                    else
                        transactionIdValue = parseUnsignedLong(transactionId);
                }
                return transactionIdValue;
            } catch (NumberFormatException e){
                e.printStackTrace();
                return -1;
            }
        }
        /**
         * Returns transaction_id so the string-id comparisons and the info() URL use the server's
         * transaction id.
         */
        @Override
        public String getStringId() {
            return transactionId;
        }


        @SerializedName("price_change_dialog")
        public PaySystems.PriceChangeDialog priceChangeDialog;

        @SerializedName("invoice_id")
        public long invoice_id;

        @SerializedName("qrcode_ur")
        public String   qrcodeUrl;

        @SerializedName("full_url")
        public String   fullUrl;

        @SerializedName("status_description")
        public String   statusDescription;


        /**
         * GET request on users/self/transactions/{transaction_id} with an empty parameter map,
         * parsed into TransactionInfo. Any exception, including a missing status, reaches the
         * loader as onError(-1, null), with no message.
         */
        public void info(final TransactionInfo.loadOne loader){
            HashMap<String, String> data = new HashMap<>();
            DataSource.call(new String[]{"users", "self", "transactions", getStringId()},
                    new ResponseObject.LoaderAll() {

                @Override
                public void onLoad(String r) {
                    try {
                        Gson gson = new Gson();
                        TransactionInfo transactionInfo = gson.fromJson(r, TransactionInfo.class);

                        // "pre_complete" is reported as "in_progress", so callers see one waiting
                        // state for both.
                        if (transactionInfo.status.equals("pre_complete")) transactionInfo.status = "in_progress";
                        if (loader != null) loader.onLoad(transactionInfo);
                    } catch (Exception e) {
                        if (loader != null) loader.onError(-1,null);
                    }
                }

                @Override
                public void onError(int httpStatus, Message e) {
                    if (loader != null) loader.onError(httpStatus,e);
                 }

            }, data);
        }




    }

    /**
     * Reply of transactionSbol(): the created transaction plus an invoice id kept as a string.
     */
    public static class TransactionSbol extends DataLongObject {

        public interface loadOne extends ResponseObject.LoaderResult {
            void onLoad(TransactionSbol i);
        }


        @SerializedName("transaction")
        public Transaction transaction;

        @SerializedName("invoice_id")
        public String invoice_id;

    }

}
