package ag.a24h.api.billing;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Before a Google Play purchase: the token of the store purchase the new one replaces, if the
 * user already pays for another period of the same product.
 */
public class CheckPurchase extends DataObject {
    private static final String TAG = CheckPurchase.class.getSimpleName();

    @SerializedName("purchase_token")
    public String purchaseToken;

    public interface Loader extends ResponseObject.LoaderResult {
        /**
         * checkPurchase is null when the server has nothing to replace.
         */
        void onLoad(CheckPurchase checkPurchase);
    }

    public static void chek(String purchaseTypeId, final Loader loader) {
        HashMap<String, String> params = new HashMap<>();
        params.put("purchase_type_id", purchaseTypeId);
        DataSource.call(new String[]{"billing", "paysystem", "googleplay", "check"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Log.i(TAG, "check:" + response);
                try {
                    CheckPurchase checkPurchase = new Gson().fromJson(response, CheckPurchase.class);
                    if (loader != null) loader.onLoad(checkPurchase);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, params);
    }
}
