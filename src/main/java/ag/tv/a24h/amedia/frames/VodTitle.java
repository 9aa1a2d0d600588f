/*
 * Fills a title panel when a "vodVideo" event arrives: series and season names, the episode name,
 * and a thumbnail. It reads the inherited mVodVideo, looks up its season and series by id, and
 * then starts an asynchronous download for the image.
 */
package ag.tv.a24h.amedia.frames;

import ag.common.models.VodSeasons;
import ag.common.models.VodSerials;
import ag.common.tools.DownloadImageTask;
import ag.tv.a24h.R;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class VodTitle extends VodFragment {
    public static final String TAG = VodFragment.class.getSimpleName();

    protected TextView mTitleView, mVideoView;
    protected ImageView mSerialView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_vod_title, container, false);

        mTitleView = mMainView.findViewById(R.id.mainTitle);
        mVideoView = mMainView.findViewById(R.id.videoTitle);
        mSerialView = mMainView.findViewById(R.id.serialsImage);

        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "vodVideo":
                // A null from either lookup would throw on the next line, so the season and series
                // must already be loaded.
                VodSeasons vodSeason = VodSeasons.get(mVodVideo.vodSeason_id);
                VodSerials vodSerials = VodSerials.get(vodSeason.vodSerials_id);

                mTitleView.setText(vodSerials.name + " (" + vodSeason.name + ")");
                String name = mVodVideo.name;
                Log.i(TAG, "Search:" + name.indexOf(String.valueOf(mVodVideo.n)));
                // This is a plain substring test, e.g. "Pilot" with n=1 becomes "Pilot (серия 1)",
                // while a name containing "15" also matches n=1 and is left unchanged.
                if (name.indexOf(String.valueOf(mVodVideo.n)) == -1)
                    name += " (серия " + mVodVideo.n + ")";
                mVideoView.setText(name);

                final float scale = mMainView.getResources().getDisplayMetrics().density;
                // Height is 80 dp in pixels, e.g. density 2.0 gives Math.round(160.5f) = 161. The
                // width then uses integer arithmetic: 161 * 16 / 9 = 286.
                int h = Math.round((80 * scale + 0.5f));
                int w = Math.round(h * 16/9);
                String sImg = mVodVideo.imageUrl(h, w);
                // The task is given the target view, and the callback copies the loaded drawable
                // onto mSerialView.
                new DownloadImageTask(mSerialView, new DownloadImageTask.Loader() {
                    @Override
                    public void onLoad(ImageView bmImage) {
                        mSerialView.setImageDrawable(bmImage.getDrawable());
                    }
                }).execute(sImg);
                break;
        }
    }
}
