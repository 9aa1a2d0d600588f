/*
 * Loads the tariff list from tariffs/search into the shared static array all and splits it into
 * base and extension tariffs. Until a load has returned, base() and extend() give empty arrays,
 * because all starts empty. Each reply replaces all as a whole, so arrays that callers already
 * hold keep their old contents.
 */
package ag.common.models;

import ag.common.tools.DataCallback;
import ag.common.tools.ModelMan;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tariff with its channels. Base tariffs (base 1) are exclusive; the others extend them. The
 * loaded list is kept in all.
 */
public class Tariffs extends JObject {
    @SerializedName("name")
    public String name;

    @SerializedName("id")
    public int id;
    @SerializedName("price")
    public float price;
    @SerializedName("base")
    public int base;
    @SerializedName("amedia")
    public int amedia;
    /**
     * Starts as an empty array, so it stays empty when the reply has no channels key.
     */
    @SerializedName("channels")
    public Channels[] channels = new Channels[0];

    public static Tariffs[] all = new Tariffs[0];

    @Override
    public long getId() {
        return id;
    }

    /**
     * Requests on every call and replaces all; the loader may be null.
     */
    public static void load(final Loader loader) {
        Map<String, String> param = new HashMap<>();
        ModelMan.getInstance().api("tariffs/search", param, new DataCallback() {
            @Override
            public void callbackCall(String data) {
                Tariffs[] list = new Gson().fromJson(data, Tariffs[].class);
                // This is set before the loader runs, so base() and extend() called inside the
                // loader already see the new list.
                all = list;
                if (loader != null)
                    loader.onLoad(list);
            }
        }, null);
    }

    /**
     * Keeps the order of all; base 1 counts as base and any other value as an extension, so each
     * tariff lands in exactly one of base() and extend().
     */
    private static Tariffs[] filter(boolean base) {
        List<Tariffs> list = new ArrayList<>();
        for (Tariffs trf : all)
            if ((trf.base == 1) == base)
                list.add(trf);
        return list.toArray(new Tariffs[0]);
    }

    public static Tariffs[] base() {
        return filter(true);
    }

    public static Tariffs[] extend() {
        return filter(false);
    }
}
