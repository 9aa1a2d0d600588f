/*
 * Pays with the user's first linked card and waits for the outcome. onCreateView requests pay info
 * for that card and the price extra through the first account. showResult then polls the returned
 * transaction until its status leaves in_progress. A complete status swaps the loader for a
 * success message quoting the price and relabels the button; an error status shows a warning icon
 * and an error message.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class PaymentLinkedCardFragment extends Base24hFragment {
    private Users.Account.PayInfo payInfo;
    private TextView mMessage;
    private float price;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_payment_linked_card, container, false);
        init();
        mMessage = mMainView.findViewById(R.id.messageText);
        mMainView.findViewById(R.id.settings_cancel).setOnClickListener(v -> {
            if (getActivity() != null) getActivity().finish();
        });

        if (getActivity() != null) {
            // Sets the default result before any request, so closing early still returns
            // hide_dialog without data.
            getActivity().setResult(ActivityResult.hide_dialog.index());

            // Defaults to 0 when the launching intent carries no price; the value is both charged
            // and quoted in the success text.
            price = getActivity().getIntent().getFloatExtra("price", 0);

            // Always uses the first linked card and the first account.
            Users.Card card = Users.cards[0];
            Users.user.accounts[0].loadPayInfoLink(card.id, price, new Users.Account.PayInfo.load() {
                @Override
                public void onLoad(Users.Account.PayInfo obj) {
                    payInfo = obj;
                    Log.i(TAG, "url:" + payInfo.full_url);
                    showResult();
                }

                @Override
                public void onError(int code, Message error) {
                    GlobalVar.GlobalVars().error(error, 4L);
                }
            });
        }
        return mMainView;
    }

    /**
     * Hides the loader and reuses the done image for the warning icon; the top padding places the
     * text below that image.
     */
    private void showError() {
        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
        ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.warning));

        String text = getString(R.string.payment_phone_message_error);
        mMessage.setText(text);
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
    }

    private void showOk() {
        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);

        // The price is formatted into the success string, and the cancel button is relabelled but
        // still only closes the activity.
        mMessage.setText(getString(R.string.payment_phone_message_ok, price));
        ((Button) mMainView.findViewById(R.id.settings_cancel)).setText(R.string.settings_payment_ok);
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
    }

    // polls the transaction status every 5 seconds while it is in progress and the screen is open
    private void showResult() {
        // Each call fetches the status once. in_progress schedules the next call 5000 ms later on
        // a new Handler, and any other status ends the loop. If the fragment is detached when a
        // response arrives, it is ignored and no further poll is scheduled.
        payInfo.transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction obj) {
                Log.i(TAG, "url:" + obj.status);
                if (getActivity() == null) return;
                if (obj.status.equals("in_progress"))
                    new Handler().postDelayed(() ->
                            showResult(), 5000);
                if (obj.status.equals("complete")) {
                    showOk();
                }
                if (obj.status.equals("error")) {
                    showError();
                }
            }

            @Override
            public void onError(int code, Message error) {
                // A failed poll hides the loader and stops polling; no retry is scheduled.
                mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
                GlobalVar.GlobalVars().error(error, 4L);
            }
        });
    }


}
