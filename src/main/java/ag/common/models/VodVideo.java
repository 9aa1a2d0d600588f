package ag.common.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * One episode of an Amedia serial season: its stream url, duration dr in seconds, number n, and
 * the prefixes of its stop-frame pictures (stopurl, stopcadr) to which a second and ".jpg" are
 * added. Loaded episodes are kept by id for get().
 */
public class VodVideo extends JObject {
    @SerializedName("name")
    public String name;

    @SerializedName("id")
    public long id;
    @SerializedName("n")
    public int n;
    @SerializedName("dr")
    public int dr;
    @SerializedName("img")
    public Image img;
    @SerializedName("url")
    public String url;
    @SerializedName("stopurl")
    public String stopurl;
    @SerializedName("stopcadr")
    public String stopcadr;
    @SerializedName("vodSeason_id")
    public long vodSeason_id;

    private static final Map<Long, VodVideo> all = new HashMap<>();

    @Override
    public long getId() {
        return id;
    }

    static void put(VodVideo[] list) {
        if (list != null)
            for (VodVideo video : list)
                all.put(video.id, video);
    }

    /**
     * A loaded episode, or null.
     */
    public static VodVideo get(long id) {
        return all.get(id);
    }

    /**
     * The picture scaled by the image server to w x h.
     */
    public String imageUrl(int w, int h) {
        if (img == null || img.url == null)
            return "";
        return img.url.replace("/res/", "/resize/" + w + "x" + h + "/res/");
    }
}
