package ag.a24h.api.models.system;

import ag.common.tools.WinTools;

import android.util.DisplayMetrics;

/**
 * Image shown over the whole screen; getImage asks the image service for the screen's size.
 */
public class FullScaleImage extends ImageScale {

    /**
     * Address scaled to the screen, or null without an image.
     */
    public String getImage() {
        if (src == null || src.isEmpty()) return null;
        DisplayMetrics metrics = WinTools.getContext().getResources().getDisplayMetrics();
        return getUrl(metrics.widthPixels, metrics.heightPixels);
    }
}
