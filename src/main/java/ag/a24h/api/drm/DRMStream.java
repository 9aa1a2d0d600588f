package ag.a24h.api.drm;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * One DRM variant of a stream: the manifest url and the licence server url.
 */
public class DRMStream extends DataObject {
    @SerializedName("url")
    public String url;

    @SerializedName("license")
    public String license;
}
