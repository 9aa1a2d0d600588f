package ag.common.models;

import ag.common.tools.DataCallback;
import ag.common.tools.ModelMan;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A tariff the account pays for: tp 1 base, 2 extension; status 7 waits for its start date;
 * repeated 1 is paid ahead. The loaded list is kept in payment.
 */
public class Payment extends JObject {
    @SerializedName("name")
    public String name;

    @SerializedName("id")
    public int id;
    @SerializedName("tp")
    public int tp;
    @SerializedName("status")
    public int status;
    @SerializedName("start")
    public String start;
    @SerializedName("finish")
    public String finish;
    @SerializedName("repeated")
    public int repeated;
    @SerializedName("amedia")
    public int amedia;

    public static Payment[] payment = new Payment[0];

    @Override
    public long getId() {
        return id;
    }

    /**
     * Reply of create and delete: id above 0 means msg is to be shown.
     */
    public static class Msg implements Serializable {
        @SerializedName("id")
        public int id;
        @SerializedName("msg")
        public String msg;
    }

    public static void load(final Loader loader) {
        Map<String, String> param = new HashMap<>();
        ModelMan.getInstance().api("payment/search", param, new DataCallback() {
            @Override
            public void callbackCall(String data) {
                Payment[] list = new Gson().fromJson(data, Payment[].class);
                payment = list;
                if (loader != null)
                    loader.onLoad(list);
            }
        }, null);
    }

    private static void call(String method, int tariffId, final LoaderOne loader) {
        Map<String, String> param = new HashMap<>();
        param.put("tariffs_id", String.valueOf(tariffId));
        ModelMan.getInstance().api(method, param, new DataCallback() {
            @Override
            public void callbackCall(String data) {
                Msg msg = new Gson().fromJson(data, Msg.class);
                if (loader != null)
                    loader.onLoad(msg);
            }
        }, null);
    }

    /**
     * Connects the tariff; the loader gets a Msg.
     */
    public static void create(int tariffId, LoaderOne loader) {
        call("payment/create", tariffId, loader);
    }

    /**
     * Disconnects the tariff; the loader, if any, gets a Msg.
     */
    public static void delete(int tariffId, LoaderOne loader) {
        call("payment/delete", tariffId, loader);
    }
}
