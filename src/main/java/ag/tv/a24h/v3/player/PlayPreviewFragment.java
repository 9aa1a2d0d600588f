/*
 * Shows a preview image for the position being sought while the user moves along the seek bar. A
 * "seekChanged" event stores the target time and posts a runnable on the handler, dropping any one
 * still queued, so rapid changes collapse to the latest. imageLoad starts at most one download at
 * a time and drops requests made while one is running. The fragment appears on a nonzero
 * "seekFocus" and hides on the next "progress" event once DataMain's seek mode is 0.
 */
package ag.tv.a24h.v3.player;

import ag.common.models.Channels;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;
import ag.tv.a24h.R;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Fragmets.BaseFragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Date;

public class PlayPreviewFragment extends BaseFragment {
    public static final String TAG = PlayPreviewFragment.class.getSimpleName();
    protected ImageView mImage;
    protected Channels mChannel;
    /**
     * Bound to the looper of the thread that constructs the fragment, so the seek runnable runs on
     * that thread.
     */
    private final Handler mSeekHandler = new Handler();
    /**
     * Non-null while a download is running; the callback clears it on both success and failure,
     * which lets the next request start.
     */
    protected DownloadBitmapTask tasks;
    /**
     * nLastUpdate holds the latest seek target in seconds, taken from "seekChanged".
     */
    protected long nLastUpdate = 0; protected long nLastUpdateTime = 0;
    protected long nImageLastLoad = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        this.mMainView = inflater.inflate(R.layout.fragment_play_preview, container, false);
        mImage = (ImageView) mMainView.findViewById(R.id.preview);

        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "channel":
                long val = intent.getLongExtra("value", 0);
                mChannel = DataMain.instanse().get((int)val);
                String display_list = GlobalVar.GlobalVars().getPrefStr("display_list");
                if (mChannel.ascpectRatio == 2) {
                    if (display_list.equals("1")) {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mImage.getLayoutParams();
                        mImage.getLayoutParams().width = GlobalVar.scaleVal(1280);
                    } else {
                        mImage.getLayoutParams().width = GlobalVar.scaleVal(980);
                    }
                } else {
                    mImage.getLayoutParams().width = GlobalVar.scaleVal(1280);
                }
                mImage.getLayoutParams().height = GlobalVar.scaleVal(720);
                break;
            case "seekChanged":
                nLastUpdate = value;
                // Removing before posting with zero delay keeps at most one pending runnable, and
                // it runs after the current event has finished dispatching.
                mSeekHandler.removeCallbacks(mSeekRunnable);
                mSeekHandler.postDelayed(mSeekRunnable, 0);
                break;
            case "seekFocus":
                Log.i(TAG, "seekFocus:" + value);
                if (value != 0) {
                    this.mMainView.setVisibility(View.VISIBLE);
                }
                break;
            case "progress":
                // Hides only when seek mode is 0, so progress reports that arrive during a seek
                // leave the preview open.
                if (this.mMainView.getVisibility() == View.VISIBLE && DataMain.instanse().getSeekMode() == 0) {
                    this.mMainView.setVisibility(View.GONE);
                }
            break;
        }
    }


    protected void imageLoad(final long nTime) {
        if (nTime == 0) return;
        final long start = System.currentTimeMillis();
        final long nLoad = nTime;
        VideoMods mVideoMode = GlobalVar.GlobalVars().videoMode();
        final String sImgUrl = "http://203.0.113.12:" + (mVideoMode == VideoMods.UDP ? 1930 : 1931) + "/ch/" + DataMain.instanse().getChannel().id + "/1/" + nTime + ".jpg";
        // only one preview download at a time
        if(tasks == null) {
            // A request that arrives while a download is running is lost, not queued; the image
            // only catches up if another "seekChanged" comes after this download ends.
            tasks = (DownloadBitmapTask) new DownloadBitmapTask(null, new DownloadBitmapTask.Loader() {
                @Override
                public void onLoad(final Bitmap bmImage) {
                    if (bmImage == null) {
                        Log.i(TAG, "SeekImage:null");
                        tasks = null;
                    } else {
                        mImage.setImageBitmap(bmImage);
                        // previewTime is reported in seconds, and only once the image has been
                        // shown.
                        action("previewTime", nTime);
                        Log.i(TAG, "ImageSeekPos: " + nLoad + " time:" + TimeFunc.dateFormat().format(new Date(nLoad * 1000)) + " time load: " + (System.currentTimeMillis() - start) + " sImgUrl " + sImgUrl);
                        tasks = null;
                    }
                }
            }).execute(sImgUrl);
        }
    }


    private final Runnable mSeekRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the field when it runs, not when it was posted, so it loads the newest target.
            long nLastUpdate = PlayPreviewFragment.this.nLastUpdate;
            imageLoad(nLastUpdate);
        }
    };
}
