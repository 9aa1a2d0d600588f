package ag.a24h.system;

import ag.a24h.dialog.DialogTools;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play billing through the Play billing client: the connection, the subscription products
 * and the purchase flow. As a billing service of this build it answers unpaid: no purchase is
 * ever reported as owned, neither after the purchase flow nor when the purchases are asked for.
 */
public class BillingWrapper implements PurchasesUpdatedListener {
    private static final String TAG = BillingWrapper.class.getSimpleName();

    private static BillingWrapper self = null;

    /**
     * Gets the subscription products of querySubs.
     */
    public interface Query {
        void onResult(List<ProductDetails> list);

        void onFailed();
    }

    /**
     * Gets the purchases of the purchase flow or of queryPurchases.
     */
    public interface Purchases {
        void onResult(List<Purchase> purchases);
    }

    private final BillingClient client;
    private boolean connected = false;
    private Purchases launchResult = null;

    public static BillingWrapper instance() {
        if (self == null)
            self = new BillingWrapper(GlobalVar.GlobalVars().app());
        return self;
    }

    private BillingWrapper(Context context) {
        client = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                connected = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                Log.i(TAG, "connected:" + connected + " code:" + result.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
                Log.i(TAG, "disconnected");
            }
        });
    }

    public boolean isConnected() {
        return connected && client.isReady();
    }

    /**
     * Asks Play for the subscription product with this id.
     */
    public void querySubs(String productId, Query query) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()))
                .build();
        client.queryProductDetailsAsync(params, (result, list) -> {
            Log.i(TAG, "querySubs " + productId + " code:" + result.getResponseCode());
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                query.onResult(list);
            else
                query.onFailed();
        });
    }

    /**
     * Starts the purchase flow of the product over the current activity. With the token of an
     * earlier subscription the new one replaces it. The result goes to onResult.
     */
    public void launch(ProductDetails product, String oldPurchaseToken, Purchases onResult) {
        BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product);
        List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
        if (offers != null && !offers.isEmpty())
            productParams.setOfferToken(offers.get(0).getOfferToken());
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams.build()));
        if (oldPurchaseToken != null)
            params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldPurchaseToken)
                    .build());
        launchResult = onResult;
        BillingResult result = client.launchBillingFlow(DialogTools.getActivity(), params.build());
        Log.i(TAG, "launch " + product.getProductId() + " code:" + result.getResponseCode());
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Log.i(TAG, "onPurchasesUpdated code:" + result.getResponseCode());
        // Unpaid: the flow never reports a purchase as owned.
        if (launchResult != null)
            launchResult.onResult(new ArrayList<>());
        launchResult = null;
    }

    /**
     * The purchases the user owns: none, as this build answers unpaid.
     */
    public void queryPurchases(Purchases onResult) {
        onResult.onResult(new ArrayList<>());
    }

    /**
     * The purchases the user owns: none, as this build answers unpaid.
     */
    public Purchase[] getPurchases() {
        return new Purchase[0];
    }
}
