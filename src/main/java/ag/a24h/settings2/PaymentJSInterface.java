/*
 * Bridge object for a payment page in a WebView: the page reads the URL set from Java, marks
 * itself started, logs text, and reports submit, error, success and return, each forwarded to the
 * owning PaymentCardFragment.
 */
package ag.a24h.settings2;

import android.util.Log;
import android.webkit.JavascriptInterface;

public  class PaymentJSInterface {
    private static final String TAG = PaymentJSInterface.class.getSimpleName();

    private PaymentCardFragment context;
    /**
     * Set true by the page through setStart and never reset here.
     */
    public boolean isStart;

    private String paymentUrl;

    public PaymentJSInterface(PaymentCardFragment context) {
        this.context = context;
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    @JavascriptInterface
    public void setStart(){
        isStart = true;
    }

    /**
     * Returns null until setPaymentUrl has been called.
     */
    @JavascriptInterface
    public String getPaymentUrl() {
        return paymentUrl;
    }

    @JavascriptInterface
    public void submit(){
        context.submit();
    }

    @JavascriptInterface
    public void error(){
        context.error();
    }

    @JavascriptInterface
    public void success(){
        context.success();
    }

    @JavascriptInterface
    public void callReturn(){
        context.callReturn();
    }

    @JavascriptInterface
    public void log(String text){
        Log.i(TAG, "JavaScript: " + text);
    }

    /**
     * Only logs the text, ignores source and always returns false.
     */
    @JavascriptInterface
    public boolean postMessage(String text, String source){
        Log.i(TAG, "JavaScript: postMessage" + text );
        return false;
    }

}
