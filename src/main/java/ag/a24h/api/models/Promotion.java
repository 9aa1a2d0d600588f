package ag.a24h.api.models;

import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Image;
import ag.a24h.api.models.system.ImageScale;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import com.google.gson.annotations.SerializedName;

/**
 * Promo banner of the start page: its texts and pictures and the place it opens.
 */
public class Promotion extends DataObject {

    @SerializedName("id")
    public long id;

    @SerializedName("title")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("short")
    public String shortDescription;

    @SerializedName("banner")
    public String banner;

    @SerializedName("images")
    public Image[] images;

    @SerializedName("background")
    public ImageScale background;

    @SerializedName("graphic_title")
    public GraphicTitle graphicTitle;

    @SerializedName("unfocused_btn_icon")
    public ImageScale unfocusedBtnIcon;

    @SerializedName("destination")
    public Destination destination;

    /**
     * The start-page row the banner was loaded with.
     */
    public transient RowSetsDetail.Row.RowPromotion<?> row;

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Promotion[] promotions);
    }

    /**
     * src of the first image of that type, else of the first image, else "".
     */
    public String getImage(String type) {
        if (images == null || images.length == 0) return "";
        for (Image image : images) {
            if (type.equals(image.type))
                return image.src;
        }
        return images[0].src;
    }

    /**
     * Title drawn as a picture.
     */
    public static class GraphicTitle extends ImageScale {
        /**
         * Address of the picture at its TV size.
         */
        public String getValue() {
            return getUrl(GlobalVar.scaleVal(tvWidthPT), GlobalVar.scaleVal(tvHeightPT));
        }
    }
}
