/*
 * Wraps the account endpoints: each static method builds a string parameter map, sends it through
 * ModelMan's api call and, in the success callback, parses the JSON reply with Gson and hands the
 * object to the caller's loader. All but access decode the reply into APIMessage and pass null as
 * the error callback. access decodes into an Access record and, on failure, asks the user to quit
 * or retry. serverTime feeds no loader and only records the clock offset in preferences.
 */
package ag.common.models;

import ag.common.tools.DataCallback;
import ag.common.tools.GlobalVar;
import ag.common.tools.ModelMan;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.tv.a24h.R;

import android.content.DialogInterface;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Access  implements Serializable {
    public final static String TAG =  Access.class.getSimpleName();
    @SerializedName("access")
    public boolean access;
    @SerializedName("res")
    public String res;
    @SerializedName("geo")
    public String   geo;
    @SerializedName("token")
    public String   token;
    @SerializedName("proxy")
    public String   proxy;
    @SerializedName("ip")
    public String ip;
    @SerializedName("mbr_id")
    public int    mbr_id;


    /**
     * Sends logout with an empty parameter map; the reply is passed on as an APIMessage whatever
     * its error code.
     */
    static public void logout(final  JObject.LoaderOne loader) {
        Map<String, String> param = new HashMap<>();

        ModelMan.getInstance().api("logout",param,new DataCallback() {
            @Override
            public void callbackCall(String data) {
                Gson gson = new Gson();
                APIMessage message = gson.fromJson(data, APIMessage.class);
                loader.onLoad(message);
            }
        },null);
    }

    /**
     * Sends the phone and password with the device id and the fixed vendor_id value; the loader
     * receives the parsed APIMessage with no check of err_code here.
     */
    static public void login(String device_id , String phone,String password ,final  JObject.LoaderOne loader) {
        Map<String, String> param = new HashMap<>();
        param.put("vendor_id", String.valueOf(5));
        param.put("device_id", device_id);
        param.put("phone", phone);
        param.put("password", password);

        ModelMan.getInstance().api("login",param,new DataCallback() {
            @Override
            public void callbackCall(String data) {
                Gson gson = new Gson();
                APIMessage message = gson.fromJson(data, APIMessage.class);
                loader.onLoad(message);
            }
        },null);
    }

    static public void serverTime() {
        Map<String, String> param = new HashMap<>();
        // The device time in whole seconds is taken when the request is sent, not when the reply
        // arrives, so network delay counts toward the stored offset.
        final int nTime = (int)(System.currentTimeMillis() / 1000L);

        ModelMan.getInstance().api("servertime",param,new DataCallback() {
            @Override
            public void callbackCall(String data) {
                Gson gson = new Gson();
                APIMessage message = gson.fromJson(data, APIMessage.class);
                try {
                    // The server time is expected as a number in message; the difference device
                    // minus server is stored as timeError, e.g. device 1000 and server 990 give
                    // 10.
                    int nSetverTime = Integer.parseInt(message.message);
                    Log.i(TAG,"FixTime:"+(nTime - nSetverTime) + " server:"+ TimeFunc.timeShort().format(nSetverTime*1000L)+ " device "+TimeFunc.timeShort().format(nTime*1000L));
                    GlobalVar.GlobalVars().setPrefInt("timeError", nTime - nSetverTime);
                } catch(NumberFormatException nfe) {
                    System.out.println("Could not parse " + nfe);
                }
                Log.i(TAG,"time:"+message.message);
            }
        },null);
    }

    /**
     * Uses the reset2 endpoint with vendor and device ids and the phone, but no password.
     */
    static public void reset(String device_id , String phone ,final  JObject.LoaderOne loader) {
        Map<String, String> param = new HashMap<>();
        param.put("vendor_id", String.valueOf(5));
        param.put("device_id", device_id);
        param.put("phone", phone);

        ModelMan.getInstance().api("reset2",param,new DataCallback() {
            @Override
            public void callbackCall(String data) {
                Gson gson = new Gson();
                APIMessage message = gson.fromJson(data, APIMessage.class);
                loader.onLoad(message);
            }
        },null);
    }

    static public void check(String sms_id ,final  JObject.LoaderOne loader) {
        Map<String, String> param = new HashMap<>();
        // String.valueOf passes the string through unchanged, or yields "null" for a null sms_id.
        param.put("sms_id",  String.valueOf(sms_id));

        ModelMan.getInstance().api("check",param,new DataCallback() {
            @Override
            public void callbackCall(String data) {
                Gson gson = new Gson();
                APIMessage access = gson.fromJson(data, APIMessage.class);
                loader.onLoad(access);
            }
        },null);
    }


    /**
     * Unlike the other calls, this one passes an error callback and decodes success into Access
     * itself.
     */
    static public void access(final  String device_id, final   JObject.LoaderOne loader) {
        Map<String, String> param = new HashMap<>();
        param.put("vendor_id", String.valueOf(5));
        param.put("device_id", device_id);

        ModelMan.getInstance().api("access",param,new DataCallback() {
            @Override
            public void callbackCall(String data) {
                Gson gson = new Gson();
                Access access = gson.fromJson(data, Access.class);
                loader.onLoad(access);
            }
        },new DataCallback() {
            @Override
            public void callbackCall(String msg) {
                // On network failure a two-button dialog is shown; device_id and loader are final
                // so the retry can reuse them.
                WinTools.confirm2(WinTools.getActivity().getString(R.string.title_error), WinTools.getActivity().getString(R.string.network_error,TimeFunc.dayNow()), "Выйти", "Повторить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button other than the positive one ends the whole process with
                        // System.exit; the positive one repeats the same request, and each new
                        // failure shows the dialog again.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            System.exit(0);
                        } else {
                            access(device_id,loader);
                        }
                    }
                });
            }
        });
    }
}
