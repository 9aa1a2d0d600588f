/*
 * Extends the payment input screen. It reads the account's payment forms from the "payment" intent
 * extra, adjusts the layout to them, and when paying opens Settings2Activity on the page that fits
 * them.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.settings2.widgets.PaymentInputFragment;
import ag.a24h.widgets.H24tvButton;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class PaymentAmountFragment extends PaymentInputFragment {
    private Users.Account.PayForms payForms;

    @Override
    protected void pay(boolean all) {
        super.pay(all);

        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), Settings2Activity.class);
        // Forms with a phone go to page 302, missing forms go to page 304, and forms without a
        // phone go to page 303.
        if (payForms != null && payForms.hasPhone())
            intent.putExtra("page", 302);
        else if (payForms == null)
            intent.putExtra("page", 304);
        else
            intent.putExtra("page", 303);

        // An empty amount becomes "0", so Float.valueOf gets a number instead of throwing
        // NumberFormatException on "".
        if (value.isEmpty()) value = "0";
        intent.putExtra("payForms", payForms);
        intent.putExtra("payment_subscribe", all);
        intent.putExtra("price", Float.valueOf(value));
        // The packet is forwarded from this activity's own intent, along with the forms, the
        // subscribe flag and the amount.
        intent.putExtra("packet", getActivity().getIntent().getSerializableExtra("packet"));
        startActivityForResult(intent, 100);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = super.onCreateView(inflater, container, savedInstanceState);

        if (getActivity() != null) {
            payForms = (Users.Account.PayForms) getActivity().getIntent().getSerializableExtra("payment");
            H24tvButton buttonNoCard = mMainView.findViewById(R.id.btSubmitNoCard);
            // With no forms, or forms with a phone, the buttons only get a top margin scaled from
            // 120. Otherwise the payment-access notice is shown as HTML, and the no-card button is
            // made visible and focusable.
            if (payForms == null || payForms.hasPhone()) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMainView.findViewById(R.id.buttons).getLayoutParams();
                params.setMargins(0, GlobalVar.scaleVal(120), 0, 0);
            } else {
                paymentAccess.setVisibility(View.VISIBLE);
                Spanned spanned = Html.fromHtml(getString(R.string.settings_payment_access));
                paymentAccess.setText(spanned);
                buttonNoCard.setVisibility(View.VISIBLE);
                buttonNoCard.setFocusable(true);
            }
        }
        return mMainView;
    }

}
