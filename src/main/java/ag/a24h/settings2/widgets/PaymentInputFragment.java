package ag.a24h.settings2.widgets;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.H24tvButton;
import ag.a24h.widgets.KeyboardFragment;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Payment step that takes a number from the on-screen digit keyboard (an amount; the phone page
 * shows it as a phone number). "Next" pays with the card kept for renewal, "without card" pays
 * once; subclasses go on from pay().
 */
public class PaymentInputFragment extends Base24hFragment {
    public static final String TAG = PaymentInputFragment.class.getSimpleName();

    /**
     * The digits typed so far.
     */
    protected String value = "";
    /**
     * Most digits accepted.
     */
    protected int maxValue = 6;
    protected TextView valueShow;
    protected H24tvButton btnNext;
    protected TextView paymentAccess;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The keyboard in the layout reads its key set from the activity's intent: 1 = digits.
        if (getActivity() != null) getActivity().getIntent().putExtra("useNum", 1);
        mMainView = inflater.inflate(R.layout.fragment_payment_input, container, false);
        init();

        valueShow = mMainView.findViewById(R.id.value);
        paymentAccess = mMainView.findViewById(R.id.paymentAccess);
        btnNext = mMainView.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(v -> pay(true));
        mMainView.findViewById(R.id.btSubmitNoCard).setOnClickListener(v -> pay(false));

        // A price passed to the page is the amount to start from, in whole roubles rounded up.
        if (getActivity() != null) {
            float price = getActivity().getIntent().getFloatExtra("price", 0);
            if (price > 0) value = String.valueOf((int) Math.ceil(price));
        }
        showValue();
        return mMainView;
    }

    /**
     * Shows the value; "Next" is usable only with a non-zero amount.
     */
    protected void showValue() {
        valueShow.setText(value.isEmpty() ? "" : getString(R.string.settings_payment_input_value, value));
        boolean ready = !value.isEmpty() && Long.parseLong(value) > 0;
        btnNext.setEnabled(ready);
        btnNext.setFocusable(ready);
    }

    /**
     * Pays the value; all: keep the card for the renewal of the subscriptions.
     */
    protected void pay(boolean all) {
        Log.i(TAG, "pay:" + value + " subscribe:" + all);
        Metrics.event(all ? "pay_subscribe" : "pay_once", value.isEmpty() ? 0 : Long.parseLong(value));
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
                String digit = key.showValue();
                // Digits only, at most maxValue of them, and no leading zero.
                if (digit.length() == 1 && Character.isDigit(digit.charAt(0))
                        && value.length() < maxValue && !(value.isEmpty() && digit.equals("0")))
                    value += digit;
            }
            showValue();
        }
    }
}
