/*
 * Shows a still frame of the channel at the paused position while playback is paused, and hides
 * the fragment otherwise. It keeps the last "progress" position and the "loadTime" timestamp sent
 * by other fragments. On a PAUSED "playState" it rounds the position down to a ten-second step,
 * reports it as "startTime" and downloads the matching image. A pause that arrives within one
 * second of loadTime, which a seek sets, is ignored, and failed downloads for the same time retry
 * a bounded number of times.
 */
package ag.tv.a24h.v3.player;

import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;
import ag.tv.a24h.R;
import ag.tv.a24h.constant.PlayState;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Fragmets.BaseFragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PauseFragment extends BaseFragment {
    public static final String TAG = PauseFragment.class.getSimpleName();
    protected ImageView mImage;
    protected ImageView pauseView;
    /**
     * n counts retries for nLast, the last time in seconds whose image was requested; imageLoad
     * resets n whenever that time changes.
     */
    protected long n = 0; protected long nLast = 0;
    protected PlayState playState;
    protected long currentTime;
    /**
     * Wall-clock milliseconds of the last seek, received as "loadTime" and compared with the
     * current time when a pause arrives.
     */
    protected long loadTime;
    protected Guide mGuide;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        this.mMainView = inflater.inflate(R.layout.fragment_pause, container, false);
        init();
        pauseView = (ImageView) mMainView.findViewById(R.id.pauseView);
        mImage = (ImageView) mMainView.findViewById(R.id.PreView);
        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "channel":
                // The channel id comes from the intent extra, not the value parameter. With
                // ascpectRatio 2 the width is scaleVal(1280) when display_list is "1" and
                // scaleVal(980) otherwise; other ratios get scaleVal(1280), and the height is
                // always scaleVal(720).
                long val = intent.getLongExtra("value", 0);
                Channels mChannel = DataMain.instanse().get((int)val);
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
                case "loadTime":
                    loadTime = value;
                    break;
            case "progress":
                currentTime = value;
                break;
            case "showArchive":
            case "showSearch":
            case "showMenu":
                // Opening the archive, search or menu hides only the image; the fragment view
                // keeps its visibility.
                mImage.setVisibility(View.GONE);
                break;
            case "playState":
                playState = PlayState.fromString(value);
                Log.i(TAG, "state:" + playState + " loadTime:" + (System.currentTimeMillis() - loadTime));
                if(playState == PlayState.PAUSED) {
                    // A pause within 1000 ms of a seek is treated as part of that seek, so no
                    // frame is shown.
                    if(System.currentTimeMillis() - loadTime < 1000) {
                        Log.i(TAG, "seek hide:");
                        break;
                    }
                    // currentTime is in milliseconds, and integer division rounds down to whole
                    // ten-second steps in seconds: 1234567 ms gives 123, then 1230 s.
                    long tm = currentTime/10000*10;
                    Log.i(TAG, "time:" + TimeFunc.dateFormat().format(tm*1000) + " tm:" + tm);
                    // startTime is sent back in milliseconds.
                    action("startTime", tm*1000);
                    imageLoad(tm);
                    this.mMainView.setVisibility(View.VISIBLE);
                } else {
                    this.mMainView.setVisibility(View.GONE);
                }
                break;
            case "guideUpdate":
                mGuide = DataMain.instanse().getGuide();
                break;
        }
    }

    protected void imageLoad(final long nTime) {
        // A zero time requests nothing, which also ends any pending retry chain for it.
        if (nTime == 0) return;
        // A new time resets the retry count, and asking for the same time again counts as a retry.
        if (nLast != nTime) {
            nLast = nTime;
            n = 0;
        } else n++;
        long start = System.currentTimeMillis();
        VideoMods mVideoMode = GlobalVar.GlobalVars().videoMode();
        // The port depends on the video mode, 1930 for UDP and 1931 otherwise; the path uses the
        // current channel id and the time in seconds.
        String sImgUrl = "http://203.0.113.12:" + (mVideoMode == VideoMods.UDP ? 1930 : 1931) + "/ch/" + DataMain.instanse().getChannel().id + "/1/" + nTime + ".jpg";
        Log.i(TAG, "img:" + sImgUrl);
        DownloadBitmapTask task = (DownloadBitmapTask) new DownloadBitmapTask(null, new DownloadBitmapTask.Loader() {
            @Override
            public void onLoad(final Bitmap bmImage) {
                if (bmImage == null){
                    // A failed download retries while n is below 10 and nTime is still the latest
                    // requested time. Each retry raises n, so a fresh time gets at most 11 attempts.
                    if(n < 10 && nLast == nTime){
                        imageLoad(nTime);
                    }
                    Log.i(TAG, "SeekImage:null");
                } else {
                    // A successful load makes the image visible again, undoing a hide caused by
                    // the menu events.
                    mImage.setVisibility(View.VISIBLE);
                    mImage.setImageBitmap(bmImage);
                }
            }
        }).execute(sImgUrl);
    }
}
