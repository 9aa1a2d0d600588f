/*
 * Shows a card-payment web form in a WebView and reacts when the payment succeeds. onCreateView
 * asks the first account for pay info built from the payForms, price and payment_subscribe extras
 * of the launching intent, then loads the returned URL. Success is detected in two ways. The
 * WebView client can catch a navigation to a URL containing the ok path, or the page script can
 * call success(). Both show the result panel and run payOk, which subscribes the user to the
 * packet from the intent and reports pay_state through the activity result.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import es.dmoral.toasty.Toasty;

public class PaymentCardFragment extends Base24hFragment {
    private static final String TAG = Settings2Activity.class.getSimpleName();
    /**
     * Hosts the payment form; every navigation inside it goes through MyWebViewClient, which is
     * how checkUrl sees each URL.
     */
    private WebView wb;


    private void checkUrl(String url) {
        // payOk reads the activity's intent and reports through the activity, so nothing is done
        // once the fragment is detached.
        if (getActivity() == null) return;
        // the payment form redirects to this path after a successful payment
        if (url.contains("form24htv/ok/")) {
            mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            payOk();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_payment_card, container, false);

        wb = (WebView) mMainView.findViewById(R.id.wb);
        wb.setWebViewClient(new MyWebViewClient());

        // JavaScript is enabled so the loaded payment page can run its scripts.
        wb.getSettings().setJavaScriptEnabled(true);

        wb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Initial zoom of 150, which WebView reads as a percentage.
        wb.setInitialScale(150);

        init();
        if (getActivity() != null) {
            // Default result with no data: if the user leaves before a payment completes, the
            // caller gets hide_dialog without a pay_state extra.
            getActivity().setResult(ActivityResult.hide_dialog.index());

            Users.Account.PayForms payForms = (Users.Account.PayForms) getActivity().getIntent().getSerializableExtra("payForms");
            float price = getActivity().getIntent().getFloatExtra("price", 0);
            boolean subscribe = getActivity().getIntent().getBooleanExtra("payment_subscribe", false);
            // Nothing is loaded when the intent has no payForms or the user has no accounts; only
            // the cancel button then does anything. The request always goes through the first
            // account.
            if (payForms != null && Users.user.accounts != null) {
                Users.user.accounts[0].loadPayInfo(payForms, price, subscribe, new Users.Account.PayInfo.load() {
                    @Override
                    public void onLoad(Users.Account.PayInfo obj) {
                        Log.i(TAG, "url:" + obj.url);
                        wb.loadUrl(obj.url);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, 2L);
                    }
                });
            }
            // Cancel closes the hosting activity, which returns whatever result was set last.
            mMainView.findViewById(R.id.settings_cancel).setOnClickListener(v -> {
                if (getActivity() != null) getActivity().finish();
            });
        }

        return mMainView;
    }

    /**
     * Subscribes the user to what was bought. The packet extra is either a Channel.QuickPackets,
     * whose packets are all subscribed, or a single Subscription.Packet wrapped in a one-element
     * array. With no packet extra nothing happens, and the result stays as set in onCreateView.
     */
    private void payOk() {
        if (getActivity() == null) return;
        DataObject obj = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (obj != null) {
            final Subscription.Packet[] packets;
            if (obj instanceof Channel.QuickPackets)
                packets = ((Channel.QuickPackets) obj).packets;
            else {
                packets = new Subscription.Packet[]{(Subscription.Packet) obj};
            }
            Intent returnIntent = new Intent();
            // On success pay_state is 1 and the result is set at once, then set again after
            // DataMain reloads its light data. The caller therefore sees pay_state 1 whether the
            // reload succeeds, fails or never finishes. On failure pay_state is 2 and the server
            // message, if any, is shown as a toast.
            Users.subscribes(packets, new Subscription.Loader() {
                @Override
                public void onLoad(Subscription[] obj) {
                    returnIntent.putExtra("pay_state", 1);
                    if (getActivity() != null)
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
                    returnIntent.putExtra("pay_state", 2);
                    if (getActivity() != null) {
                        getActivity().setResult(ActivityResult.hide_dialog.index(), returnIntent);
                        if (error != null)
                            Toasty.info(getActivity(), error.error.message).show();
                    }
                }
            });

        }
    }

    // Calls from the payment page's script (PaymentJSInterface); they come on the WebView's
    // script thread, so view work is posted to the UI thread.
    public void submit() {
        Log.i(TAG, "submit");
    }

    public void error() {
        Log.i(TAG, "error");
    }

    public void success() {
        // Runs the same steps as checkUrl, but posted through the view so they happen on the UI
        // thread.
        mMainView.post(() -> {
            mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            payOk();
        });
    }

    public void callReturn() {
        mMainView.post(() -> {
            if (getActivity() != null) getActivity().finish();
        });
    }

    /**
     * Keeps every navigation inside this WebView. It loads the URL itself and returns true so the
     * system does not handle it, then checks the URL for the success path. Newer Android versions
     * call the request-based overload and older ones call the String overload, so both do the same
     * work.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            view.loadUrl(url);
            Log.i(TAG, "load:" + url);
            checkUrl(url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            Log.i(TAG, "load:" + url);
            checkUrl(url);

            return true;
        }
    }

}
