package ag.common.models;

import ag.common.tools.DataCallback;
import ag.common.tools.ModelMan;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stream addresses of a channel at a position (0 = live): HLS, the local network stream and its
 * compressed variant.
 */
public class Url implements Serializable {
    @SerializedName("hls")
    public String hls;
    @SerializedName("local")
    public String local;
    @SerializedName("compress")
    public String compress;

    public interface Loader {
        void onLoad(Url url);
    }

    /**
     * Asks for the stream of channel id at position (seconds, 0 for live).
     */
    public static void load(int id, long position, final Loader loader) {
        Map<String, String> param = new HashMap<>();
        param.put("channels_id", String.valueOf(id));
        param.put("position", String.valueOf(position));
        ModelMan.getInstance().api("profile/url", param, new DataCallback() {
            @Override
            public void callbackCall(String data) {
                Url url = new Gson().fromJson(data, Url.class);
                if (loader != null)
                    loader.onLoad(url);
            }
        }, null);
    }
}
