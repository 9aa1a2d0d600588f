package ag.a24h.api.v3;

import ag.a24h.api.Message;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.models.system.Period;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A product of the purchase model (providers that sell purchases instead of packets), with the
 * user's state of it: the actions the user may take and the subscription when it is bought.
 */
public class Purchase extends PayProduct {
    private static final String TAG = Purchase.class.getSimpleName();

    /** path of the agreement file */
    @SerializedName("agreement")
    public String agreement;

    @SerializedName("is_trial")
    public boolean isTrial;

    @SerializedName("trial_amount")
    public float trialAmount;

    @SerializedName("trial_period")
    public Period trialPeriod;

    /** product id of the purchase in the app store */
    @SerializedName("store_id")
    public String storeId;

    @SerializedName("user_purchase")
    public UserPurchase userPurchase;

    /** what the user may do now: "can_subscribe", "can_unsubscribe", "can_enable_renew", "info" */
    @SerializedName("actions")
    String[] actions;

    @SerializedName("subscription")
    Subscription subscription;

    public boolean existAction(String action) {
        if (actions != null) {
            for (String a : actions) {
                if (a.equals(action))
                    return true;
            }
        }
        return false;
    }

    /**
     * The first action, or "" when there is none.
     */
    public String getAction() {
        return (actions == null || actions.length == 0 || actions[0] == null) ? "" : actions[0];
    }

    public Subscription getSubscription() {
        return subscription;
    }

    /**
     * Bought: the user has a subscription and may not subscribe again.
     */
    public boolean isPayed() {
        return subscription != null && !existAction("can_subscribe");
    }

    /**
     * The purchases the provider sells, each with the user's state of it.
     */
    public static void load(final Loader loader) {
        DataSource.call(new String[]{"purchases"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    Purchase[] purchases = new Gson().fromJson(response, Purchase[].class);
                    if (loader != null) loader.onLoad(purchases);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Purchase[] purchases);
    }

    /**
     * The periods this purchase can be paid for, each with its purchase types.
     */
    public void periods(final PurchasePeriod.Loader loader) {
        Log.i(TAG, "periods:" + id);
        DataSource.call(new String[]{"purchases", String.valueOf(id), "periods"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    PurchasePeriod[] periods = new Gson().fromJson(response, PurchasePeriod[].class);
                    if (loader != null) loader.onLoad(periods);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * The user's subscription to a purchase.
     */
    public static class Subscription extends DataObject {
        @SerializedName("next_pay_at")
        public Date nextPayAat;

        @SerializedName("end_at")
        public Date endAt;
    }

    /**
     * One way to pay for a purchase: its amount and period, and where it is sold.
     */
    public static class PurchaseType extends DataLongObject {
        @SerializedName("amount")
        public float amount;

        @SerializedName("period")
        public Period periodHuman;

        @SerializedName("store_sources")
        public StoreSource[] storeSources;
    }

    public static class StoreSource extends DataObject {
        @SerializedName("store_source")
        public Store store_source;

        /** the product id in that store */
        @SerializedName("external_id")
        public String externalId;

        public static class Store extends DataObject {
            /** e.g. "google_play" */
            @SerializedName("name")
            public String name;
        }
    }

    public static class PurchasePeriod extends DataObject {
        @SerializedName("purchase_types")
        public PurchaseType[] purchasesType;

        /**
         * The purchase type to offer for this period, the first one.
         */
        public PurchaseType get() {
            return purchasesType[0];
        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(PurchasePeriod[] periods);
        }
    }

    /**
     * A purchase the user has made, answered by users/self/purchases.
     */
    public static class UserPurchase extends DataLongObject {
        @SerializedName("purchase_type")
        public PurchaseType purchaseType;

        public interface LoaderOne extends ResponseObject.LoaderResult {
            void onLoad(UserPurchase userPurchase);
        }
    }
}
