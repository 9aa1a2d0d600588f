package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.PayForms;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.PhoneDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * Payment by the phone's account where the operator sends an SMS to confirm: after the number is
 * entered the payment is started and the dialog says to answer the SMS.
 */
public class PhoneSMSDialog extends PhoneDialog {

    public PhoneSMSDialog(EventsActivity activity) {
        super(activity);
    }

    @Override
    public PhoneSMSDialog setPayForms(PayForms payForms) {
        super.setPayForms(payForms);
        return this;
    }

    @Override
    public PhoneSMSDialog setPrice(float price) {
        super.setPrice(price);
        return this;
    }

    @Override
    protected void pay(String phone) {
        phoneFragment.setActive(false, false);
        Users.user.accounts[0].loadPayInfoPhone(payForms, phone, price, new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(Users.Account.PayInfo payInfo) {
                BaseDialog.alertOk(payForms.title, WinTools.getString(R.string.settings_payment_phone_sms),
                        WinTools.getString(R.string.dialog_ok), BaseDialog.ConfirmOkAction(null)).show();
                dismiss();
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
                phoneFragment.setActive(true, true);
            }
        });
    }
}
