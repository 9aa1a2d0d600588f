/*
 * Callback for SingleActivity's favorite toggle. The returned Video replaces nCurrentVideo and
 * updateView redraws the icon, while errors are only logged with their code.
 */
package ag.a24h.v5.archive;

import ag.a24h.api.Message;
import ag.a24h.api.models.Video;

import android.util.Log;

class SingleFavoriteLoader implements Video.LoaderOne {
    final SingleActivity activity;

    SingleFavoriteLoader(SingleActivity t) {
        activity = t;
    }

    @Override
    public void onLoad(Video video) {
        activity.nCurrentVideo = video;
        activity.updateView();
    }

    @Override
    public void onError(int code, Message error) {
        Log.i(SingleActivity.TAG,"Favorite:" + code);
    }
}
