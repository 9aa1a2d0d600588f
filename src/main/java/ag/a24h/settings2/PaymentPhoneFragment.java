/*
 * Phone-number entry step for paying by phone, built on PaymentInputFragment's input view. It
 * prefills the number from the user's profile, shows it through a +7 mask, and enables Next only
 * once ten digits are present. pay forwards the purchase extras and the entered digits to a new
 * Settings2Activity on page 320.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.settings2.widgets.PaymentInputFragment;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PaymentPhoneFragment extends PaymentInputFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        value = Users.user.phone;

        // A stored phone longer than 10 characters loses its first character. For example,
        // 71234567890 becomes 1234567890, the ten digits the +7 mask expects.
        if (value.length() > 10) {
            showValue();
            value = value.substring(1);
            btnNext.requestFocus();
        }
        maxValue = 11;
        if (mMainView != null) {
            TextView title = mMainView.findViewById(R.id.title);
            title.setText(R.string.settings_payment_sbol);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMainView.findViewById(R.id.buttons).getLayoutParams();
            params.setMargins(0, GlobalVar.scaleVal(70), 0, 0);
            showValue();
        }

        return mMainView;
    }

    @Override
    protected void showValue() {
        // Next is enabled and focusable only with 10 or more characters, so a partial number can't
        // be submitted and focus lands on Next only once it is usable.
        btnNext.setEnabled(value.length() >= 10);
        btnNext.setFocusable(value.length() >= 10);
        if (btnNext.isFocusable()) btnNext.requestFocus();

        String val = GlobalVar.maskedText2("+7 (000) 000-00-00", value);
        valueShow.setText(val);
    }

    @Override
    protected void pay(boolean add) {
        super.pay(add);
        if (getActivity() != null) {
            DataObject obj = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
            if (obj != null)
                if (obj instanceof Channel.QuickPackets)
                    Log.i(TAG, "Packet:" + ((Channel.QuickPackets) obj).getTitle());
            // Price, payForms and packet are copied from this activity's intent under the same
            // keys, so the next page sees the same purchase.
            float price = getActivity().getIntent().getFloatExtra("price", 0);
            Intent intent = new Intent(getActivity(), Settings2Activity.class);
            intent.putExtra("page", 320);
            intent.putExtra("price", price);
            intent.putExtra("payForms", getActivity().getIntent().getSerializableExtra("payForms"));
            intent.putExtra("packet", getActivity().getIntent().getSerializableExtra("packet"));
            // Only the digits after the country code are sent; the +7 prefix is not part of value.
            intent.putExtra("phone", value);
            startActivityForResult(intent, 100);
        }
    }

}
