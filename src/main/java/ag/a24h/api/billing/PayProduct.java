package ag.a24h.api.billing;

import ag.a24h.api.models.system.ImageScale;
import ag.a24h.api.models.system.Period;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * Something the user can pay for: a packet or a purchase, shown as a card with its design, price
 * and period.
 */
public class PayProduct extends DataObject {

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("short_description")
    public String shortDescription;

    @SerializedName("price")
    public float price;

    /** the payment period, shown as "price/period" */
    @SerializedName("period")
    public Period periodHuman;

    @SerializedName("design")
    public Design design;

    /** position in the list shown, set by the screen */
    public transient int index;

    /** set from the content's short purchase ids when only part of a series is sold */
    public transient boolean notAllEpisodesAvailable;

    @Override
    public long getId() {
        return id;
    }

    /**
     * Receives either pay products or quick packet bundles, depending on what the server sells
     * for the object.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(PayProduct[] products);

        void onLoad(QuickPackets[] quickPackets);
    }

    /**
     * Card art of a product. The background urls are plain, the images scale to the asked size.
     */
    public static class Design extends DataObject {
        @SerializedName("background_tv")
        public String backgroundTV;

        @SerializedName("small_background_tv")
        public String smallBackgroundTV;

        @SerializedName("logo")
        public ImageScale logo;

        @SerializedName("mini_logo")
        public ImageScale miniLogo;

        @SerializedName("corner_badge")
        public ImageScale cornerBadge;

        @SerializedName("special_features")
        public ImageScale specialFeatures;

        /**
         * The logo url at this size, or "" without a logo.
         */
        public String logo(int width, int height) {
            return logo == null ? "" : logo.getUrl(width, height);
        }

        /**
         * The small logo url at this width, or "" without one.
         */
        public String miniLogo(int width) {
            return miniLogo == null ? "" : miniLogo.getUrl(width);
        }
    }
}
