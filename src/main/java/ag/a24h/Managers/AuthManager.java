package ag.a24h.Managers;

import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.common.data.HTTPTransport;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sign-in helpers of the leanback screens: the login dialog for a guest, the guest login of the
 * device, and the key a partner app shares with us (VideoSearchProvider) to pass signed deep links.
 */
public class AuthManager extends Manager {
    private static final String TAG = AuthManager.class.getSimpleName();
    private static final String PREF_AUTH_KEY = "auth_key";

    public interface Result {
        void result(boolean success);
    }

    /**
     * Opens the login dialog; the result is true when the user signed in.
     */
    public static void auth(Result result) {
        AuthDialog dialog = AuthDialog.getAuthDialog(WinTools.getActivity());
        dialog.setOnDismissListener(di -> {
            if (dialog.isCancel()) {
                result.result(false);
                return;
            }
            Users.self(new Users.UserLoad() {
                @Override
                public void onLoad(Users user) {
                    result.result(true);
                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().error(message, 2);
                    result.result(false);
                }
            });
        });
        dialog.show();
    }

    /**
     * Signs the device in as a guest (the device id with the given prefix), then loads the user.
     */
    public static void guestAuth(String prefix, Runnable success, Runnable failed) {
        String serial = prefix + "_" + Settings.Secure.getString(WinTools.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i(TAG, "guestAuth: " + prefix);
        Auth.device(serial, new Auth.accessToken() {
            @Override
            public void onLoad(Auth.Token token) {
                Users.self(new Users.UserLoad() {
                    @Override
                    public void onLoad(Users user) {
                        if (success != null) success.run();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        GlobalVar.GlobalVars().error(message, 2);
                        if (failed != null) failed.run();
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
                if (failed != null) failed.run();
            }
        });
    }

    /**
     * A guest with a token may go on unregistered; with showAuth the login dialog is offered first
     * and the result tells whether the user is signed in after it.
     */
    public static void skipRegister(boolean showAuth, Result result) {
        if (!showAuth) {
            result.result(HTTPTransport.tokenExist());
            return;
        }
        auth(result);
    }

    public static String getAuthKey() {
        return GlobalVar.GlobalVars().getPrefStr(PREF_AUTH_KEY, "");
    }

    public static void setAuthKey(String key) {
        GlobalVar.GlobalVars().setPrefStr(PREF_AUTH_KEY, key);
    }

    public static String getAuthToken() {
        Auth.Token token = Auth.getCurrentToken();
        return token == null ? null : token.access_token;
    }

    /**
     * Decrypts the secret of a deep link (Base64 of AES with the shared key). The answer is
     * "device&secret"; an empty string when it can't be decrypted.
     */
    public static String getDecryptSecret(String secret) {
        String key = getAuthKey();
        if (secret == null || key.isEmpty())
            return "";
        try {
            byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            byte[] plain = cipher.doFinal(Base64.decode(secret, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.i(TAG, "getDecryptSecret: " + e.getMessage());
            return "";
        }
    }
}
