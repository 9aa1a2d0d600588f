/*
 * Hosts a PhoneFragment that the layout declares as pay_phone_view and that is looked up through
 * the activity's fragment manager. onCreate sets it up with the pay form's title, the price, the
 * input mask, the minimum length and the user's stored number. A "phone_send" event on the bus,
 * while the fragment is active, hands the full number to pay. pay asks the server through the
 * user's first account. The input is switched off while the request runs and switched back on if
 * it fails. dismiss removes the fragment again, whether the dialog closes after a payment or
 * through Back.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.PhoneFragment;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.PayForms;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.Constants;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Payment of an amount by the phone's account: the user enters the phone number, the payment is
 * started on the server for that number and the operator asks the user to confirm it. Closed by
 * Back (cancel) or once the payment is started.
 */
public class PhoneDialog extends EventDialog {
    private static final String TAG = PhoneDialog.class.getSimpleName();

    protected PayForms payForms;
    protected float price;
    protected PhoneFragment phoneFragment;
    protected final String page = "settings_payment_phone";

    public PhoneDialog(EventsActivity activity) {
        super(activity);
    }

    /**
     * Returns this so that setters can be chained. payForms must be set before show(), because
     * onCreate reads its title once the fragment is found.
     */
    public PhoneDialog setPayForms(PayForms payForms) {
        this.payForms = payForms;
        return this;
    }

    /**
     * price stays 0 unless it is set; it is shown in the title and sent with the payment.
     */
    public PhoneDialog setPrice(float price) {
        this.price = price;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_leanback_pay_phone);
        initWindow();
        init();
        // The fragment belongs to the activity's fragment manager, not to the dialog. If it is not
        // found, the dialog shows without any setup, and phone_send is ignored.
        phoneFragment = (PhoneFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.pay_phone_view);
        if (phoneFragment != null) {
            phoneFragment.setTitleView(payForms.title,
                    WinTools.getContext().getString(R.string.settings_payment_phone_price, Constants.amount(price)));
            phoneFragment.setAcceptTitle(WinTools.getString(R.string.settings_auth_next));
            phoneFragment.setMask(WinTools.getString(R.string.phone_mask_show));
            phoneFragment.setMin(WinTools.getContext().getResources().getInteger(R.integer.app_auth_len_min));
            String phone = Users.user != null && Users.user.phone != null ? Users.user.phone : "";
            // Only the last ten characters are kept: for example, "+15550001111" (12 characters)
            // becomes "5550001111".
            if (phone.length() > 10) phone = phone.substring(phone.length() - 10);
            phoneFragment.setValue(phone);
            phoneFragment.setActive(true, true);
        }
    }

    @Override
    public void show() {
        Metrics.pageIndex(page);
        super.show();
    }

    @Override
    protected void onEvent(String event, long code, Intent data) {
        super.onEvent(event, code, data);
        // While a request runs the fragment is inactive, so a second phone_send is ignored until
        // the request fails.
        if ("phone_send".equals(event) && phoneFragment != null && phoneFragment.isActive())
            pay(phoneFragment.getFullValue());
    }

    /**
     * Starts the payment for the number on the server.
     */
    protected void pay(String phone) {
        phoneFragment.setActive(false, false);
        // Uses the first account of Users.user, so a user with at least one account must be loaded
        // by now.
        Users.user.accounts[0].loadPayInfoPhone(payForms, phone, price, new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(Users.Account.PayInfo payInfo) {
                GlobalVar.GlobalVars().info(new Message(new Message.Error(WinTools.getString(R.string.settings_payment_phone_sent))), 4);
                // On success the dialog is dismissed, which also removes the fragment.
                dismiss();
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
                // The error leaves the dialog open and switches the input back on, so the user can
                // correct the number and send it again.
                phoneFragment.setActive(true, true);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key down, before the fragment sees it, and it cancels, so isCancel()
        // reports true afterwards.
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            cancel();
            return true;
        }
        // All other keys go to the fragment first; the dialog handles only the keys that the
        // fragment does not take.
        if (phoneFragment != null && phoneFragment.dispatchKeyEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void dismiss() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.pay_phone_view);
        if (fragment != null)
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        super.dismiss();
    }
}
