/*
 * Holds the signed-in session as a static Token and offers the calls that obtain it: an SMS code,
 * a login and password, or a device serial. Each sign-in posts a field map through DataSource,
 * parses the reply with Gson into currentToken, and then passes that same object to the caller's
 * accessToken loader. Readers such as isAuth and updateSettings therefore see the new token from
 * then on. setToken also writes the access token to the "token" preference, while the sign-in
 * calls assign currentToken directly.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.a24h.api.models.DeviceList;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Auth extends DataObject {

    public static Token currentToken;

    public static void setToken(Token ntoken) {
        currentToken = ntoken;
        // Clearing the token also clears the stored preference, which then holds an empty string
        // instead of an access token.
        GlobalVar.GlobalVars().setPrefStr("token", currentToken == null ? "" : currentToken.access_token);
    }

    /**
     * How the user signs in: a code sent to the phone, or a login and password.
     */
    public enum AuthType {
        phone,
        login
    }

    /**
     * The app's sign-in setting (GlobalVar): login and password, else a code sent by SMS.
     */
    public static AuthType getAuthType() {
        // Any GlobalVar setting other than login maps to phone.
        return GlobalVar.GlobalVars().getAuthType() == GlobalVar.AuthType.login ? AuthType.login : AuthType.phone;
    }

    public static Token getCurrentToken() {
        return currentToken;
    }

    /**
     * Replaces the session token in memory only; setToken also stores it.
     */
    public static void setCurrentToken(Token token) {
        currentToken = token;
    }

    /**
     * Signs in the way getAuthType() says: code is the password for a login, else the SMS code.
     */
    public static void loginAll(String phone, String code, accessToken accessToken_loaderOne) {
        // For a login the code is sent as the password; otherwise it is sent as the SMS token.
        if (getAuthType() == AuthType.login)
            login(phone, code, accessToken_loaderOne);
        else
            token(phone, code, accessToken_loaderOne);
    }

    /**
     * update device settings
     */
    public static void updateSettings() {
        // Does nothing until a token carrying a device has been received, and the device call is
        // made without a callback.
        if (currentToken != null && currentToken.device != null) {
            currentToken.device.updateSettings(null);
        }
    }

    /**
     * check user phone for auth token request
     *
     * @param phone     String
     * @param loaderAll ResponseObject.LoaderAll
     */
    public static void otps(String phone, ResponseObject.LoaderAll loaderAll) {
        HashMap<String, String> f = new HashMap<>();
        f.put("phone", phone);
        DataSource.post(new String[]{"otps"}, loaderAll, f);
    }


    /**
     * User logined
     *
     * @return boolean
     */
    public static boolean isAuth() {
        if (currentToken == null) return false;
        if (currentToken.access_token == null) return false;
        return !currentToken.access_token.isEmpty();
    }

    /**
     * get token by user phone and sms token
     *
     * @param phone                   String
     * @param token                   String
     * @param accessToken_loaderOne   accessToken
     */
    public static void token(String phone, String token, accessToken accessToken_loaderOne) {
        HashMap<String, String> f = new HashMap<>();
        f.put("phone", phone);
        f.put("token", token);

        // The reply replaces currentToken before the loader runs, and no parse error is caught
        // here.
        DataSource.post(new String[]{"auth", "otp"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {
                Gson gson = new Gson();
                currentToken = gson.fromJson(result, Token.class);
                accessToken_loaderOne.onLoad(currentToken);
            }

            @Override
            public void onError(int code, Message message) {
                accessToken_loaderOne.onError(code, message);
            }
        }, f);
    }

    /**
     * onError(code, message), used for every failure below, comes from LoaderResult; this
     * interface adds only the token callback.
     */
    public interface accessToken extends ResponseObject.LoaderResult {
        void onLoad(Token token);
    }

    /**
     * get password or numeric code for next login
     *
     * @param phone                 String
     * @param accessToken_loaderOne accessToken
     */
    public static void checkPhone(String phone, final accessToken accessToken_loaderOne) {
        HashMap<String, String> f = new HashMap<>();
        f.put("phone", phone);

        // Posts to the same otps path as otps(), but parses the reply into a Token and reports
        // malformed JSON as error -1.
        DataSource.post(new String[]{"otps"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {
                try {
                    Gson gson = new Gson();
                    currentToken = gson.fromJson(result, Token.class);
                    accessToken_loaderOne.onLoad(currentToken);
                } catch (JsonSyntaxException e) {
                    if (accessToken_loaderOne != null) {
                        accessToken_loaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int code, Message message) {
                accessToken_loaderOne.onError(code, message);
            }
        }, f);
    }

    /**
     * login by phone and password or code
     *
     * @param phone                 String
     * @param password              String
     * @param accessToken_loaderOne accessToken
     */
    public static void login(String phone, String password, accessToken accessToken_loaderOne) {
        HashMap<String, String> f = new HashMap<>();
        String app_pref = WinTools.getActivity().getString(R.string.app_pref);
        // The login is the app_pref string, with its {prv} placeholder replaced by the network
        // provider id (or removed when there is no provider), followed by the phone.
        f.put("login", (
                Users.network.provider != null ?
                        app_pref.replace("{prv}", String.valueOf(Users.network.provider.id)) :
                        app_pref.replace("{prv}", "")) + phone);
        f.put("password", password);

        DataSource.post(new String[]{"auth", "login"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {
                Gson gson = new Gson();
                currentToken = gson.fromJson(result, Token.class);
                accessToken_loaderOne.onLoad(currentToken);
            }

            @Override
            public void onError(int code, Message message) {
                accessToken_loaderOne.onError(code, message);
            }
        }, f);
    }

    /**
     * Http device request
     *
     * @param serial      String
     * @param deviceToken accessToken
     */
    public static void device(String serial, accessToken deviceToken) {
        device(serial, null, deviceToken);
    }

    /**
     * Same, for a device whose id comes with a secret (a partner's deep link).
     */
    public static void device(String serial, String secret, accessToken deviceToken) {
        HashMap<String, String> f = new HashMap<>();
        f.put("device_id", serial);
        // Without a secret the field is left out of the request rather than sent empty.
        if (secret != null) f.put("secret", secret);

        DataSource.post(new String[]{"auth", "device"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {
                Gson gson = new Gson();
                try {
                    // A reply whose device Gson cannot map onto the full Device type throws
                    // JsonSyntaxException here and takes the fallback below.
                    currentToken = gson.fromJson(result, Token.class);
                } catch (JsonSyntaxException e) {
                    // parse token with a plain device list
                    Token2 token2 = gson.fromJson(result, Token2.class);
                    // Builds a Token by hand, copying each DeviceList field into a new Device, so
                    // the rest of the app can keep using currentToken.device.
                    currentToken = new Token();
                    currentToken.access_token = token2.access_token;
                    currentToken.expires = token2.expires;
                    currentToken.device = new Device();
                    currentToken.device.id = token2.device.id;
                    currentToken.device.deviceType = token2.device.deviceType;
                    currentToken.device.name = token2.device.name;
                    currentToken.device.model = token2.device.model;
                    currentToken.device.createdAt = token2.device.createdAt;
                    currentToken.device.loginAt = token2.device.loginAt;
                    currentToken.device.version = token2.device.version;
                    currentToken.device.deviceType = token2.device.deviceType;
                    currentToken.device.vendor = token2.device.vendor;
                    currentToken.device.serial = token2.device.serial;
                    currentToken.device.profile = token2.device.profile;

                    // A forced update sends the rebuilt device to the server straight away,
                    // whatever version it has on record.
                    currentToken.device.update(true, null);
                }

                // The caller hears of the token before the unforced update runs. That update only
                // contacts the server when the version, the application type or a new push token
                // call for it.
                deviceToken.onLoad(currentToken);
                currentToken.device.update(false, null);
            }

            @Override
            public void onError(int code, Message message) {
                // A failed device sign-in leaves no token behind.
                currentToken = null;
                deviceToken.onError(code, message);
            }
        }, f);

    }


    /**
     * TokenDto Dto
     */
    public static class Token extends DataObject {
        @SerializedName("access_token")
        public String access_token;
        @SerializedName("device")
        public Device device;
        @SerializedName("expires")
        Integer expires;

    }

    /**
     * Same reply shape as Token, but with the device read as a DeviceList; it is used only after
     * parsing into Token has failed.
     */
    static class Token2 extends DataObject {
        @SerializedName("access_token")
        String access_token;
        @SerializedName("device")
        DeviceList device;
        @SerializedName("expires")
        Integer expires;

    }

}
