package ag.a24h.Managers;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;
import ag.common.tools.GlobalVar;

import android.util.Log;

import java.util.HashMap;

/**
 * Gifts for new users: after sign-up the account may have got a subscription as a present. Each
 * place that offers gifts has its own manager (getInstance(key)); a gift is shown once per place.
 */
public class GiftManager extends Manager {
    private static final String TAG = GiftManager.class.getSimpleName();
    private static final HashMap<String, GiftManager> managers = new HashMap<>();

    /**
     * What to show for a gift.
     */
    public static class GiftTask {
        private final String key;
        private final long subscriptionId;

        GiftTask(String key, long subscriptionId) {
            this.key = key;
            this.subscriptionId = subscriptionId;
        }

        /**
         * True until the gift has been shown in this place.
         */
        public boolean isShow() {
            return GlobalVar.GlobalVars().getPrefLong(pref(), 0L) != subscriptionId;
        }

        public void shown() {
            GlobalVar.GlobalVars().setPrefLong(pref(), subscriptionId);
        }

        private String pref() {
            return "gift_" + key;
        }
    }

    public interface Check {
        void result(boolean success, Subscription subscription, GiftTask task);
    }

    protected final String key;

    protected GiftManager(String key) {
        this.key = key;
    }

    public static GiftManager getInstance(String key) {
        GiftManager manager = managers.get(key);
        if (manager == null) {
            manager = new GiftManager(key);
            managers.put(key, manager);
        }
        return manager;
    }

    /**
     * Looks for a subscription of the account that is a gift (type "gift"). success is false when
     * there is none or the subscriptions can't be loaded.
     */
    public void check(Check check) {
        Users.subscriptions(new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] subscriptions) {
                if (subscriptions != null)
                    for (Subscription subscription : subscriptions) {
                        if ("gift".equals(subscription.type)) {
                            Log.i(TAG, "gift: " + subscription.id);
                            check.result(true, subscription, new GiftTask(key, subscription.id));
                            return;
                        }
                    }
                check.result(false, null, null);
            }

            @Override
            public void onError(int code, Message message) {
                check.result(false, null, null);
            }
        });
    }
}
