package ag.a24h.api.platform;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.FullScaleImage;
import ag.a24h.api.models.system.ImageScale;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Texts and images of the platform, read from platform/resources: the overlay images by name,
 * the first-time-experience steps and the labels of the purchase actions. The first read asks
 * the server; until the answer comes everything is empty.
 */
public class Resources extends DataObject {
    private static final String TAG = Resources.class.getSimpleName();

    private static Resources resources = new Resources();
    private static boolean requested = false;

    @SerializedName("images")
    HashMap<String, ImageScale> images;

    @SerializedName("hotfix_fte")
    TreeMap<String, FullScaleImage> hotfixFTE;

    @SerializedName("purchase_status")
    HashMap<String, String> purchaseStatus;

    public static Resources getResources() {
        if (!requested) {
            requested = true;
            DataSource.call(new String[]{"platform", "resources"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    try {
                        Resources loaded = new Gson().fromJson(response, Resources.class);
                        if (loaded != null)
                            resources = loaded;
                    } catch (JsonSyntaxException e) {
                        Log.i(TAG, "resources:" + e.getMessage());
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    // asked again on the next read
                    requested = false;
                    Log.i(TAG, "resources error:" + code);
                }
            }, null);
        }
        return resources;
    }

    /**
     * Steps of the first-time experience, ordered by their keys; null when there are none.
     */
    public TreeMap<String, FullScaleImage> getHotfixFTE() {
        return hotfixFTE;
    }

    /**
     * The image with this name, or null when there is none (or the name is null).
     */
    public static ImageScale get(String name) {
        Resources r = getResources();
        if (name == null || r.images == null)
            return null;
        return r.images.get(name);
    }

    /**
     * The label of a purchase action such as "can_unsubscribe"; "" when it has none.
     */
    public static String purchaseStatus(String action) {
        Resources r = getResources();
        if (action == null || r.purchaseStatus == null)
            return "";
        String text = r.purchaseStatus.get(action);
        return text == null ? "" : text;
    }
}
