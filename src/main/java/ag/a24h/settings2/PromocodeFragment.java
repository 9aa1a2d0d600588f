package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.PromoKeys;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.KeyboardFragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * Promo code page (4): the code is typed on the on-screen keyboard and checked with the server.
 * A code that needs the user's consent goes to the confirmation page (401); any other valid code
 * is activated at once and the result page follows: done (411) or failed (412).
 */
public class PromocodeFragment extends Base24hFragment {
    private static final String TAG = PromocodeFragment.class.getSimpleName();
    /**
     * Longest code accepted.
     */
    private static final int MAX_LENGTH = 32;

    private String value = "";
    private TextView valueShow;
    private View btnNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The keyboard in the layout reads its key set from the activity's intent: 3 = the full
        // latin keyboard with digits, in capitals.
        if (getActivity() != null) {
            getActivity().getIntent().putExtra("useNum", 3);
            getActivity().getIntent().putExtra("shift", true);
        }
        mMainView = inflater.inflate(R.layout.fragment_promocode, container, false);
        init();
        valueShow = mMainView.findViewById(R.id.value);
        btnNext = mMainView.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(v -> check());
        showValue();
        return mMainView;
    }

    private void showValue() {
        valueShow.setText(value);
        btnNext.setEnabled(!value.trim().isEmpty());
        btnNext.setFocusable(!value.trim().isEmpty());
    }

    @Override
    protected void onEvent(String event, long code, Intent data) {
        super.onEvent(event, code, data);
        if ("inputKey".equals(event)) {
            KeyboardFragment.KeyView key = (KeyboardFragment.KeyView) data.getSerializableExtra("obj");
            if (key == null) return;
            if (key.code == KeyEvent.KEYCODE_DEL) {
                if (value.length() > 0) value = value.substring(0, value.length() - 1);
            } else {
                // Code 0 is the keyboard without shift: the key as shown; otherwise in capitals.
                String k = code == 0 ? key.showValue() : key.showValue().toUpperCase(Locale.ROOT);
                if ((value + k).length() <= MAX_LENGTH) value += k;
            }
            showValue();
        }
    }

    private void check() {
        final String key = value.trim();
        if (key.isEmpty()) return;
        Metrics.event("promo_code_check", key.length());
        PromoKeys.check(key, new PromoKeys.PromoKeysCheckResult.Result() {
            @Override
            public void onLoad(PromoKeys.PromoKeysCheckResult result) {
                if (result == null || !result.check) {
                    fail(PromocodeFragment.this, null);
                } else if (result.is_need_confirm) {
                    if (getActivity() == null) return;
                    Intent intent = new Intent(getActivity(), Settings2Activity.class);
                    intent.putExtra("page", 401);
                    intent.putExtra("key", key);
                    intent.putExtra("confirmation_text", result.confirmation_text);
                    startActivityForResult(intent, 100);
                } else {
                    activate(PromocodeFragment.this, key);
                }
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "check error:" + code);
                fail(PromocodeFragment.this, message);
            }
        });
    }

    /**
     * Activates the code and opens the page of the result.
     */
    static void activate(final Base24hFragment fragment, String key) {
        PromoKeys.active(key, new PromoKeys.PromoKeysResult.Result() {
            @Override
            public void onLoad(PromoKeys.PromoKeysResult result) {
                if (fragment.getActivity() == null) return;
                Intent intent = new Intent(fragment.getActivity(), Settings2Activity.class);
                intent.putExtra("page", 411);
                intent.putExtra("description", result == null ? "" : result.description);
                // The metric of the done page carries the first subscription the code gave.
                intent.putExtra("key_id", result != null && result.subscriptions != null && result.subscriptions.length > 0
                        ? result.subscriptions[0] : 0);
                fragment.startActivityForResult(intent, 100);
            }

            @Override
            public void onError(int code, Message message) {
                fail(fragment, message);
            }
        });
    }

    /**
     * Opens the failure page with the server's message, if any. A guest gets the server's offer to
     * sign in instead.
     */
    static void fail(Base24hFragment fragment, Message message) {
        if (fragment.getActivity() == null) return;
        String text = "";
        if (message != null && message.error != null && message.error.message != null)
            text = message.error.message;
        Intent intent = new Intent(fragment.getActivity(), Settings2Activity.class);
        intent.putExtra("page", 412);
        intent.putExtra("message", text);
        intent.putExtra("guest", message != null && "Promo_key_for_guest_not_allowed".equals(message.error_code)
                && Users.user != null && Users.user.is_guest);
        fragment.startActivityForResult(intent, 100);
    }
}
