/*
 * Plays a channel stream in an IjkVideoView inside a fragment and reports state changes upward
 * through action(...) calls. onCreateView inflates the layout and calls initVideo, which registers
 * the info, error, click and focus listeners. It also starts a one-thread scheduler that posts a
 * message every 200 ms to monitorHandler, and that handler runs updateTimer. play() picks the
 * Android or IJK backend and render mode from preferences, the stream and a sysfs file, then
 * starts playback and records startPlayback and positionPlayback, which restart later reuses.
 * onPause and onStop stop and release the view, and onDestroyView stops the scheduler and drops
 * queued messages.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.common.PlayState;
import ag.a24h.system.MediaState;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;
import ag.counters.TNSCounter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.sample.widget.media.IjkVideoView;

public class VideoIJK extends VideoBase implements IMediaPlayer.OnInfoListener, IMediaPlayer.OnErrorListener {
    final private static String TAG = VideoIJK.class.getSimpleName();

    /**
     * Assigned in onCreateView; isPlaying, pauseVideo, stopVideo and playState dereference it
     * without a null check, so they need the view to exist, while getCurrentPosition and onEvent
     * guard against null.
     */
    private IjkVideoView mVideo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mMainView = inflater.inflate(R.layout.fragment_video_ijk, container, false);
        mVideo = (IjkVideoView) mMainView.findViewById(R.id.Video);

        mVideo.setFocusable(false);
        mVideo.setFocusableInTouchMode(false);

        // Must run after mVideo is assigned, because it registers listeners on it and starts the
        // periodic timer.
        initVideo();

        return mMainView;
    }

    @Override
    public void onStop() {
        super.onStop();
        mVideo.stopPlayback();
        mVideo.release(true);
        mVideo.stopBackgroundPlay();
    }

    @Override
    public void onPause() {
        super.onPause();

        mVideo.stopPlayback();
        mVideo.release(true);
        mVideo.stopBackgroundPlay();
    }

    /**
     * Created in initVideo and shut down in onDestroyView; its single thread only posts messages
     * and never touches views itself.
     */
    private ScheduledExecutorService monitorExecutor;

    @Override
    public void onDestroyView() {
        // The scheduler is stopped before queued messages are removed, so no new message can
        // arrive after the queue is cleared and updateTimer cannot touch mMainView once the view
        // is destroyed.
        if (monitorExecutor != null)
            monitorExecutor.shutdownNow();
        monitorHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.i(TAG, "onError:"+ getString(R.string.error_playback_video));

        // Error code 1 is swallowed: returning true marks it handled, with no toast and no retry.
        if (1 == what)
            return true;

        // getContext() is null once the fragment is detached; the toast is then skipped but the
        // delayed error() call is still scheduled.
        if (getContext() != null)
            Toasty.error(getContext(), getString(R.string.error_playback_video), Toast.LENGTH_SHORT, true).show();

        // A new Handler on the calling thread's looper runs error() one second later, so the toast
        // shows before the base class reacts.
        final Handler mHideHandler = new Handler();
        mHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                error();
                mHideHandler.removeCallbacks(this);
            }
        }, 1000);

        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        Log.i(TAG, "what:"+what + " extra:" + extra);
        // Returns true for the buffering events it handles, and false otherwise so the player
        // treats the event as unhandled.
        switch (what) {
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                action("playState", PlayState.BUFFERING.getText());

                return true;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:

                action("pbLoading", 0L);
                return true;

            // Code 10002 also clears the loading indicator, but it still returns false.
            case 10002:

                action("pbLoading", 0L);
                return false;

            default:
                break;
        }
        return false;
    }


    /**
     * Built as a field initializer, so it is bound to the looper of the thread that constructs the
     * fragment; any message, whatever its content, triggers one updateTimer call there instead of
     * on the scheduler thread.
     */
    final private Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(final Message task) { updateTimer();  }
    };

    /**
     * Инициализциия плеера
     */
    private void initVideo() {
        try {
            // A NoSuchMethodError is caught so that the remaining listeners and the timer are
            // still set up if this method is absent at runtime.
            mVideo.setOnInfoListener(this);
        } catch (NoSuchMethodError e) { e.printStackTrace(); }

        // Periodically refresh the timer on the UI thread
        monitorExecutor = Executors.newScheduledThreadPool(1);
        // Initial delay 0 and a fixed 200 ms gap between posts, so updateTimer runs roughly five
        // times a second until shutdown.
        monitorExecutor.scheduleWithFixedDelay(() -> {
            monitorHandler.sendMessage(monitorHandler.obtainMessage());
        }, 0, 200, TimeUnit.MILLISECONDS);

        mVideo.setOnClickListener(view -> {
            Log.i(TAG, "ClickVideo");
            action("ClickVideo", -1L);
        });

        mVideo.setOnErrorListener(this);

        mVideo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                action("FocusVideo", -1L);
        });
    }
    /**
     * Last state reported by playState, so actions fire only on a change between playing and not
     * playing.
     */
    private boolean isPlaying = false;

    @Override
    public void playState() {
        // Example: cached false and now playing sends pbLoading 0, PLAYING and re-applies the
        // audio track; cached true and now stopped sends PAUSED; an unchanged state sends nothing.
        if (isPlaying == mVideo.isPlaying())
            return;

        if (mVideo.isPlaying()) {
            action("pbLoading", 0L);
            action("playState", PlayState.PLAYING.getText());
            initAudio();
        } else {
            action("playState", PlayState.PAUSED.getText());
        }

        isPlaying = mVideo.isPlaying();
    }

    /**
     * Render 3 is used only when the sysfs file exists and player_type is true, otherwise render
     * 1; the Android player is chosen exactly when player_type is false. Example: player_type true
     * with the file present gives render 3 on the IJK backend.
     */
    private void initPlayerIJK() {
        boolean type = GlobalVar.GlobalVars().getPrefBoolean("player_type");

        File prop = new File("/sys/class/video/screen_mode");
        if (prop.exists()) {
            if (type)
                mVideo.setRender(3);
            else
                mVideo.setRender(1);
        } else {
            mVideo.setRender(1);
        }

        mVideo.setAndroidPlayer(!type);
    }

    /**
     * Определение языка аудио
     */
    private void initAudio() {
        try {
            ITrackInfo trackInfos[] = mVideo.getTrackInfo();
            int z = -1;
            int selectTrack = -1;
            String language = GlobalVar.GlobalVars().getPrefStr("audio_list");

            for (ITrackInfo info : trackInfos) {
                z++;
                if (2 == info.getTrackType()) {
                    if (selectTrack == -1)
                        selectTrack = z;

                    Log.i(TAG, "Track:" + info.getLanguage() + " info " + info.getInfoInline() + "selectTrack:" + mVideo.getSelectedTrack(2) + " option:" + language + " z:" + z + " playBack:" + mVideo.getSelectedTrack(2));

                    if (info.getLanguage().equals(language)) {
                        Log.i(TAG, "Select Track:" + info.getLanguage() + " info " + info.getInfoInline() + "selectTrack:" + mVideo.getSelectedTrack(2) + " option:" + language + " z:" + z + " playBack:" + mVideo.getSelectedTrack(2));
                        selectTrack = z;
                        break;
                    }
                }
            }
            // Switches only when a candidate exists and differs from the track already selected,
            // so repeated calls do not reselect the same track.
            if (selectTrack != -1)
                if (selectTrack != mVideo.getSelectedTrack(2))
                    mVideo.selectTrack(selectTrack);
        } catch (Exception e) {
            Log.e(TAG, "error:" + e.getMessage());
        }
    }

    /**
     * Player IJK properties
     */
    private void playerProperty() {
        int npDisplay = GlobalVar.GlobalVars().getPrefInt("display_format");
        boolean type = GlobalVar.GlobalVars().getPrefBoolean("player_type");

        File prop = new File("/sys/class/video/screen_mode");
        if (prop.exists()) {
            if (type)
                mVideo.setRender(3);
            else
                mVideo.setRender(1);
        } else {
            mVideo.setRender(1);
        }

        if (mChannel == null)
            return;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVideo.getLayoutParams();
        // The four parent-align rules are cleared first so that only the chosen format's rules
        // remain; a format value outside 1 to 4 leaves only this clearing.
        lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Fall back to format 3 when no display format is set
        if (npDisplay == 0) {
            DisplayFormat.setDisplayFormat(3L);
            npDisplay = 3;
        }

        switch (npDisplay) {
            case 1: {
                mVideo.setAspectRatio("0");
                lp.setMargins(0, 0, 0, 0);

                break;
            }
            case 3: {
                // The view is stretched to fill its parent only when the channel's aspect ratio is
                // unknown or exactly "4:3".
                if (mChannel.ar == null || mChannel.ar.equals("4:3")){
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }

                mVideo.setAspectRatio("3");


                break;
            }

            case 2: {
                mVideo.setAspectRatio("1");
                mVideo.setAspectRatio("1");

                break;
            }
            case 4: {
                mVideo.setAspectRatio("4");
                // Adds equal left and right margins, scaled from 160, and no top or bottom margin.
                lp.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);

                break;
            }
        }

        // Re-applies the modified params so the view is laid out again with the new rules and
        // margins.
        mVideo.setLayoutParams(lp);
    }

    @Override
    protected long getCurrentPosition() {
        // Returns 0 before the view exists.
        return mVideo== null ? 0 : mVideo.getCurrentPosition();
    }

    @Override
    protected void restart() {
        restart(false);
    }

    @Override
    protected void restart(boolean reset) {
        // In HLS mode, start at least 30 seconds back from now if playback began less than 30 seconds ago
        if (GlobalVar.GlobalVars().videoMode() == VideoMods.HLS && Math.abs(startPlayback - System.currentTimeMillis()) < 30000)
            positionPlayback = System.currentTimeMillis() - 30000;

        Log.i(TAG, "restart:" + (mChannel == null));

        if(mChannel != null) {
            Log.i(TAG, "startPlayback:" + positionPlayback);

            mChannel.fixStartPlay();
            mChannel.playBack(Channel.bPlaybackLive ? 0L : (positionPlayback)/1000, Channel.bPlaybackGuideLive, true, reset);
        }
    }

    @Override
    public void play(Channel.Stream stream, long playTime, Channel channel) {
        long position_guide = 0L;

        GlobalVar.GlobalVars().hideError(3L);

        if (playTime != 0L)
            action("progress", playTime * 1000L);
        else
            action("progress", System.currentTimeMillis());

        action("pbLoading", 1L);

        nPatchTime = 0;
        mStream = stream;
        mChannel = channel;

        Uri uri = Uri.parse(stream.url);

        action("loadTime", System.currentTimeMillis());

        if (mVideo.isPlaying())
            mVideo.stopPlayback();

        try {
            Log.i(TAG, "play:" + uri);
            boolean Android = false;

            // Stream type 1 and .m3u8 streams go to the Android player
            if (Channel.Stream.streamType().getId() == 1L)
                Android = true;

            if (!Android && stream.url.contains(".m3u8"))
                Android = true;
            Log.i(TAG, "play: android:" + Android);

            if(Android) {
                mVideo.setAndroidPlayer(true);
                mVideo.setRender(1);
            } else {
                mVideo.setAndroidPlayer(!GlobalVar.GlobalVars().getPrefBoolean("player_type"));

                if (!GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                    mVideo.setAndroidPlayer(true);
                    mVideo.setRender(1);
                    Log.i(TAG, "IJK position: set");
                }

                // initPlayerIJK runs last, so its render mode and backend choice override those
                // set just above.
                playerProperty();
                initPlayerIJK();
            }

            Log.i(TAG, "setVideoURI:" + uri);

            mVideo.setVideoURI(uri);
        } catch (UnsatisfiedLinkError link) {
            // A native library failure is reported only when the IJK backend is selected; in every
            // case the method returns before start(), so the channel preference and startPlayback
            // are not updated.
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type"))
                WinTools.alert(getString(R.string.title_error), getString(R.string.error_init_play), (dialog, which) -> action("showSettings", 0L) );

            return;
        }

        mVideo.start();

        Log.i(TAG, "setVideoURI:" + uri + " mVideo.start");

        GlobalVar.GlobalVars().setPrefInt("channel", channel.id);

        action("channel", channel.id);

        if (playTime == 0L) {
            int r_channel = GlobalVar.GlobalVars().getPrefInt("timeError");

            startPlayback = System.currentTimeMillis();

            Log.i(TAG, "!FixTime: server:" + TimeFunc.dateFormat().format(startPlayback) + " second:" + startPlayback +" ||" + " device: " + TimeFunc.timeShort().format((startPlayback + r_channel) * 1000));
            action("search_guide", System.currentTimeMillis());
        } else {
            // Seconds are converted to milliseconds, e.g. playTime 1000 gives startPlayback
            // 1,000,000.
            startPlayback = playTime * 1000L;
            action("search_guide", startPlayback);
        }

        positionPlayback = startPlayback;

        Channel.startingPlayback = false;
        // position_guide is still 0 here, so when not live the counter receives 0.
        TNSCounter.call((Channel.bPlaybackLive ? startPlayback : position_guide) / 1000L, false);
    }

    @Override
    void updateTimer(){
        super.updateTimer();
        if (GlobalVar.GlobalVars().getPrefBoolean("show_playback_info")) {
            ((TextView) mMainView.findViewById(R.id.videoInfo)).setText(getVideoString());
            if (mMainView.findViewById(R.id.videoInfo).getVisibility() == View.GONE)
                mMainView.findViewById(R.id.videoInfo).setVisibility(View.VISIBLE);
        } else {
            if (mMainView.findViewById(R.id.videoInfo).getVisibility() != View.GONE)
                mMainView.findViewById(R.id.videoInfo).setVisibility(View.GONE);
        }
    }


    /**
     * Index i counts every track, not just type 1 tracks, so it matches the positional index that
     * getSelectedTrack returns. The language and info are appended only for that selected type 1
     * track.
     */
    protected String getVideoString() {
        StringBuilder players = new StringBuilder();

        players.append("IJKPlayer.");
        if (mVideo != null && mVideo.getTrackInfo() != null) {
            int selectTrack = mVideo.getSelectedTrack(1);
            ITrackInfo trackInfos[] = mVideo.getTrackInfo();
            int i = 0;
            for (ITrackInfo info : trackInfos) {
                if (1 == info.getTrackType())
                    if (i == selectTrack) {
                        players.append("Language:");
                        players.append(info.getLanguage());
                        players.append(" info: ");
                        players.append(info.getInfoInline());
                    }
                i++;
            }
        }

        players.append(" ").append(MediaState.getProperty());

        return players.toString();
    }

    @Override
    protected boolean isPlaying() {
        return mVideo.isPlaying();
    }

    @Override
    protected void pauseVideo() {
        mVideo.pause();
    }

    @Override
    protected void stopVideo() {
        // Both stop variants call the same stopPlayback on the view.
        mVideo.stopPlayback();
    }

    @Override
    protected void stopVideoPlayback() {
        mVideo.stopPlayback();
    }

    @Override
    protected void onEvent(String action, long pos, Intent intent) {
        // Events that arrive before onCreateView assigns mVideo are dropped, so base handling runs
        // only once the view exists.
        if (mVideo == null) {
            return;
        }

        super.onEvent(action, pos, intent);
    }
}
