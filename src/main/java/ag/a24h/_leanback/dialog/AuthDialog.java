/*
 * Runs a two-step sign-in dialog: the user types a phone number in one fragment, a one-time code
 * is requested, and the code typed in a second fragment is exchanged for a token. Input arrives as
 * named events through onEvent and as key presses through dispatchKeyEvent. enterPhone updates the
 * user's phone and calls sendPassword, whose reply switches panels via showCode; enterCode calls
 * Auth.loginAll, and on success a device check leads to ActiveUser, which closes the dialog or,
 * for a new user, first runs the gift and payment steps. The fields phone, isNew and prefixPage
 * carry state between these asynchronous steps, and prefixPage begins every page name sent to
 * Metrics.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.Managers.GiftManager;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.PhoneFragment;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.MainLoaderFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.EventDialog;
import ag.common.data.ResponseObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.FabricWrapper;
import ag.counters.Metrics;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.InvocationTargetException;

public class AuthDialog extends EventDialog {
    private static final String TAG = AuthDialog.class.getSimpleName();
    protected FrameLayout frameLayoutPhone, frameLayoutCode, authLoaderFragmentContainer, frameLayoutSendOk;
    protected PhoneFragment codeFragment,    phoneFragment;
    protected MainLoaderFragment authLoaderFragment;
    private String phoneTitle = "";
    private String prefixPage = "";
    protected boolean showGift = true;
    /**
     * Set to true when the phone update succeeds and to false when it fails; it picks the sign_up
     * or sign_in metric and whether ActiveUser takes the gift and payment path.
     */
    protected boolean isNew = false;
    /**
     * Static, so one counter is shared by every dialog instance; the post-increment sends the
     * value before counting, so the first failure reports 0, the second 1.
     */
    public static int  loginFailed = 0;

    // фабрика создания диалога авторизации, можно переопределить класс для своих функций
    protected static Class<?> authDialogClass = AuthDialog.class;
    /**
     * Creates the dialog by reflection from authDialogClass, which needs a public constructor
     * taking EventsHandler; any of the four reflection exceptions is printed and null is returned,
     * so callers must handle a null dialog.
     */
    public static AuthDialog getAuthDialog(EventsHandler activity) {
        AuthDialog authDialog = null;
        try {
            authDialog = (AuthDialog)authDialogClass.getConstructor(EventsHandler.class).newInstance(activity);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return authDialog;
    }
    /**
     * The class is static, so it affects every later getAuthDialog call, not dialogs already
     * created.
     */
    public static void setAuthDialogClass(Class<?> classValue) { authDialogClass = classValue;}

    public AuthDialog(EventsHandler activity) {
        super(activity);
    }

    /**
     * Holds the full number from the phone fragment once enterPhone runs; initPhone prefills from
     * it and the code step's description shows it.
     */
    protected String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_auth);
        final Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setWindowAnimations(R.style.EpgDialogTheme2);
        }
        frameLayoutPhone       = findViewById(R.id.phone_container);
        frameLayoutCode        = findViewById(R.id.code_container);
        authLoaderFragmentContainer = findViewById(R.id.authLoaderFragmentContainer);
        frameLayoutSendOk = findViewById(R.id.send_ok);

        // Fragments are looked up by id in the host activity's support FragmentManager, not in the
        // dialog; the casts assume those ids hold PhoneFragment and MainLoaderFragment.
        final FragmentManager manager = getActivity().getActivity().getSupportFragmentManager();
        phoneFragment  = (PhoneFragment) manager.findFragmentById(R.id.phone_view);
        codeFragment   = (PhoneFragment) manager.findFragmentById(R.id.code_view);
        authLoaderFragment   = (MainLoaderFragment) manager.findFragmentById(R.id.authLoaderFragment);

        // The phone step is set up with both flags true only when the phone fragment was found.
        if ( phoneFragment != null) {
            initPhone(true,true);
        }

    }


    public void setPhoneTitle(String phoneTitle) {
        this.phoneTitle = phoneTitle;
    }

    public void setPrefixPage(String prefixPage) {
        this.prefixPage = prefixPage;
    }

    /**
     * Sets labels, mask and minimum length from resources, then fills the value: the typed phone
     * when there is one, otherwise the signed-in user's stored number as trimmed below.
     */
    protected void initPhone(boolean setFocus, boolean setActive ) {
        Metrics.pageIndex(prefixPage + "_login_phone");


        phoneFragment.setTitleView( phoneTitle,
                WinTools.getString(R.string.settings_auth_phone_description));
        phoneFragment.setAcceptTitle(WinTools.getString( R.string.settings_auth_next));
        phoneFragment.setActive(setFocus,setActive);
        phoneFragment.setMask(WinTools.getContext().getString( R.string.phone_mask_show));
        phoneFragment.setMin(WinTools.getContext().getResources().getInteger(R.integer.app_auth_len_min));

        phoneFragment.setValue(phone);

        if (phone == null || phone.isEmpty()) {
            // Only reached when phone is null or empty, and then only for a non-guest user. An 11-character
            // stored number such as "79001234567" becomes "9001234567".
            if (Users.user != null && !Users.user.is_guest) {
                String s = Users.user.phone; if (s == null) s = "";
                // номер длиннее 10 цифр: отбрасываем первую цифру
                if (s.length() > 10) s = s.substring(1);
                phoneFragment.setValue(s);
            }
        } else phoneFragment.setValue(phone);
        // Called last, so the display reflects whichever value was set above.
        phoneFragment.showValue();

    }

    /**
     * The title depends on the auth type: for phone auth the entered number is formatted with the
     * phone mask and put into the SMS title string; otherwise the plain code title is kept.
     */
    protected void initCode() {
        String s = WinTools.getString( R.string.settings_auth_code);
        if ( Auth.getAuthType() == Auth.AuthType.phone) {
            s = GlobalVar.maskedText2( WinTools.getContext().getString(R.string.phone_mask_show), phoneFragment.getValue() );
            s = WinTools.getContext().getResources().getString( R.string.settings_auth_code_sms, s);
        }

        codeFragment.setTitleView( s, WinTools.getContext().getResources().getString( R.string.settings_auth_code_description, phone));
        codeFragment.setAcceptTitle(WinTools.getString( R.string.settings_auth_next));

        codeFragment.setActive(true,true);
        // Activation is repeated 50 ms later through a Handler, in addition to the immediate call
        // above.
        new Handler().postDelayed( () -> codeFragment.setActive(true,true),  50);

        codeFragment.setMask(WinTools.getContext().getString( R.string.code_mask_show));
        codeFragment.setMin(WinTools.getContext().getResources().getInteger(R.integer.app_code_len_min));
        // The code length is bounded by two integer resources, a minimum and a maximum.
        codeFragment.setMax(WinTools.getContext().getResources().getInteger(R.integer.app_code_len));

        // Cleared so every visit to the code step starts with an empty field.
        codeFragment.setValue("");
    }

    @Override
    protected void onEvent(String action, long code, Intent intent) {
        super.onEvent( action, code, intent);
        // "phone_send" is routed by which fragment is active: the phone step goes to enterPhone,
        // the code step to enterCode; if neither is active nothing happens.
        switch (action) {
            case "phone_send":

                if ( phoneFragment.isActive() ) {
                    Metrics.event( "next");
                    enterPhone();
                } else if ( codeFragment.isActive()) {
                    enterCode();
                    Metrics.event( "next");
                }
                break;
            case "inputKey":
                Metrics.eventUnique( "add_char");
                inputKey();
                break;
            // On the phone step cancel closes the dialog; on any other step it returns to the
            // phone step.
            case  "phone_cancel":
                if ( phoneFragment.isActive() ) {
                    phoneFragment.setActive( false,false);
                    cancel();
                } else {
                    backPhone();
                }
                break;
            case "on_activity_result":
                // The event code is converted through ActivityResult; a device result reruns the
                // device check and then ActiveUser, exit_app finishes the host activity, and other
                // values are ignored.
                switch (ActivityResult.getValue( (int) code) ) {
                    case device_add:
                    case start_app_device:
                        Device.deviceCheck( () -> ActiveUser());
                        break;
                    case exit_app:
                        if ( activity!= null) activity.getActivity().finish();
                        break;
                }
        }
    }

    /**
     * Empty here; called for each inputKey event after the metric is counted, so a subclass can
     * react to typed characters.
     */
    protected void inputKey() {  }

    /**
     * Deactivates the code fragment and swaps the code panel for the loader while loginAll runs;
     * the two callbacks below restore or advance the UI.
     */
    protected  void enterCode() {
        Log.i(TAG, prefixPage + "_enterCode");
        codeFragment.setActive(false,false);
        // The phone is read with getFullValue while the code uses getValue.
        final String p = phoneFragment.getFullValue();
        final String code = codeFragment.getValue();

        frameLayoutCode.setVisibility(View.GONE);
        authLoaderFragmentContainer.setVisibility(View.VISIBLE);
        Auth.loginAll(p, code, new Auth.accessToken() {
            @Override public void onLoad( Auth.Token token) {
                Log.i(TAG, "enterCode-ok");
                Metrics.event( "loginOk", 0);
                if (isNew) Metrics.event( "sign_up_guest", 0);
                else Metrics.event( "sign_in_guest", 0);

                // The device check runs before ActiveUser, which decides whether to close the
                // dialog or start the new-user path.
                Device.deviceCheck( () ->  ActiveUser() );
                FabricWrapper.auth(isNew, true,"phone");
            }

            // Restores the code panel and hides the loader; the message stays empty when err or
            // its error part is missing.
            @Override public void onError( int code, Message err) {
                frameLayoutCode.setVisibility(View.VISIBLE);
                authLoaderFragmentContainer.setVisibility(View.GONE);
                String message = ""; if ( err != null && err.error != null) message = err.error.message;
                Log.i( TAG, "Error Message:" + message);

                Metrics.event( "loginFailed", loginFailed++);


                final String s = message;
                // The error dialog is posted 50 ms later instead of being shown inline.
                new Handler().postDelayed( () ->  loginError(s), 50 );
                FabricWrapper.auth(isNew, false,"phone");
            }
        });
    }

    /**
     * Shows a confirm dialog only when a current activity exists; otherwise nothing appears and
     * the code fragment stays inactive. Accept returns to the phone step after 100 ms; cancel
     * reactivates the code step and reinitialises it, which clears the typed code.
     */
    protected void loginError(final String message ) {
        Metrics.pageIndex(prefixPage + "_login_error");
        codeFragment.setActive(false,false);
        if (  WinTools.CurrentActivity()!= null ) {
            final Dialog dialog = BaseDialog.confirmError(WinTools.getString( R.string.auth_error_title),
                                                          message,
                                                          WinTools.getString( R.string.auth_error_continue),
                                                            WinTools.getString(R.string.dialog_cancel),
                                new BaseDialog.ConfirmAction() {
                                @Override public void onAccept() {
                                    Metrics.event( "login_error_repeat");
                                    new Handler().postDelayed( () ->  backPhone(), 100);
                                }
                                @Override public void onCancel() {
                                    codeFragment.setActive(true,true);
                                    initCode();
                                    Metrics.event( "login_error_cancel");
                                    new Handler().postDelayed( () ->  Metrics.back(prefixPage + "_login_code"), 10);
                                }
                            });
            dialog.show();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean done = false;
        int keyCode = 0;
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            keyCode = event.getKeyCode();
            Log.i( TAG, "dispatchKeyEvent keyCode:" + keyCode);
            if ( GlobalVar.isBack(event) ) {
                done = true;
                if ( phoneFragment.isActive() ) cancel();
                else backPhone();
            }
        }

        return done || super.dispatchKeyEvent(event);
    }

    public void setShowGift(boolean showGift) {
        this.showGift = showGift;
    }

    /**
     * A returning user closes the dialog at once. A new user has the code panel hidden, then the
     * "main" gift check runs; the gift dialog appears only when showGift, success and
     * task.isShow() are all true, and newUser runs when it is dismissed or straight away
     * otherwise.
     */
    protected void ActiveUser( ) {
        Log.i(TAG, "ActiveUser");
        if ( isNew() ) {
            // до запуска логики платежа причешу интерфейс
            frameLayoutCode.setVisibility(View.GONE);
            GiftManager.getInstance("main").check( (success, subscription, task) -> {
                if ( showGift && success && task.isShow() )  {
                    final GiftDialog dialog = new GiftDialog( getActivity() );
                    dialog.setGiftTask( task);
                    dialog.setSubscription( subscription);
                    dialog.setOnDismissListener( dialogInterface -> newUser());
                    dialog.show();
                } else {
                    newUser();
                }
            });

        } else {
            dismiss();
        }
    }
    /**
     * Shows the loader and starts the payment data task; success and error both hide the loader
     * and dismiss, so the dialog closes whatever the outcome, and info messages are ignored.
     */
    protected void newUser() {
        authLoaderFragmentContainer.setVisibility(View.VISIBLE);
        GlobalDataLoader.getInstance().start( DataLoader.TaskType.payment, new DataLoader.Loader() {
            @Override public void onLoad() {
                authLoaderFragmentContainer.setVisibility(View.GONE);
                dismiss();
            }
            @Override public void onError(int code, Message err) {
                authLoaderFragmentContainer.setVisibility(View.GONE);
                dismiss();
            }
            @Override public void onInfo(String message) {  }
        });
    }
    public boolean isNew() {
        return isNew;
    }


    /**
     * The phone panel becomes visible at once and fades in over 500 ms while the code panel fades
     * out; after the same 500 ms the code panel is set GONE and the phone fragment call is
     * repeated, so the fade finishes before the panel disappears.
     */
    protected void backPhone() {
        Metrics.back(prefixPage + "_login_phone");
        codeFragment.setActive(false,false);
        phoneFragment.setActive(true, false);

        frameLayoutPhone.setVisibility(  View.VISIBLE);

        new Handler().postDelayed( () ->  {
            frameLayoutCode.setVisibility(  View.GONE);
            phoneFragment.setActive(true, false);
        }, 500);

        frameLayoutCode.animate().setDuration(500).alpha(0).start();
        frameLayoutPhone.animate().setDuration(500).alpha(1).start();
    }

    /**
     * Hides the loader and the phone panel (alpha 0), resets and reinitialises the code step, then
     * fades the code panel in starting 200 ms later. When sendOk is true the send_ok banner fades
     * in over 500 ms; the fade-out queued at 600 ms runs in both cases.
     */
    protected void showCode( boolean sendOk) {
        Metrics.pageIndex(prefixPage + "_login_code");
        authLoaderFragmentContainer.setVisibility(View.GONE);
        frameLayoutPhone.setAlpha(0);
        phoneFragment.setActive(false,false);
        if ( sendOk )  frameLayoutSendOk.animate().setDuration(500).alpha(1).start();

        codeFragment.setValue("");
        initCode();
        frameLayoutCode.setVisibility(  View.VISIBLE);

        new Handler().postDelayed( () ->  {
            frameLayoutCode.animate().setDuration(500).alpha(1).start();
        }, 200);
        new Handler().postDelayed( () ->  {
            frameLayoutSendOk.animate().setDuration(300).alpha(0).start();
        }, 600);

    }

    protected void sendPassword(String phone) {
        // The number is saved in preferences under "phone" and the error in slot 4 is cleared
        // before the OTP request.
        GlobalVar.GlobalVars().setPrefStr("phone", phone);
        GlobalVar.GlobalVars().hideError(4);
        Auth.otps( phone, new ResponseObject.LoaderAll() {
            @Override public void onLoad( String response) {
                showCode( true );
                Log.i(TAG, "otps:"+response);
                Metrics.eventGlobal("send_password");
            }

            @Override public void onError( int code, Message err) {
                // For these three error codes an alert is shown whose close and cancel both return
                // to the phone step, and the code step is skipped. Any other error, including a
                // null err or error_code, still shows the code step without the banner.
                final String errorCodes[] = {"permission_denied", "invalid_format", "account_inactive"};
                if (err != null && err.error_code != null) {
                    boolean found = false;
                    for (int i = 0; i < errorCodes.length; i++) {
                        if (err.error_code.equals(errorCodes[i])) {
                            found = true;
                        }
                    }
                    if (found) {
                        Metrics.pageIndex(prefixPage + "_phone_error");
                        final Dialog dialog = BaseDialog.alertError(
                                "",
                                err.getMessage(),
                                WinTools.getString(R.string.dialog_close),
                                new BaseDialog.ConfirmAction() {
                                    @Override public void onAccept() {
                                        backPhone();
                                    }

                                    @Override public void onCancel() {
                                        backPhone();
                                    }
                                });
                        dialog.show();
                        return;
                    }
                }
                if ( code == 403) {
                    showCode( false );
                } else {
                    showCode(false);
                }
            }
        });
    }

    /**
     * Reads the fragment into a local and does nothing if it is null.
     */
    protected void enterPhone() {
        GlobalVar.GlobalVars().hideError(4);
        final PhoneFragment phoneFragment = this.phoneFragment;
        if ( phoneFragment != null) {
            phoneFragment.setActive(false,false);
            // Login auth type needs no phone update or OTP request; the code step opens after 100
            // ms.
            if ( Auth.getAuthType() == Auth.AuthType.login) {
                new Handler().postDelayed( () ->  showCode( false ), 100);
            } else {
                authLoaderFragmentContainer.setVisibility(View.VISIBLE);
                phone = phoneFragment.getFullValue();
                // The phone update's result marks the user new on success or existing on failure,
                // and failure also reports the error in slot 4; either way sendPassword requests
                // the code.
                Users.user.updatePhone(phone, new Users.UserLoad() {
                    @Override public void onLoad( Users user) {
                        isNew = true;
                        sendPassword(phone);
                    }
                    @Override public void onError( int code, Message err) {
                        isNew = false;
                        sendPassword(phone);
                        GlobalVar.GlobalVars().error(err, 4);
                    }
                });
            }
        }
    }

    @Override
    public void show() {
        // Records the page and shows the dialog; after 100 ms the phone panel, falling back to
        // settings_container if no phone panel was found, is made transparent and then fades in
        // over 500 ms from 100 ms later.
        Metrics.pageIndex(prefixPage + "_auth_dialog");
        super.show();
        // плавно показываем панель ввода телефона
        new Handler().postDelayed( () ->  {
            if ( frameLayoutPhone == null ) {
                frameLayoutPhone = findViewById(R.id.settings_container);
            }
            if (frameLayoutPhone != null) {
                frameLayoutPhone.setAlpha(0f);
                new Handler().postDelayed( () ->  {
                    frameLayoutPhone.animate().alpha(1).setDuration(500).start();
                }, 100);
                Log.i(TAG,"Start");
            } else Log.i(TAG,"Empty");
        }, 100);
    }

    @Override
    public void dismiss() {
        Log.i(TAG, "dismiss");
        // Both panels fade over 500 ms and the loader fragment is removed at once; the phone and
        // code fragments are removed only after 600 ms, when the fade is done, and only if the
        // manager is not destroyed.
        final FragmentManager manager = ((FragmentActivity)getActivity()).getSupportFragmentManager();
        if (frameLayoutPhone != null) {
            frameLayoutPhone.animate().alpha(0).setDuration( 500).start();
        }
        if (frameLayoutCode != null) {
            frameLayoutCode.animate().alpha(0).setDuration(500).start();
        }

        if ( authLoaderFragment != null)
            manager.beginTransaction().remove(authLoaderFragment).commitAllowingStateLoss();

        new Handler().postDelayed( () ->  {
            if ( ! manager.isDestroyed() ) {
                // The phone fragment is looked up again if the field is null, so it is still
                // removed.
                if ( phoneFragment == null) phoneFragment  = (PhoneFragment) manager.findFragmentById(R.id.phone_view);
                if ( phoneFragment!= null)  manager.beginTransaction().remove(phoneFragment).commitAllowingStateLoss();
                if ( codeFragment!= null)   manager.beginTransaction().remove(codeFragment).commitAllowingStateLoss();
            }
            // Runs after the 600 ms delay whether or not the fragments could be removed.
            super.dismiss();
        }, 600);

    }

}
