/*
 * Describes one payment system and the payment forms it offers, as read from JSON by Gson, and
 * starts a payment through them. pay() looks through the forms, picks a handler by shortname, and
 * either opens a payment dialog or launches the payment activity; dialog handlers report whether
 * the user cancelled through PayResult. loadPayForms() fills a static cache from the first user
 * account, and loads the user first when needed. The restore methods send billing requests and
 * turn the JSON reply into transactions or a SberRestore status.
 */
package ag.a24h.api.billing;

import ag.a24h._leanback.dialog.PayInfoDialog;
import ag.a24h._leanback.dialog.PhoneSMSDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.dialog.PhoneDialog;
import ag.a24h.dialog.QRCodeDialog;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class PayForms extends DataObject {
    protected final static String TAG = PayForms.class.getSimpleName();
    /**
     * Static cache shared by every caller of loadPayForms(); null means not loaded yet. Once set,
     * it is returned as-is and is never reloaded here.
     */
    protected static PayForms[] payForms;

    /**
     * Reply to restoreCheck() and restoreStart(), read from JSON; getId() returns the constant 0.
     */
    public static class SberRestore extends JObject {
        @SerializedName("result")                   public boolean result;
        @SerializedName("is_have_subscriptions")    public boolean isHaveSubscriptions;

        @Override
        public long getId() {
            return 0;
        }

        /**
         * Callback for restoreCheck() and restoreStart(); parse failures also arrive through
         * onError with code -1.
         */
        public interface load extends ResponseObject.LoaderResult {
            void onLoad(SberRestore restore);
        }
    }

    /**
     * A single way to pay. pay() reads shortname to choose the handler, and the restore calls read
     * params key "paysystem_shortname" from the first form.
     */
    public static class PayForm extends DataObject {
        @SerializedName("shortname")    public String shortname;
        @SerializedName("params")       public Map<String, String> params;
    }

    /**
     * cancel is what the dialog's isCancel() returns on dismiss; pay() also passes true when no
     * form matches.
     */
    public interface PayResult {
        void onResult(boolean cancel);
    }

    @SerializedName("id")               public String id;
    /**
     * getId() returns this index, not the string id; the string id is used as a path segment in
     * restore().
     */
    @SerializedName("index")               public int index;
    @SerializedName("is_active")        public boolean is_active;
    @SerializedName("title")            public String title;
    @SerializedName("description")      public String description;
    @SerializedName("payforms")         public PayForm[] payforms;
    @SerializedName("background_image")         public String backgroundImage;
    @SerializedName("how_to_use")               public String howToUse;
    @SerializedName("how_to_use_packet")        public String howToUsePacket;
    @SerializedName("button_text")              public String buttonText;

    @Override
    public long getId() {
        return index;
    }

    /**
     * Appends the scaled width and height query to the backgroundImage field itself and returns
     * it, so the field now holds the sized URL. A null or empty value is stored back as "" and
     * returned as "".
     */
    public String getBackground(int w, int h){
        if( backgroundImage != null && !backgroundImage.isEmpty()) {
            backgroundImage +=  "?w="+ GlobalVar.scaleVal(w) + "&h="+ GlobalVar.scaleVal(h);
            Log.i(TAG, "backgroundImage: " + backgroundImage);
        }  else
            backgroundImage = "";
        return backgroundImage;
    }

    /**
     * True when any form has one of the shortnames phone, short_url, qrcode, qrcode_png, info or
     * phone_sms.
     */
    public boolean accept(){
        return hasPhone() || hasUrl() || hasQRCode() || hasInfo() || hasPhoneSMS();
    }

    public boolean hasPhone(){
        if( payforms != null)
            for (PayForm p : payforms)
               if ( p.shortname != null && p.shortname.equals( "phone" )) return true;
        return false;
    }

    public boolean hasUrl(){
        if( payforms != null)
            for (PayForm p : payforms)
                if ( p.shortname != null && p.shortname.equals( "short_url" )) return true;
        return false;
    }

    public boolean hasInfo(){
        if( payforms != null)
            for (PayForm p : payforms)
                if ( p.shortname != null && p.shortname.equals( "info" )) return true;
        return false;
    }

    public boolean hasPhoneSMS(){
        if( payforms != null)
            for (PayForm p : payforms)
                if ( p.shortname != null && p.shortname.equals( "phone_sms" )) return true;
        return false;
    }

    /**
     * Two shortnames map to the same QR handler, matching the two case labels in pay().
     */
    public boolean hasQRCode(){
        if( payforms != null)
            for (PayForm p : payforms)
                if ( p.shortname != null && (p.shortname.equals( "qrcode" ) || p.shortname.equals( "qrcode_png" ))) return true;
        return false;
    }

    /**
     * Shows an SMS dialog on WinTools.getActivity() and reports isCancel() through result when the
     * dialog closes; launcher is not read here.
     */
    public void payPhoneSMS(final float price,
                            final ActivityResultLauncher<Intent> launcher,
                            PayResult result) {
        final PhoneSMSDialog dialog = new PhoneSMSDialog(WinTools.getActivity())
                .setPayForms(this)
                .setPrice(price);
        dialog.show();
        // The listener is attached after show(), so result fires on the later dismiss; a null
        // result is skipped.
        dialog.setOnDismissListener(di -> {
            if(result != null) result.onResult( dialog.isCancel());
        });
    }

    public void payPhone(final float price,
                         final ActivityResultLauncher<Intent> launcher,
                         PayResult result) {
        final PhoneDialog dialog = new PhoneDialog(WinTools.getActivity())
                .setPayForms(this)
                .setPrice(price);
        dialog.show();
        dialog.setOnDismissListener(di -> {
            if(result != null) result.onResult( dialog.isCancel());
        });
    }

    /**
     * Opens the payment activity after a 100 ms delay instead of a dialog, so the outcome comes
     * back through the launcher's own callback and result is not called here.
     */
    public void payUrl(final float price,
                       final ActivityResultLauncher<Intent> launcher,
                       PayResult result){
        // new Handler() with no argument binds to the calling thread's Looper, so this must be
        // called from a thread that has one, such as the UI thread.
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(WinTools.CurrentActivity(), ActivityManager.paymentActivity);
            intent.putExtra("pref", "settings");
            intent.putExtra("payForms", this);
            intent.putExtra("payment_subscribe", true);
            intent.putExtra("price", price);
            Activity activity = WinTools.CurrentActivity();
            // Copies the "packet" extra from the current activity's intent when it exists;
            // otherwise the payment activity gets no packet extra.
            if( activity != null && activity.getIntent() != null) {
                intent.putExtra("packet", activity.getIntent().getSerializableExtra("packet"));
            }
            launcher.launch(intent);
        }, 100 );
    }

    /**
     * Like payQrcode() but with the info dialog: purchase turns on the balance check, and packet
     * is the item being bought.
     */
    public void payInfo(final Packet packet,
                        final float price,
                        final boolean purchase,
                        final ActivityResultLauncher<Intent> launcher,
                        PayResult result){
        final PayInfoDialog dialog = new PayInfoDialog(WinTools.getActivity())
                .setPayForms(this)
                .setPrice(price)
                .setCheckBalance(purchase)
                .setPurchase(packet);
        dialog.show();
        dialog.setOnDismissListener(di -> {
            if(result != null) result.onResult( dialog.isCancel());
        });
    }

    public void payQrcode(final Packet packet,
                          final float price,
                          final boolean purchase,
                          final ActivityResultLauncher<Intent> launcher,
                          PayResult result){
        final QRCodeDialog dialog =  new QRCodeDialog(WinTools.getActivity())
                .setPayForms(this)
                .setPrice(price)
                .setCheckBalance(purchase)
                .setPurchase(packet);
        dialog.show();
        dialog.setOnDismissListener(di -> {
            if(result != null) result.onResult( dialog.isCancel());
        });
    }

    // Only the first form with a shortname decides the payment method
    public void pay(Packet packet,
                    final float price,
                    final boolean purchase,
                    final ActivityResultLauncher<Intent> launcher,
                    PayResult result){
        // Example: forms [{shortname null}, {"info"}, {"phone"}] skip the null one and run
        // payInfo() only. A first named form of "saved_card" goes to the phone dialog.
        if(payforms != null)
            for(PayForm p : payforms){
            if( p.shortname != null )
                switch ( p.shortname ) {
                    case "short_url":{
                        payUrl( price, launcher, result);
                    }   return;
                    case "qrcode":
                    case "qrcode_png":{
                        payQrcode(packet, price, purchase, launcher, result);
                    }   return;
                    case "phone":
                    case "saved_card":{
                        payPhone(price, launcher, result);
                    }   return;
                    case "phone_sms":{
                        payPhoneSMS(price, launcher, result);
                    }   return;
                    case "info":{
                        payInfo(packet, price, purchase, launcher, result);
                    }   return;
                    // An unknown shortname ends the search with a cancel. result is called without
                    // a null check here and at the end, so callers must pass a non-null result.
                    default:{
                        result.onResult(true);
                    }   return;
                }
        }
        // Reached when payforms is null, empty, or has no shortname; this is reported as a cancel.
        result.onResult(true);
    }

    /**
     * Calls back with the cache if it is set. Otherwise it makes sure the user and accounts are
     * loaded, then asks the first account for its forms.
     */
    static public void loadPayForms(Users.Account.loadAll loadAll){
        if(payForms == null) {
            if(Users.user == null || Users.user.accounts == null) {
                // Loads the user, then runs the whole check again from the top; load errors go
                // straight to the caller.
                Users.self(new Users.UserLoad() {
                    @Override
                    public void onLoad(Users user) {
                        loadPayForms(loadAll);
                    }
                    @Override
                    public void onError(int code, Message msg) {
                        loadAll.onError(code, msg);
                    }
                });
                return;
            }else {
                // Only accounts[0] is asked; any other accounts are ignored.
                if (Users.user.accounts.length > 0)
                    Users.user.accounts[0].loadPayForm(new Users.Account.loadAll() {
                        @Override
                        public void onLoad(PayForms[] items) {
                            // Cached before the callback, so later calls skip the network.
                            payForms = items;
                            loadAll.onLoad(payForms);
                        }

                        @Override
                        public void onError(int code, Message msg) {
                            loadAll.onError(code, msg);
                        }
                    });
                else {
                    // No accounts gives an empty array that is not cached, so the next call checks
                    // again.
                    loadAll.onLoad(new PayForms[0]);
                }
            }
        }else loadAll.onLoad(payForms);
    }

    /**
     * POSTs to billing/paysystem/<id>/restore and reads the reply as a Transaction array. Any
     * parse exception is reported as onError(-1, null), and a null loader is ignored.
     */
    public void restore(PurchaseOffer.Transaction.load loader){
        DataSource.post( new String[]{ "billing", "paysystem", id, "restore" },
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String dataString) {
                        try {
                            Log.i(TAG, "restore:" + dataString);
                            PurchaseOffer.Transaction[] transactions = new Gson().fromJson(dataString, PurchaseOffer.Transaction[].class);
                            if (loader != null) loader.onLoad(transactions);

                        } catch (Exception e) {
                            if (loader != null) loader.onError(-1, null);
                        }
                    }

                    @Override
                    public void onError(int statusCode, Message msg) {
                        if (loader != null) loader.onError(statusCode, msg);
                    }
                }, null);
    }

    /**
     * Asks the paysystem named by the first form's params to check for a restore, with
     * process=check. payforms must be non-empty and its first params must be non-null, or the path
     * build throws before any request.
     */
    public void restoreCheck(SberRestore.load loader){
        HashMap<String, String> postParam = new HashMap<>();
        postParam.put( "process", "check" );
        DataSource.call( new String[]{ "billing", "paysystem", payforms[0].params.get("paysystem_shortname"), "restore" },
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String dataString) {
                        try {
                            Log.i(TAG, "restore:" + dataString);
                            // A JSON reply missing a field leaves that boolean false, because Gson
                            // keeps the Java default.
                            SberRestore restore = new Gson().fromJson(dataString, SberRestore.class);
                            if (loader != null) loader.onLoad(restore);
                        } catch (Exception e) {
                            if (loader != null) loader.onError(-1, null);
                        }
                    }

                    @Override
                    public void onError(int statusCode, Message msg) {
                        if (loader != null) loader.onError(statusCode, msg);
                    }
                }, postParam);
    }

    /**
     * Same request and parsing as restoreCheck() but with process=restore, and the same need for a
     * first form with params.
     */
    public void restoreStart(SberRestore.load loader){
        HashMap<String, String> postParam = new HashMap<>();
        postParam.put( "process", "restore" );
        DataSource.call( new String[]{ "billing", "paysystem", payforms[0].params.get("paysystem_shortname"), "restore" },
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String dataString) {
                        try {
                            Log.i(TAG, "restore:" + dataString);
                            SberRestore restore = new Gson().fromJson(dataString, SberRestore.class);
                            if (loader != null) loader.onLoad(restore);
                        } catch (Exception e) {
                            // Malformed JSON shows up as error code -1 with a null message, the
                            // same as in the other restore calls.
                            if (loader != null) loader.onError(-1, null);
                        }
                    }

                    @Override
                    public void onError(int statusCode, Message msg) {
                        if (loader != null) loader.onError(statusCode, msg);
                    }
                }, postParam);
    }

}
