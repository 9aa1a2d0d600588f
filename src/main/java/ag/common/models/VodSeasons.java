package ag.common.models;

import ag.common.tools.DataCallback;
import ag.common.tools.ModelMan;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * A season of an Amedia serial; its episodes are loaded once into list. Seasons that came with a
 * serial are kept by id for get().
 */
public class VodSeasons extends JObject {
    @SerializedName("name")
    public String name;

    @SerializedName("id")
    public long id;
    @SerializedName("description")
    public String description;
    @SerializedName("vodSerials_id")
    public long vodSerials_id;

    public VodVideo[] list = null;

    private static final Map<Long, VodSeasons> all = new HashMap<>();

    @Override
    public long getId() {
        return id;
    }

    static void put(VodSeasons[] seasons) {
        if (seasons != null)
            for (VodSeasons season : seasons)
                all.put(season.id, season);
    }

    public static VodSeasons get(long id) {
        return all.get(id);
    }

    /**
     * Episodes of the season, requested on the first call only.
     */
    public void Load(final Loader loader) {
        if (list != null) {
            if (loader != null)
                loader.onLoad(list);
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("vodSeason_id", String.valueOf(id));
        param.put("sort", "n");
        ModelMan.getInstance().api("vod/vodvideo", param, new DataCallback() {
            @Override
            public void callbackCall(String data) {
                list = new Gson().fromJson(data, VodVideo[].class);
                VodVideo.put(list);
                if (loader != null)
                    loader.onLoad(list);
            }
        }, null);
    }
}
