/*
 * Loads the catalogue genres from vod/vodgenres into a static map by id, so get() finds a genre
 * once a load has returned it. A genre's serials are then requested through VodSerials.loadList. A
 * later load overwrites entries with the same id and keeps genres that the new reply lacks.
 */
package ag.common.models;

import ag.common.tools.DataCallback;
import ag.common.tools.ModelMan;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Genre of the Amedia catalogue. The loaded genres are kept by id for get().
 */
public class VodGenres extends JObject {
    @SerializedName("name")
    public String name;

    @SerializedName("id")
    public long id;

    /**
     * Filled only by load; get gives null for an id no load has returned yet.
     */
    private static final Map<Long, VodGenres> all = new HashMap<>();

    @Override
    public long getId() {
        return id;
    }

    public static VodGenres get(long id) {
        return all.get(id);
    }

    public static void load(final Loader loader) {
        Map<String, String> param = new HashMap<>();
        ModelMan.getInstance().api("vod/vodgenres", param, new DataCallback() {
            @Override
            public void callbackCall(String data) {
                VodGenres[] list = new Gson().fromJson(data, VodGenres[].class);
                // The map is filled before the loader runs, so get() works inside the callback.
                for (VodGenres genre : list)
                    all.put(genre.id, genre);
                if (loader != null)
                    loader.onLoad(list);
            }
        }, null);
    }

    /**
     * The serials of this genre.
     */
    public void serials(Loader loader) {
        Map<String, String> param = new HashMap<>();
        // The genre id filters the vod/vodserials request, and the returned serials are also kept
        // by VodSerials for its get().
        param.put("vodGenres_id", String.valueOf(id));
        VodSerials.loadList(param, loader);
    }
}
