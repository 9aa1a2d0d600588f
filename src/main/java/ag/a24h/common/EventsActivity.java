/*
 * Base activity that makes itself the current activity for GlobalVar, DialogTools and WinTools,
 * sends events to named frames, and polls for user messages. onCreate and every onResume register
 * the activity again. onResume also restores the focus saved at pause, swaps in this activity's
 * alertDialog and starts a message check one minute later. onPause sets isFinish, so pending
 * checks stop rescheduling. callMain posts an event to every registered frame, including this
 * activity under its simple class name, and its call handles the network events. Payment pages
 * open in Settings2Activity, and their outcome comes back through onActivityResult.
 */
package ag.a24h.common;

import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.UserMessage;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NetworkConnectionErrorDialog;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.service.UpdateRecommendationsService;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

public class EventsActivity extends FragmentActivity implements EventsHandler, Common {
    static public final String TAG = EventsActivity.class.getSimpleName();
    protected static long init_count = 1;

    /**
     * Frames keyed by name, so adding a second frame with the same name replaces the first. Each
     * activity adds itself under its simple class name and removes that entry in onDestroy.
     */
    private final HashMap<String, Common> eventsFrames = new HashMap<>();
    private View focusItem;
    /**
     * Set while a message load or its dialog is pending, so overlapping scheduled checks return
     * early instead of showing a second message.
     */
    private boolean checkingMessage = false;
    /**
     * Set by setDestination; paymentOk only acts when it is non-null.
     */
    private Destination destination;
    /**
     * Non-null while a network error dialog exists, and cleared by that dialog's dismiss listener,
     * so only one is created at a time.
     */
    private NetworkConnectionErrorDialog networkConnectionErrorDialog;

    /**
     * False from onResume until onPause or onDestroy; message checks stop rescheduling while it is
     * true.
     */
    protected boolean isFinish = false;

    /**
     * Made the current DialogTools dialog on every onResume, even when null.
     */
    public Dialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalVar.GlobalVars().setActivity(this);
        DialogTools.setActivity(this);
        WinTools.setActivity(this);
        updateRecommendations();
    }

    public void addFrame(final String name, final Common frame) {
        eventsFrames.put(name, frame);
    }

    /**
     * Hides the navigation and status bars like initActively, and also sets the keep-screen-on
     * flag.
     */
    public void restoreView() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Asks the recommendations service to start; a RuntimeException from startService is printed
     * and ignored.
     */
    private void updateRecommendations() {
        try {
            startService(new Intent(this, UpdateRecommendationsService.class));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    public void initActively() {
        initActively(true);
    }

    /**
     * Registers this activity again as current and adds it as a frame, so events from callMain
     * reach its call. Called from every onResume and onActivityResult.
     */
    public void initActively(boolean hideNavigation) {
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        DialogTools.setActivity(this);
        addFrame(this.getClass().getSimpleName(), this);
        if (hideNavigation)
            this.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
    }

    public EventsActivity getActivity() {
        return this;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public boolean getIsBlocked() {
        return WinTools.isBlockKeyEvents();
    }

    /**
     * Language code of the first configured locale, for example "ru".
     */
    public String getCurrentLocale() {
        return getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch ( IllegalArgumentException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "start:" + isFinish);
        initActively();
        freeMemory();
        try {
            // Dismisses a dialog still showing from another activity, then makes this activity's
            // alertDialog current, even if it is null. A code dialog stays: this activity may have asked
            // for the code while it was starting (an 18+ channel played from onPostCreate).
            if (DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog().isShowing()
                    && !(DialogTools.getAlertDialog() instanceof NumbersDialog)) {
                DialogTools.getAlertDialog().dismiss();
            }
            DialogTools.setAlertDialog(alertDialog);
        } catch ( IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Cleared only after initActively, so the message check scheduled next is allowed to run.
        isFinish = false;
        checkMessageStart(1);
        focus();
    }

    /**
     * Logs the app's memory before and after requesting finalization and garbage collection. Does
     * nothing while GlobalVar has no app.
     */
    public void freeMemory() {
        try {
            if (GlobalVar.GlobalVars().app() != null) {
                GlobalVar.GlobalVars().app().memory("start freeMemory");
                System.runFinalization();
                Runtime.getRuntime().gc();
                System.gc();
                GlobalVar.GlobalVars().app().memory("stop freeMemory");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        deleteFrame(this.getClass().getSimpleName());
        isFinish = true;
        try {
            super.onDestroy();
        } catch ( NoSuchFieldError e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Saved before super.onPause so that focus() in onResume can give focus back to the same
        // view.
        focusItem = getCurrentFocus();
        super.onPause();
        isFinish = true;
    }

    @Override
    public void callMain(final String event, final long code, final JObject obj) {
        try {
            // Each frame's call is posted on its own through a Handler on the calling thread's
            // looper. It runs after this loop returns, and an error in one frame does not stop the
            // others.
            for (final Map.Entry<String, Common> frame : eventsFrames.entrySet()) {
                new Handler().post(() -> {
                    try {
                        frame.getValue().call(event, code, obj);
                    } catch (OutOfMemoryError | RuntimeException e) {
                        e.printStackTrace();
                    }
                });
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteFrame(String name) {
        eventsFrames.remove(name);
    }

    @Override
    public boolean focus() {
        // Returns false when nothing had focus at the last pause.
        if (focusItem == null)
            return false;
        return focusItem.requestFocus();
    }

    @Override
    public void call(final String event, final long code, final JObject obj) {
        // Only the two network events are handled here; other events are ignored.
        switch (event) {
            case "network_connection_ok":
                network_connection_ok();
                break;
            case "network_connection_error":
                network_connection_error();
                break;
        }
    }

    private void network_connection_ok() {
        if (networkConnectionErrorDialog != null && networkConnectionErrorDialog.isShowing())
            networkConnectionErrorDialog.dismiss();
    }

    private void network_connection_error() {
        // Any other current dialog is dismissed, showing or not, so the network error dialog
        // replaces it.
        if (DialogTools.getAlertDialog() != null && !(DialogTools.getAlertDialog() instanceof NetworkConnectionErrorDialog)) {
            DialogTools.getAlertDialog().dismiss();
        }
        // Further error events while the dialog exists do nothing.
        if (networkConnectionErrorDialog == null) {
            networkConnectionErrorDialog = new NetworkConnectionErrorDialog(this);
            networkConnectionErrorDialog.show();
            // Dismissal, whether by network_connection_ok or by the user, clears the field and
            // asks the app to check the connection again.
            networkConnectionErrorDialog.setOnDismissListener(dialog -> {
                networkConnectionErrorDialog = null;
                if (GlobalVar.GlobalVars().app() != null)
                    GlobalVar.GlobalVars().app().checksOnline(-1);
            });
            DialogTools.setAlertDialog(networkConnectionErrorDialog);
        }
    }

    public void hideDialog() {
        // Dismisses the current DialogTools dialog 10 ms later, if it is still showing then.
        new Handler().postDelayed(() -> {
            if (DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog().isShowing())
                DialogTools.getAlertDialog().dismiss();
        }, 10);
    }

    protected void action(String name, long code) {
        GlobalVar.GlobalVars().action(name, code);
    }

    protected void action(String name, long code, JObject obj) {
        GlobalVar.GlobalVars().action(name, code, obj);
    }

    /**
     * Opens the payment form chooser when Users.allowPayment() permits, and the chosen index
     * points into Users.payForms. A form with a phone opens page 302 without a subscription. A
     * form with a URL first asks through selectCard whether to subscribe, then opens page 303. A
     * negative index, or a form with neither, does nothing.
     */
    protected void quick_payment(Intent data) {

        Log.i(TAG, "Pay " + data.getFloatExtra("price", 0));
        if (Users.allowPayment()) {
            new Handler().postDelayed(() -> {
                DialogTools.selectPayment(data, (dialog, select) -> {
                    if (select >= 0) {
                        Log.i(TAG, "Pay:" + Users.payForms[select].id);
                        if (Users.payForms[select].hasPhone()) {
                            startPay(data, 302, false, Users.payForms[select]);
                        } else if (Users.payForms[select].hasUrl()) {
                            DialogTools.selectCard(isSubscribe -> startPay(data, 303, isSubscribe, Users.payForms[select]));
                        }
                    }
                });
            }, 10);
        }
    }
    /**
     * Copies price and packet from the incoming intent into a quick-pay intent for
     * Settings2Activity; its result returns to onActivityResult with request code 101.
     */
    private void startPay(Intent data, int page, boolean isSubscribe, Users.Account.PayForms payForms) {
        Intent intent = new Intent(getBaseContext(), Settings2Activity.class);
        intent.putExtra("page", page);
        intent.putExtra("payForms", payForms);
        intent.putExtra("price", data.getFloatExtra("price", 0));
        intent.putExtra("packet", data.getSerializableExtra("packet"));
        intent.putExtra("payment_subscribe", isSubscribe);
        intent.putExtra("quickPay", true);
        startActivityForResult(intent, 101);
        Log.i(TAG, "payment_subscribe:" + isSubscribe);
    }

    /**
     * Opens the settings at page id (0: the main page); the leanback activity shows its settings
     * dialog instead.
     */
    protected void startSettings(long id) {
        Intent intent = new Intent(this, Settings2Activity.class);
        intent.putExtra("page", (int) id);
        startActivity(intent);
    }

    /**
     * Opens the subscriptions page of the settings; the leanback activity shows its packets dialog
     * instead.
     */
    protected void startPackets(long id) {
        Intent intent = new Intent(this, Settings2Activity.class);
        intent.putExtra("page", 2);
        startActivity(intent);
    }

    /**
     * Runs the stored destination at the base fragment and reports success; without a destination
     * nothing is shown.
     */
    private void paymentOk() {
        if ( destination != null) {
            destination.run(Destination.baseFragment);
            Toasty.info(this, "Платеж успешен").show();
        }
    }

    public void setDestination( Destination destination) {
        this.destination = destination;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Registers this activity again, since the activity that just finished had made itself
        // current.
        initActively();
        // Only exit_app, hide_dialog and start_payment are acted on below; other results do
        // nothing.
        ActivityResult activityResult = ActivityResult.getValue(resultCode);

        Log.i(TAG, "onActivityResult:" + resultCode);

        switch (activityResult) {
            case exit_app:
                // Passes exit_app on to the caller before finishing, so a chain of these
                // activities closes one after another.
                setResult(ActivityResult.exit_app.index());
                finish();
                break;
            case hide_dialog:
                if ( data != null) {
                    // pay_state: 1 - success, 2 - failed
                    int state = data.getIntExtra("pay_state", 0);
                    if (state == 2)
                        Toasty.error(this, "Платеж не прошел").show();
                    if (state == 1)
                        paymentOk();
                    // The dialog is hidden for any pay_state, including 0 when the extra is
                    // absent.
                    hideDialog();
                }
                break;
            case start_payment:
                hideDialog();
                // Waits 100 ms, longer than the 10 ms hideDialog delay, before reopening the
                // payment chooser with the same intent data.
                new Handler().postDelayed(() -> {
                    quick_payment(data);
                }, 100);
                break;
        }
    }

    /**
     * Schedules checkMessage after time minutes, where 0 means 15: 15 * 1000 * 60 = 900000 ms.
     * Nothing is scheduled once the activity is paused or destroyed.
     */
    private void checkMessageStart( long time) {
        if (isFinish) return;
        if (isDestroyed()) return;
        if (time == 0) time = 15; // 15 мин
        Log.i(TAG, "checkMessageStart:" + isFinish);
        EventsActivity activity = this;
        new Handler().postDelayed( () -> activity.checkMessage(), time * 1000 * 60  );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "intent:" + intent.getAction());
        Log.i(TAG, "intent data:" + intent.getDataString());
    }

    /**
     * Loads user messages and shows only the first. That message is deleted when its alert is
     * dismissed, and the next check follows 15 minutes later. With no messages or an API error it
     * also waits 15 minutes, and after an exception 30. While another dialog is showing it retries
     * in 1 minute. When finishing, paused, destroyed or without a token it returns without
     * rescheduling.
     */
    private void checkMessage() {
        if (checkingMessage)
            return;
        if (this.isFinishing())
            return;
        if (isDestroyed())
            return;
        if (isFinish) return;
        if (Auth.currentToken == null) return;
        if (DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog().isShowing()) {
            checkMessageStart(1); // 1 минуту
            return;
        }
        // Set before loading, so checks that arrive during the load or while the message is shown
        // return at once.
        checkingMessage = true;
        try {
            UserMessage.loadAll(new UserMessage.Loader() {
                @Override
                public void onLoad(final UserMessage[] itms) {

                    if (itms.length > 0) {
                        final UserMessage item = itms[0];
                        final DialogInterface.OnClickListener onDismiss = (dialog, which) -> {
                            item.delete(null);
                            checkingMessage = false;
                            checkMessageStart(0);
                        };
                        DialogTools.alert(item.title, item.text, onDismiss);
                    }
                    if (itms.length == 0) {
                        checkingMessage = false;
                        checkMessageStart(0);
                    }
                }

                @Override
                public void onError(int code, Message api) {
                    checkingMessage = false;
                    checkMessageStart(0);
                }
            });

        } catch (Exception | OutOfMemoryError e) {
            checkingMessage = false;
            checkMessageStart(30);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Turns off window animations and the transition animation for every activity started for
        // a result, including the payment pages.
        getWindow().getAttributes().windowAnimations = 0;
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        super.startActivityForResult(intent, requestCode);
    }
}
