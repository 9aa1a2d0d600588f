/*
 * Gson-mapped channel category with its own channel array; loadAll fetches every category from
 * epg/category sorted by priorety and hands the array to the loader.
 */
package ag.common.models;

import ag.common.tools.DataCallback;
import ag.common.tools.ModelMan;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class Catalog extends JObject {
    @SerializedName("name")
    public String name;

    public final static String TAG =  Channels.class.getSimpleName();

    @SerializedName("id")
    public int id;
    @SerializedName("priorety")
    public int priorety;
    @SerializedName("logo")
    public Image logo;
    @SerializedName("dune")
    public Image dune;
    @SerializedName("channels")
    public Channels[] channels;

    /**
     * Linear scan comparing the given id with each channel's getId; stops at the first match and
     * returns false when none matches. channels must be non-null.
     */
    public boolean existChannel(long cnl_id) {
        boolean bFind = false;
        for (Channels cnl : channels)
            if (cnl_id == cnl.getId()) {
                bFind = true;
                break;
            }
        return bFind;
    }

    @Override
    public long getId() {
        return id;
    }

    static public void loadAll(final Loader loader) {
        Map<String, String> param = new HashMap<>();
        param.put("sort", "priorety");
        ModelMan.getInstance().api("epg/category",param,new DataCallback() {
            @Override
            public void callbackCall(String data) {
                Gson gson = new Gson();
                // The whole reply is decoded as a Catalog array, nested channels included, with no
                // caching.
                Catalog[] list = gson.fromJson(data, Catalog[].class);
                loader.onLoad(list);
            }
        },null);
    }
}
