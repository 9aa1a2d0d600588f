/*
 * Payment system record; load always fetches paysystem/search, stores the array in the static all
 * field and then passes it to the loader if one is given.
 */
package ag.common.models;

import ag.common.tools.DataCallback;
import ag.common.tools.ModelMan;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class PaySystem extends JObject {
    @SerializedName("name")
    public String name;

    @SerializedName("id")
    public long id;

    @Override
    public long getId() { return id;}

    /**
     * Null until the first load reply; each later reply replaces it.
     */
    public static PaySystem[] all = null;


    static public void load(final Loader loader) {
        Map<String, String> param = new HashMap<>();

        ModelMan.getInstance().api("paysystem/search",param,new DataCallback() {
            @Override
            public void callbackCall(String data) {
                Gson gson = new Gson();
                PaySystem[] payment = gson.fromJson(data, PaySystem[].class);
                PaySystem.all = payment;
                if (loader != null)
                    loader.onLoad(payment);
            }
        },null);
    }
}
