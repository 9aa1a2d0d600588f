/*
 * Runs a payment by phone and shows its progress. onCreateView prefixes the phone extra with +7
 * and asks the first account for pay info from the payForms and price extras. showResult then
 * polls the transaction every 5 seconds, showing the transaction id, price, masked phone and a
 * support contact while it is in progress. The checkProcess flag, cleared in onDetach, stops the
 * polling. A complete status shows the success view and subscribes the user to the purchased
 * packet, reporting pay_state in the activity result; an error status or a failed request shows
 * the failure view.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class PaymentProcessFragment extends Base24hFragment {

    private Users.Account.PayInfo payInfo;
    private TextView mMessage;
    private float price;
    /**
     * Cleared in onDetach. showResult checks it before each request and again when the response
     * arrives, so no poll is scheduled after the fragment leaves.
     */
    private boolean checkProcess = true;
    private String phone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_payment_process, container, false);
        mMessage = mMainView.findViewById(R.id.messageText);
        mMainView.findViewById(R.id.settings_cancel).setOnClickListener(v -> {
            if (getActivity() != null) getActivity().finish();
        });

        if (getActivity() != null) {
            // Default result with no data, so leaving before a payment completes returns
            // hide_dialog without pay_state.
            getActivity().setResult(ActivityResult.hide_dialog.index());

            price = getActivity().getIntent().getFloatExtra("price", 0);
            // The phone extra holds the digits without the country code. The request is sent with
            // +7 in front, and showResult strips it again with substring(2) for display.
            phone = "+7"+getActivity().getIntent().getStringExtra("phone");

            Users.Account.PayForms payForms = (Users.Account.PayForms) getActivity().getIntent().getSerializableExtra("payForms");
            // Without a payForms extra no request is made and no polling starts.
            if (payForms != null) {
                Users.user.accounts[0].loadPayInfoPhone(payForms, phone, price, new Users.Account.PayInfo.load() {
                    @Override
                    public void onLoad(Users.Account.PayInfo obj) {
                        payInfo = obj;
                        Log.i(TAG, "url:" + payInfo.full_url);
                        showResult();
                    }

                    @Override
                    public void onError(int code, Message error) {
                        // With no server message a fixed fallback text is shown; otherwise the
                        // server's own message is shown.
                        if (error == null)
                            showFail("Ошибка платежа. Попробуйте позже");
                        else
                            showFail(error.error.message);
                    }
                });
            }
        }
        return mMainView;
    }

    /**
     * Logs a metrics event, replaces the loader with the warning icon, shows the given text and
     * relabels the cancel button, which still only closes the activity.
     */
    private void showFail(String error) {
        Metrics.event("settings_payment_process_fail", 0);
        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
        ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.warning));
        mMessage.setText(error);
        ((Button) mMainView.findViewById(R.id.settings_cancel)).setText(R.string.settings_payment_ok);
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);

    }

    /**
     * Shows the success view, then subscribes the user to the purchased packet and reports the
     * outcome through the activity result.
     */
    private void showOk() {
        Metrics.event("settings_payment_process_ok", 0);
        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);

        mMessage.setText(getString(R.string.payment_phone_message_ok, price));
        ((Button) mMainView.findViewById(R.id.settings_cancel)).setText(R.string.settings_payment_ok);
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);

        if (getActivity() != null) {
            DataObject obj = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
            if (obj != null) {
                final Subscription.Packet[] packets;
                // A Channel.QuickPackets extra contributes all of its packets; any other extra is
                // cast to a single Subscription.Packet and wrapped in a one-element array.
                if (obj instanceof Channel.QuickPackets)
                    packets = ((Channel.QuickPackets) obj).packets;
                else {
                    packets = new Subscription.Packet[]{(Subscription.Packet) obj};
                }
                Intent returnIntent = new Intent();
                Users.subscribes(packets, new Subscription.Loader() {
                    @Override
                    public void onLoad(Subscription[] obj) {
                        // pay_state 1 is set before the attachment check, and the result is set
                        // again after DataMain reloads its light data, whether the reload succeeds
                        // or fails.
                        returnIntent.putExtra("pay_state", 1);
                        if (getActivity() == null) return;
                        getActivity().setResult(ActivityResult.hide_dialog.index(), returnIntent);
                        DataMain.instance().loadLightData(new DataMain.Loader() {
                            @Override
                            public void onLoad() {
                                if (getActivity() != null)
                                    getActivity().setResult(ActivityResult.hide_dialog.index(), returnIntent);
                            }

                            @Override
                            public void onInfo(String info) {
                                GlobalVar.GlobalVars().action("showAlertInfo", 0, new Message(new Message.Error(info)));
                            }

                            @Override
                            public void onError(int code, Message error) {
                                if (getActivity() != null)
                                    getActivity().setResult(ActivityResult.hide_dialog.index(), returnIntent);
                            }
                        });
                    }

                    @Override
                    public void onError(int code, Message error) {
                        // On subscription failure pay_state is 2. The success view already on
                        // screen switches to the warning icon, and the server text, if any,
                        // replaces the success message.
                        returnIntent.putExtra("pay_state", 2);
                        if (getActivity() != null) {
                            getActivity().setResult(ActivityResult.hide_dialog.index(), returnIntent);
                            ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.warning));
                            if (error != null)
                                mMessage.setText(error.error.message);
                        }
                    }
                });
            }
        }
    }

    // polls the transaction status every 5 seconds while it is in progress
    private void showResult() {
        // Also checked here because a delayed poll can fire after the fragment is detached.
        if (!checkProcess) return;
        payInfo.transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction obj) {
                Log.i(TAG, "url:" + obj.status);
                if (!checkProcess) return;
                if (obj.status.equals("in_progress")) {
                    // Each in_progress response schedules one more poll 5000 ms later and
                    // refreshes the progress text.
                    new Handler().postDelayed(() ->
                            showResult(), 5000);
                    mMessage.setVisibility(View.VISIBLE);
                    // The support contact is the provider's phone when it is set, otherwise its
                    // email.
                    String email = Users.user.provider.landing.support.email;
                    String contact;
                    if (Users.user.provider.landing.support.phone != null)
                        contact = Users.user.provider.landing.support.phone;
                    else
                        contact = email;
                    // phone.substring(2) drops the +7 added in onCreateView, so the mask receives
                    // the ten digits again.
                    String text = getString(R.string.payment_phone_message, obj.id, price, GlobalVar.maskedText2("+7 (000) 000-00-00", phone.substring(2)),
                            contact);
                    mMessage.setText(text);
                }
                if (obj.status.equals("complete")) {
                    showOk();
                }
                if (obj.status.equals("error")) {
                    showFail(getString(R.string.payment_phone_message_error));
                }
            }

            @Override
            public void onError(int code, Message error) {
                // A failed poll only reports the error; no further poll is scheduled, so the
                // screen keeps its last state.
                GlobalVar.GlobalVars().error(error, 4L);
            }
        });
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the polling loop: any pending or in-flight showResult returns without scheduling
        // another request.
        checkProcess = false;
    }
}
