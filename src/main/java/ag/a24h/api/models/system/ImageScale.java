package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Image served by the image service, which scales it to the size asked in the query; the size
 * it is meant to be shown at on a TV is given in points.
 */
public class ImageScale extends DataObject {

    @SerializedName("src")
    public String src;

    @SerializedName("tv_width_pt")
    public int tvWidthPT;

    @SerializedName("tv_height_pt")
    public int tvHeightPT;

    /**
     * Address of the image scaled to the height, or "" without an image.
     */
    public String getUrl(int height) {
        if (src == null || src.isEmpty()) return "";
        return src + "?h=" + height;
    }

    /**
     * Address of the image scaled to the size, or "" without an image.
     */
    public String getUrl(int width, int height) {
        if (src == null || src.isEmpty()) return "";
        return src + "?w=" + width + "&h=" + height;
    }
}
