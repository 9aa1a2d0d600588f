/*
 * Requests serials from vod/vodserials with a filter map, such as top=1 for the top row or a genre
 * id from VodGenres, and a serial's episodes from vod/vodvideo. Each reply goes through put before
 * the loader runs, so VodSerials.get, VodSeasons.get and VodVideo.get already find the new items
 * inside the callback. The maps only grow: reloading a serial replaces the entry with its id and
 * removes none.
 */
package ag.common.models;

import ag.common.tools.DataCallback;
import ag.common.tools.ModelMan;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * An Amedia serial with its seasons. Serials that were loaded are kept by id for get().
 */
public class VodSerials extends JObject {
    @SerializedName("name")
    public String name;

    @SerializedName("id")
    public long id;
    @SerializedName("description")
    public String description;
    @SerializedName("age")
    public int age;
    @SerializedName("year")
    public int year;
    @SerializedName("img16x9")
    public Image img16x9;
    /**
     * Starts as an empty array so a reply without seasons leaves nothing for VodSeasons.put to
     * register.
     */
    @SerializedName("seasons")
    public VodSeasons[] seasons = new VodSeasons[0];

    private static final Map<Long, VodSerials> all = new HashMap<>();

    @Override
    public long getId() {
        return id;
    }

    /**
     * Keeps the serials and their seasons for get().
     */
    static void put(VodSerials[] list) {
        if (list == null)
            return;
        for (VodSerials serial : list) {
            all.put(serial.id, serial);
            // Seasons arrive nested in the serial reply; registering them here lets VodSeasons.get
            // find them before any season is loaded on its own.
            VodSeasons.put(serial.seasons);
        }
    }

    public static VodSerials get(long id) {
        return all.get(id);
    }

    /**
     * This is the shared request path for loadTop and VodGenres.serials, and param is sent exactly
     * as given.
     */
    static void loadList(Map<String, String> param, final Loader loader) {
        ModelMan.getInstance().api("vod/vodserials", param, new DataCallback() {
            @Override
            public void callbackCall(String data) {
                VodSerials[] list = new Gson().fromJson(data, VodSerials[].class);
                put(list);
                if (loader != null)
                    loader.onLoad(list);
            }
        }, null);
    }

    /**
     * The serials of the top row.
     */
    public static void loadTop(Loader loader) {
        Map<String, String> param = new HashMap<>();
        param.put("top", "1");
        loadList(param, loader);
    }

    /**
     * All episodes of the serial, every season.
     */
    public void loadVideo(final Loader loader) {
        Map<String, String> param = new HashMap<>();
        param.put("vodSerials_id", String.valueOf(id));
        // Filtering by serial rather than season makes the reply span every season. Unlike
        // VodSeasons.Load, nothing is cached on the seasons; the episodes go only into VodVideo's
        // map.
        param.put("sort", "n");
        ModelMan.getInstance().api("vod/vodvideo", param, new DataCallback() {
            @Override
            public void callbackCall(String data) {
                VodVideo[] list = new Gson().fromJson(data, VodVideo[].class);
                VodVideo.put(list);
                if (loader != null)
                    loader.onLoad(list);
            }
        }, null);
    }
}
