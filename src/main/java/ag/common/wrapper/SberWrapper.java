/*
 * Bridges the app to the device platform's messaging, assistant, mic/camera-state, environment and
 * device-info services, keeping every handle in static fields so one process-wide set is shared.
 * init or initMessage(Callback) lazily create the Messaging instance, and creating it also
 * registers a single listener and starts collectors for user settings and microphone state. The
 * listener parses each incoming JSON payload with Gson and turns known commands into GlobalVar
 * actions and Callback calls. sendAction and sendActionBack call init first, then send payloads
 * built by the form...Payload helpers or SberData. isSber caches a manufacturer and model check,
 * and checkDevice and checkPartnerDevice report device availability through CheckDeviceCallback.
 */
package ag.common.wrapper;

import ag.a24h.a24hApplication;
import ag.a24h.api.models.sber.BuyParameters;
import ag.a24h.api.models.sber.CardInfo;
import ag.a24h.api.models.sber.OrderInfo;
import ag.a24h.api.models.sber.SberCommand;
import ag.a24h.api.models.sber.SberInvoice;
import ag.a24h.api.models.sber.SberMessage;
import ag.a24h.api.models.sber.ServerAction;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import ru.evlatix.common.binderhelper.BinderHelperFactory2Impl;
import ru.evlatix.common.coroutines.CoroutineDispatchers;
import ru.evlatix.messaging.MessageId;
import ru.evlatix.messaging.MessageName;
import ru.evlatix.messaging.Messaging;
import ru.evlatix.messaging.MessagingFactory;
import ru.evlatix.messaging.Payload;
import ru.evlatix.messaging.ServerActionMode;
import ru.evlatix.messaging.StateLevel;
import ru.evlatix.services.appstate.AppStateManagerFactory;
import ru.evlatix.services.appstate.exceptions.AppStateManagerAlreadyExistsException;
import ru.evlatix.services.assistant.PublicAssistantFactory;
import ru.evlatix.services.assistant.PublicAssistantLib;
import ru.evlatix.services.mic.camera.state.MicCameraStateRepository;
import ru.evlatix.services.mic.camera.state.MicCameraStateRepositoryFactory;
import ru.evlatix.services.published.deviceinfo.PublicDeviceInfoFactory;
import ru.evlatix.services.published.deviceinfo.entities.PublicDeviceInfo;
import ru.evlatix.services.published.deviceinfo.entities.PublicDeviceInfoListener;
import ru.evlatix.services.published.environment.info.EnvironmentInfoRepository;
import ru.evlatix.services.published.environment.info.EnvironmentInfoRepositoryFactory;

public class SberWrapper {

    public static final String PAYLIB_SERVICE_ID = "72";
    public static final String PAYLIB_ITEM_CODE = "ag.tv.a24h";
    public static final String PAYLIB_ORGANISATION = "OOO Example";

    private static final String TAG = SberWrapper.class.getSimpleName();
    /**
     * Receiver of buy_success and buy_fail results; it is set only by initMessage(Callback) and
     * may still be null when a result arrives, so the listener checks it before each call.
     */
    protected static Callback callback;

    /**
     * Shared Messaging handle; it stays null until init or initMessage(Callback) runs, and stays
     * null if creation hit NoClassDefFoundError, which is why both send methods check it.
     */
    public static Messaging messaging = null;
    /**
     * Tri-state cache for isSber(): null means not yet computed, and after the first call it holds
     * the result for the rest of the process.
     */
    private static Boolean isSber = null;
    protected static MicCameraStateRepository micCameraStateRepository;
    static PublicAssistantLib assistantLib;
    /**
     * Overwritten by the user-settings collector in initChildMode each time settings arrive; it is
     * false until the first value is delivered.
     */
    public static boolean isChildModeEnabled = false;
    /**
     * Single listener instance; initListener builds it only while it is null, so repeated
     * initialisation reuses the same object.
     */
    public static Messaging.Listener listener = null;

    /**
     * The null check on messaging makes repeated calls cheap, since every send goes through here.
     */
    static void init() {
        Log.i(TAG, "init");
        if (messaging == null) {
            try {
                // If the holder already exists, the throw skips the factory call and
                // retrieveDeviceId below, but messaging is still assigned after the catch.
                AppStateManagerFactory.createHolder(WinTools.getContext(), CoroutineDispatchers.INSTANCE.getDefault());
                MessagingFactory.create(a24hApplication.getApplication().getApplicationContext());
                retrieveDeviceId();
            } catch (AppStateManagerAlreadyExistsException ar) {
                ar.printStackTrace();
            }
            messaging = initMessage();
        }
    }

    /**
     * Returns null when the messaging classes are missing at runtime (NoClassDefFoundError), and
     * callers treat that as the service being unavailable.
     */
    private static Messaging initMessage() {
        try {
            Log.i(TAG, "initMessage");
            Messaging messaging = MessagingFactory.create(a24hApplication.getSelf());
            // The listener is attached only when it is first built, so it is never added twice
            // through this path.
            if (listener == null) {
                listener = initListener();
                if (messaging != null) messaging.addListener(listener);
            }
            // User-info and mic setup run after the listener is attached, and a RuntimeException
            // there is printed without stopping the Messaging from being returned.
            try {
                initUserInfo();
                initMic();
            }  catch (RuntimeException e) { e.printStackTrace(); }
            return messaging;
        } catch (NoClassDefFoundError er) {
            er.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the mic/camera repository on first use if initMessage has not already done so, then
     * pushes the requested microphone flag to it.
     */
    public static void micState(boolean state) {

        if (null == micCameraStateRepository) initMic();
        Log.i(TAG, "micState: " + state);
        micCameraStateRepository.setMicEnabled(state);
    }
    /**
     * Replaces the repository on each call and starts a collector that only logs each microphone
     * state.
     */
    private static void initMic() {
        micCameraStateRepository =
                new MicCameraStateRepositoryFactory(a24hApplication.getSelf(), CoroutineDispatchers.INSTANCE.getDefault()).create();

        Log.i(TAG, "micCameraStateRepository getVersion:"+micCameraStateRepository.getVersion());

        // collect is a Kotlin suspend function called from Java: the lambda acts as the
        // collector's emit and returns null in place of Unit, and the anonymous Continuation with
        // an empty context receives completion, which is ignored.
        micCameraStateRepository.getMicState().
                collect((state, continuation) -> { Log.i(TAG, "state: " + state.toString()); return null;}, new Continuation<Unit>() {
                    @NotNull @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE;}
                    @Override public void resumeWith(@NotNull Object o) { }
                });
    }

    /**
     * Builds a fresh environment-info repository on every call and returns the version it reports;
     * nothing is cached.
     */
    public static Integer Version() {
        EnvironmentInfoRepository environmentInfoRepository  =
                new EnvironmentInfoRepositoryFactory(a24hApplication.getSelf(), CoroutineDispatchers.INSTANCE.getDefault(), new BinderHelperFactory2Impl()).create();
        Integer version = environmentInfoRepository.getVersion();

        Log.i(TAG, "EnvironmentInfoRepository getVersion:"+version);
        return version;
    }
    /**
     * Subscribes to user settings; each emitted value overwrites isChildModeEnabled and forwards
     * it as the sber_child action, 1 when enabled and 0 when disabled.
     */
    public static void initChildMode() {
        EnvironmentInfoRepository environmentInfoRepository  =
                new EnvironmentInfoRepositoryFactory(a24hApplication.getSelf(), CoroutineDispatchers.INSTANCE.getDefault(),new BinderHelperFactory2Impl()).create();
        Log.i(TAG, "EnvironmentInfoRepository getVersion:"+environmentInfoRepository.getVersion());

        environmentInfoRepository.getUserSettingsInfo().collect(
                (info, continuation) -> {
                    isChildModeEnabled = info.isChildModeEnabled();
                    Log.i(TAG, "isChildModeEnabled: "+isChildModeEnabled);
                    GlobalVar.GlobalVars().action("sber_child",isChildModeEnabled? 1:0);
                    return null;
                }, new Continuation<Unit>() {
                    @NotNull
                    @Override public CoroutineContext getContext() {
                        return EmptyCoroutineContext.INSTANCE;
                    }

                    @Override
                    public void resumeWith(@NotNull Object o) {
                    }
                });

    }

    /**
     * Registers a listener that only logs the device id once it is delivered; linkage errors from
     * a missing or mismatched platform library are printed and swallowed so init can continue.
     */
    private static void retrieveDeviceId() {
        Log.i(TAG, "retrieveDeviceId");
        try {

            Log.i(TAG, "sberDevice: ");

            PublicDeviceInfoFactory.create(
                    WinTools.getContext(),
                    CoroutineDispatchers.INSTANCE.getDefault(),
                    new BinderHelperFactory2Impl())
                    .registerDeviceInfoListener(new PublicDeviceInfoListener() {
                @Override
                public void onPublicDeviceInfo(PublicDeviceInfo publicDeviceInfo) {
                    String deviceId = publicDeviceInfo.getDeviceId();
                    Log.i(TAG, "sberDeviceId: "+deviceId);
                }
            });
        } catch (NoSuchMethodError | NoSuchFieldError | NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the assistant library in assistantLib, logs its version and then starts the
     * child-mode collector; initMessage calls it inside a RuntimeException guard.
     */
    private static void initUserInfo() {
        assistantLib = new PublicAssistantFactory(a24hApplication.getSelf(), CoroutineDispatchers.INSTANCE.getDefault(), new BinderHelperFactory2Impl()).create();
        Integer version = assistantLib.getVersion();
        Log.i(TAG, "getVersion:"+version);

        initChildMode();

    }

    /**
     * Entry point for payment flows: it creates messaging if absent and then replaces the stored
     * callback, so the latest caller receives the buy results.
     */
    public static void initMessage(Callback call) {

        if (null == messaging) messaging = initMessage();
        callback = call;

    }

    /**
     * Routes incoming messages: navigation commands and errors are only logged, while onMessage
     * dispatches on the command field of the JSON payload.
     */
    private static Messaging.Listener initListener() {
        if (null == listener) {
            Log.i(TAG, "initListener");
            listener = new Messaging.Listener() {
                @Override
                public void onNavigationCommand(Payload payload) {
                    Log.i(TAG, "onNavigationCommand:>>");
                    Log.i(TAG, "onNavigationCommand: payload: "+payload.getData());
                }

                @Override
                public void onMessage(MessageId messageId, Payload payload) {
                    Log.i(TAG, "onMessage:>>");
                    Log.i(TAG, "MessageId: "+messageId.getValue() +" payload: "+ payload.getData());
                    Gson gson = new Gson();
                    SberCommand sberCommand;
                    // Every payload is parsed as SberCommand first; when no command field is
                    // present, the same payload is read again as a SberMessage with message and
                    // type and is only logged.
                    sberCommand = gson.fromJson(payload.getData(), SberCommand.class);
                    Log.i(TAG, "MessageId: "+messageId.getValue() +" >command: "+ sberCommand.command);
                    if (null == sberCommand.command) {
                        SberMessage sm;
                        sm = gson.fromJson(payload.getData(), SberMessage.class);
                    Log.i(TAG, " message:"+sm.message+" type:"+sm.type);
                    } else switch (sberCommand.command) {

                        // Command values other than the four cases below match no case and are
                        // ignored.
                        case "settings":
                            GlobalVar.GlobalVars().action("showSettings", 0);
                            break;

                        case "search":
                            Log.i(TAG, "search: "+ sberCommand.data);
                            break;

                        // The payload is parsed a second time as CallbackData to read invoice_id
                        // and command; on a parse error callbackData stays null and onSuccess
                        // still receives null. sber_pay fires whether or not a callback is set.
                        case "buy_success":

                            CallbackData callbackData = null;
                            if (null != callback) {
                                try {
                                    callbackData = new Gson().fromJson(payload.getData(), CallbackData.class);
                                } catch (JsonSyntaxException err) {
                                    err.printStackTrace();
                                }
                                if (null != callback) callback.onSuccess(callbackData);
                            }

                            GlobalVar.GlobalVars().action("sber_pay", 0, sberCommand );
                            break;
                        // Reuses the callbackData variable declared in the buy_success case,
                        // because all cases of a switch share one scope, and resets it to null
                        // before parsing so no earlier value leaks in.
                        case "buy_fail":
                             callbackData = null;
                            try {
                                callbackData = new Gson().fromJson(payload.getData(), CallbackData.class);
                            } catch (JsonSyntaxException err) {
                                err.printStackTrace();
                            }
                            if(null != callback) callback.onFail(callbackData);
                            // sber_stop is raised even when no callback is registered.
                            GlobalVar.GlobalVars().action("sber_stop", 0, sberCommand );
                            break;
                    }
                }

                @Override
                public void onError(MessageId messageId, Throwable th) {
                    Log.i(TAG, "MessageId:"+messageId.getValue() + "throwable: "+th.getMessage());
                }
            };
        }
        return listener;
    }

  public static void cancelAssistant() {}

    /**
     * Calls init first, so sending works without any earlier setup. The action goes in FOREGROUND
     * mode, and a NullPointerException from the send or a linkage error is only printed, so the
     * caller gets no failure signal.
     */
    public static void sendAction(@NotNull Payload payload) {
        try {
            init();
            Log.i(TAG, "data: "+new Gson().toJson(payload));

            if (null != messaging) {
                try {
                    messaging.sendAction(MessageName.SERVER_ACTION, payload,
                            StateLevel.ALL, ServerActionMode.FOREGROUND);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
        }

    }

    /**
     * Same flow as sendAction, except the server action is sent in BACKGROUND mode.
     */
    public static void sendActionBack(@NotNull Payload payload) {
        try {
            init();
            Log.i(TAG, "data: "+new Gson().toJson(payload));

            if (null != messaging) {
                try {
                    messaging.sendAction(MessageName.SERVER_ACTION, payload,
                            StateLevel.ALL, ServerActionMode.BACKGROUND);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the invoice id in SberInvoice inside a ServerAction tagged ACTION_FROM_NATIVE_APP and
     * serialises it with Gson, so the JSON field names come from those model classes.
     */
    public static @NotNull
    Payload formBuyServerActionPayloadInvoice(int invoice_id)
    {
        Payload sberPayload;
        Gson gson = new Gson();
        sberPayload = new Payload(gson.toJson(
                new ServerAction("ACTION_FROM_NATIVE_APP",
                        new SberInvoice(invoice_id))));
        return sberPayload;
    }

    /**
     * Same shape as the invoice variant, but the action carries the card and order details through
     * BuyParameters.
     */
    public static @NotNull Payload formBuyServerActionPayload(@NotNull CardInfo card, @NotNull OrderInfo order) {
        Payload sberPayload;
        Gson gson = new Gson();
        sberPayload = new Payload(gson.toJson(
                new ServerAction("ACTION_FROM_NATIVE_APP",
                        new BuyParameters(card, order))));
        return sberPayload;
    }


    /**
     * Alternative payload builder that Gson serialises directly: action_id plus a free-form
     * parameters map.
     */
    public static class SberData extends JObject {

        @SerializedName("action_id")
        protected String actionID;
        @SerializedName("parameters")
        public java.util.HashMap<String, Object> parameters;

        @Override
        public long getId() { return 0; }

        /**
         * The payload text is the Gson JSON from toString; for example, new SberData(5).payload()
         * carries action_id ACTION_FROM_NATIVE_APP and parameters with invoice_id 5.
         */
        public Payload payload()
        {
            Payload sberPayload;
            sberPayload = new Payload(toString());
            return sberPayload;
        }

        public SberData(long invoice_id)
        {
            parameters = new HashMap<>();
            actionID = "ACTION_FROM_NATIVE_APP";
            parameters.put("invoice_id", invoice_id );
        }
        /**
         * Leaves parameters empty so the caller can fill in whatever the action needs.
         */
        public SberData(String action_ID)
        {
            parameters = new HashMap<>();
            actionID = action_ID;

        }

        @NotNull
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

        public static class Parameters extends JObject {

            @SerializedName("invoice_id")
            protected long invoiceID;

            @Override
            public long getId() {
                return invoiceID;
            }

            public Parameters(long invoice_id)
            {
                invoiceID = invoice_id;
            }

        }
    }

    /**
     * Computed once: true if the manufacturer string contains any of the listed case-sensitive
     * substrings or the model matches; later calls return the cached value without querying
     * Vendor.
     */
    public static boolean isSber() {
        String manufactory;

        if (null == isSber) {
            isSber = false;
            manufactory = Vendor.getManufactory();
            Log.i(TAG, "getManufactory: " + manufactory );
            isSber = false;
            if (manufactory.contains("TIME")) isSber = true;
            if (manufactory.contains("TV_HUAWEI")) isSber = true;
            if (manufactory.contains("SATELLITE")) isSber = true;
            if (manufactory.contains("SBERBOX")) isSber = true;
            if (manufactory.contains("SberDevice")) isSber = true;
            if (Vendor.getModel().contains("SaluteTV")) isSber = true;
            Log.i(TAG, "getManufactory: " + manufactory);
            Log.i(TAG, "isSber: " + isSber);
        }
        return isSber;
    }

    /**
     * Runtime permission requests exist only from API 23 (M), and older releases grant permissions
     * at install, so nothing is requested there. The answer arrives in the activity's
     * onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
     */
    public static void requestPermissions(Activity activity) {
        Log.i(TAG, "requestPermissions");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(
                    new String[]{android.Manifest.permission.CAMERA,
                    "ru.evlatix.permission.COMPUTER_VISION_SENSITIVE"},
                    PERMISSION_REQUEST_CODE);
        }

    }

        /**
         * Request code that the activity has to match when it handles the permission result.
         */
        private static final int PERMISSION_REQUEST_CODE = 1001;

        /**
         * Receives buy results from the listener; the argument is null when the payload could not
         * be parsed.
         */
        public interface Callback {
        void onSuccess(CallbackData callbackData);
        void onFail(CallbackData callbackData);
    }

    /**
     * Filled by Gson from the same payload that was read as SberCommand, picking up invoice_id and
     * command.
     */
    public static class CallbackData extends JObject {
        @SerializedName("invoice_id")
        protected long invoiceID;
        @SerializedName("command")
        protected String command;

        @Override
        public long getId() {
            return invoiceID;
        }
    }

    public interface CheckDeviceCallback {
        void onCheck(boolean checkStatus);
    }

    /**
     * Reports true only when device info actually arrives and never reports false; each call
     * registers a new listener on a new factory instance.
     */
    public static void checkDevice(CheckDeviceCallback callback) {
        Log.i(TAG, "checkDevice");

        Log.i(TAG, "activity.runOnUiThread");
        PublicDeviceInfoListener listener = new PublicDeviceInfoListener() {
            @Override
            public void onPublicDeviceInfo(PublicDeviceInfo publicDeviceInfo) {
                String deviceId = publicDeviceInfo.getDeviceId();
                Log.i(TAG, "onPublicDeviceInfo: " + deviceId);
                callback.onCheck(true);
            }
        };
        PublicDeviceInfoFactory.create(
                WinTools.getContext(),
                CoroutineDispatchers.INSTANCE.getDefault(),
                new BinderHelperFactory2Impl())
                .registerDeviceInfoListener(listener);
    }

    /**
     * Below API 24 (N) this reports false at once; otherwise the check is delegated to
     * SberTools.plugStatus.
     */
    public static void checkPartnerDevice(CheckDeviceCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            new SberTools().plugStatus(callback);
        } else
            callback.onCheck(false);
    }
}
