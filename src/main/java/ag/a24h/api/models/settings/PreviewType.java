package ag.a24h.api.models.settings;

import ag.common.tools.GlobalVar;

/**
 * Whether the preview on the start page plays trailers and channels (on by default) or shows
 * pictures only.
 */
public class PreviewType {

    public static boolean current() {
        return GlobalVar.GlobalVars().getPrefBoolean("preview_type", true);
    }
}
