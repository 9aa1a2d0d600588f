package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Cover art: the coloured logo and the background picture.
 */
public class Cover extends DataObject {

    @SerializedName("bg")
    public String bg;

    @SerializedName("color_bg")
    public String color_bg;
}
