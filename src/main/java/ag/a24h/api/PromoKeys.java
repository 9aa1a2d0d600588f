/*
 * Client calls for promo keys: check() asks the server whether a key is valid and whether it needs
 * confirmation, active() posts it for activation, and startGuestPayment() logs a page view and
 * shows a choice dialog to a guest. Both network calls send the key as a form parameter through
 * DataSource.post, parse the raw JSON reply with Gson into a nested result type, and report to a
 * loader that may be null.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.dialog.DialogTools;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.DialogInterface;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class PromoKeys extends DataObject {
    @SerializedName("key")
    public String key;

    /**
     * Reply of the check call, mapped from the JSON fields check, is_need_confirm and
     * confirmation_text.
     */
    public static class PromoKeysCheckResult extends DataObject {
        @SerializedName("check")
        public boolean check;
        @SerializedName("is_need_confirm")
        public boolean is_need_confirm;
        @SerializedName("confirmation_text")
        public String confirmation_text;

        public interface Result extends ResponseObject.LoaderResult {
            public void onLoad(PromoKeysCheckResult result);
        }

    }

    /**
     * Same onLoad shape as PromoKeysCheckResult.Result; check() takes the nested interface.
     */
    public interface Result extends ResponseObject.LoaderResult {
        public void onLoad(PromoKeysCheckResult result);
    }

    public static void check(final String key, final PromoKeysCheckResult.Result loader ) {
        HashMap<String, String> rParams = new HashMap<>();
        rParams.put("key", key);
        // Each outcome reaches the loader once: the parsed result, code -1 with a null message
        // when the JSON does not parse, or the server's code and message.
        DataSource.post(new String[]{"users","self","promokeys","check"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String response) {
                        try {
                            PromoKeysCheckResult promo_key = new Gson().fromJson(response, PromoKeysCheckResult.class);
                            if (loader!=null)  loader.onLoad(promo_key);
                        } catch (JsonSyntaxException e) {
                            if (loader!=null)  loader.onError(-1, null);
                        }                    }

                    @Override
                    public void onError(int code, Message msg) {
                        if (loader!=null)  loader.onError(code, msg);
                    }
                }, rParams);

    }

    /**
     * Reply of activation; promo_key comes back nested as a PromoKeys object.
     */
    public static class PromoKeysResult extends DataObject {
        @SerializedName("description")
        public String description;
        @SerializedName("activated_at")
        public String activated_at;
        @SerializedName("promo_key")
        public PromoKeys promo_key;
        @SerializedName("subscriptions")
        public Integer[] subscriptions;

        public interface Result extends ResponseObject.LoaderResult {
            public void onLoad(PromoKeysResult result);
        }

    }


    /**
     * A guest may not activate a promo key: offers to go on without it (choice 0) or to leave
     * (choice 1) and pay after signing in. Back closes the offer without a choice.
     */
    public static void startGuestPayment(String message, long id, DialogInterface.OnClickListener onClick) {
        // The page view goes through ag.counters.Metrics, not ag.a24h.api.Metrics, with the id as
        // its data; the choice labels come from the promo_key_guest string array.
        Metrics.page("promo_key_guest", id);
        DialogTools.select(message, Name.fromStrings(WinTools.getContext().getResources().getStringArray(R.array.promo_key_guest)), onClick);
    }

    /**
     * Posts the key to users/self/promokeys to activate it; the reply is parsed as
     * PromoKeysResult, with ids in subscriptions.
     */
    public static void active(String key, final  PromoKeysResult.Result loader ) {
        HashMap<String, String> rParams = new HashMap();
        rParams.put("key", key);
        DataSource.post(new String[]{"users","self","promokeys"},
                new ResponseObject.LoaderAll() {
                            @Override
                            public void onLoad(String response) {
                                try {
                                    // A parse failure reaches the loader as code -1 with a null
                                    // message, as in check().
                                    PromoKeysResult promo_key = new Gson().fromJson(response, PromoKeysResult.class);
                                    if (loader!=null)  loader.onLoad(promo_key);
                                } catch (JsonSyntaxException e) {
                                    if (loader!=null)  loader.onError(-1, null);
                                }
                            }

                    @Override
                    public void onError(int code, Message msg) {
                        if (loader!=null)  loader.onError(code, msg);
                            }
                        }, rParams);

    }


}
