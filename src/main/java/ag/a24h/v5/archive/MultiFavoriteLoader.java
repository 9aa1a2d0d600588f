/*
 * Callback for MultiActivity's favorite toggle. The returned Video replaces nCurrentVideo and
 * updateView redraws the icon, while errors go to the global error handler.
 */
package ag.a24h.v5.archive;

import ag.a24h.api.Message;
import ag.a24h.api.models.Video;
import ag.common.tools.GlobalVar;

class MultiFavoriteLoader implements Video.LoaderOne {
    final MultiActivity activity;

    MultiFavoriteLoader(MultiActivity t) {
        activity = t;
    }

    @Override
    public void onLoad(Video video) {
        activity.nCurrentVideo = video;
        activity.updateView();
    }

    @Override
    public void onError(int code, Message error) {
        GlobalVar.GlobalVars().error(error, 2);
    }
}
