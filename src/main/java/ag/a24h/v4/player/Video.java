/*
 * Plays a channel stream in an Android VideoView and reports player state to the rest of the app
 * through action() messages. play() lays out the view for the current display format and the
 * channel's aspect ratio, loads the stream URI, records where the stream starts in startPlayback
 * and clears Channel.startingPlayback. A single-thread scheduled executor posts a message to the
 * shared monitorHandler every 200 ms, which drives VideoBase.updateTimer and, through it,
 * playState(), progress reports and history saving. MediaPlayer callbacks turn buffering and
 * rendering events into playState and pbLoading messages, and turn playback errors into a delayed
 * retry through Channel.playBack.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.common.PlayState;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Video extends VideoBase implements MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
    private static final String TAG = Video.class.getSimpleName();

    private VideoView mVideo;
    /**
     * Time in ms of the last reported playback error; onError swallows errors that arrive within 5
     * s of it.
     */
    private long tmLastError = 0L;
    /**
     * Last playing state sent by playState(), so a state message goes out only when
     * VideoView.isPlaying() changes.
     */
    private boolean isPlaying = false;
    /**
     * Ticker started in initVideo that feeds monitorHandler; it is shut down in onDestroyView and
     * before a replacement is created.
     */
    private ScheduledExecutorService mMonitorExecutor;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        mMainView = inflater.inflate(R.layout.fragment_video, container, false);

        mVideo = mMainView.findViewById(R.id.Video);
        if ( mVideo != null ) {
            initVideo();
            mVideo.setFocusable(false);
            mVideo.setFocusableInTouchMode(false);
            mVideo.setOnPreparedListener(this);
            // Registered after initVideo, this listener replaces the focus listener installed
            // there; on focus it posts hideControls 10 ms later.
            mVideo.setOnFocusChangeListener(
                    (v, b) -> {
                        if ( b ) {
                            new Handler().postDelayed(() -> action("hideControls", 0), 10);
                        }
                    }
            );
        }
        // Makes this fragment the target of the static monitorHandler, whose ticks call
        // self.updateTimer().
        self = this;
        return mMainView;
    }

    @Override
    public void onDestroyView() {
        // Stopping the ticker here stops the 200 ms messages that would otherwise keep calling
        // updateTimer on this fragment.
        if ( mMonitorExecutor != null ) {
            mMonitorExecutor.shutdownNow();
            mMonitorExecutor = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        if ( mVideo != null ) {
            mVideo.stopPlayback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if ( mVideo != null ) {
            mVideo.stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors within 5 s of the last reported one are consumed with no message and no retry, so
        // a burst of errors yields a single retry.
        if ( System.currentTimeMillis() - tmLastError < 5000 ) {
            return true;
        }
        tmLastError = System.currentTimeMillis();
        Message msg = new Message(new Message.Error(
                getString(R.string.error_playback_video_stream)));
        GlobalVar.GlobalVars().error(msg, 3);

        // After 5 s it retries: live playback restarts live, and archive playback jumps 10 minutes
        // past the last position. For example, positionPlayback 3,600,000 ms gives t10min
        // 4,200,000 ms and a playBack start of 4,200,000 / 10000 * 10 = 4,200 s.
        Handler mHideHandler = new Handler();
        mHideHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (Channel.bPlaybackLive) {
                            mChannel.playBack(0, false, true);
                        } else {
                            long t10min = positionPlayback + 10 * 60 * 1000;
                            mChannel.playBack(t10min / 10000 * 10, Channel.bPlaybackGuideLive || false, true);
                            action("progress", t10min);
                        }
                        mHideHandler.removeCallbacks(this);
                    }
                },
                5000);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }

    @Override
    public boolean onInfo( MediaPlayer mp, int what, int extra ) {
        Log.i(TAG, "what:"+what+" extra:"+extra);
        Log.i(TAG,String.format("VideoSizeChanged w:%d h:%d", mp.getVideoWidth(), mp.getVideoHeight()));
        mp.setOnVideoSizeChangedListener(this);
        switch ( what ) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                action("playState", PlayState.BUFFERING.getText());
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                action("pbLoading", 0);
                break;
        }
        // Returning false leaves the info event to the player's default handling; it is only
        // observed here.
        return false;
    }

    private void initVideo() {
        if ( mVideo == null ) return;
        try {
            mVideo.setOnInfoListener(this);
        } catch ( NoSuchMethodError e ) {
            e.printStackTrace();
        }

        // Only one ticker may run, so any earlier executor is stopped before a new one is created.
        if ( mMonitorExecutor != null ) {
            mMonitorExecutor.shutdownNow();
        }
        mMonitorExecutor = Executors.newScheduledThreadPool(1);
        // Starts at once and repeats 200 ms after each run; the work is handed to monitorHandler
        // so that updateTimer runs on the handler's thread, not the executor thread.
        mMonitorExecutor.scheduleWithFixedDelay(
                () -> {
                    monitorHandler.sendMessage(monitorHandler.obtainMessage());
                },
                0L, 200L, TimeUnit.MILLISECONDS);

        mVideo.setOnClickListener( v -> {
            Log.i(TAG,"ClickVideo");
            action ("ClickVideo", -1);
        } );

        mVideo.setOnErrorListener( this );

        mVideo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus ) {
                action( "FocusVideo", -1);
            }
        });
        mVideo.setClickable( false );
        mVideo.setFocusable( false );
    }

    @Override
    public void playState () {
        // Returns early unless the playing state has changed since the last call, because
        // updateTimer calls this every 200 ms.
        if ( isPlaying == mVideo.isPlaying() )
            return;

        if ( mVideo.isPlaying() ) {
                action("pbLoading", 0);
                action("playState", PlayState.PLAYING.getText());
            } else {
            action("playState", PlayState.PAUSED.getText());
        }
        isPlaying = mVideo.isPlaying();
    }

    private void playerProperty() {
        // Display types 1 to 4 select a layout, and any other value leaves the view with no parent
        // alignment rules; all sizes go through GlobalVar.scaleVal.
        int player_type = (int) DisplayFormat.displayType().id;
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) mVideo.getLayoutParams();

        // Clears alignment rules set by an earlier type-3 layout so they do not carry over to the
        // other types.
        llp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        llp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        llp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        llp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        Log.i(TAG, "Aspect ration:" + mChannel.ar);
        Log.i(TAG, "player_type :" + player_type);

        switch ( player_type ) {
            case 1:
                // A 4:3 or unknown aspect ratio is pillarboxed: a width of 960 plus 160 on each
                // side fills 1280.
                if ( mChannel.ar == null || mChannel.ar.equals("4:3")  ) {
                    llp.width = GlobalVar.scaleVal(960);
                    llp.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                } else {
                    llp.width = GlobalVar.scaleVal(1280);
                    llp.setMargins(0,0,0,0);
                }
                break;
            case 2:
                // 4:3 is enlarged to 1440×1080 and pulled outward by 80 on each side and 180 at
                // top and bottom, leaving 1280×720 inside the frame and cropping the rest. Other
                // ratios, including an unknown one, get width 1280.
                if ( mChannel.ar != null && mChannel.ar.equals("4:3")  ) {
                    llp.width = GlobalVar.scaleVal(1440);
                    llp.height = GlobalVar.scaleVal(1080);
                    llp.setMargins( -GlobalVar.scaleVal(80), - GlobalVar.scaleVal(180),
                            -GlobalVar.scaleVal(80), -GlobalVar.scaleVal(180));
                } else {
                    llp.width = GlobalVar.scaleVal(1280);
                    llp.setMargins(0,0,0,0);
                }
                mVideo.setLayoutParams(llp);
                break;
            case 3:
                // Stretches the view to all four parent edges and widens the content with 160 of
                // negative padding on each side.
                llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mVideo.setPadding (-GlobalVar.scaleVal(160),0,-GlobalVar.scaleVal(160),0);
                break;
            case 4:
                // Keeps the current width and adds a 160 margin on each side.
                llp.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                break;
            default: break;
        }
        mVideo.setLayoutParams( llp );
    }

    @Override
    public void play(Channel.Stream s, long start, Channel ch) {
        // The base call clears audioTracks before the new stream is loaded.
        super.play(s, start, ch);
        GlobalVar.GlobalVars().hideError(3);
        action("StartTime", start);
        action("pbLoading", 1);
        // Resets the history mark so that updateTimer's 60 s check counts from the start of this
        // stream.
        nPatchTime = 0;
        mStream = s;
        mChannel = ch;
        playerProperty();
        Uri uri = Uri.parse(s.url);
        action("loadTime", System.currentTimeMillis());
        mVideo.stopPlayback();
        try {
            Log.i(TAG, "play:" + uri);
            mVideo.setVideoURI(uri);
        } catch ( UnsatisfiedLinkError | IllegalStateException e ) {
            if ( GlobalVar.GlobalVars().getPrefBoolean( "player_type" ) ) {
                WinTools.alert(
                        getString(R.string.title_error), getString(R.string.error_init_play),
                        (dialog, which) -> action("showSettings", 0));
            }
            return;
        }
        mVideo.start();

        GlobalVar.GlobalVars().setPrefInt("channel", mChannel.id );
        action( "channel", mChannel.id );

        // start is in seconds, and 0 means playback from now, so startPlayback takes the current
        // time in ms; otherwise it is start * 1000.
        if ( start == 0 ) {
            int time_error = GlobalVar.GlobalVars().getPrefInt("timeError");
            Date date = new Date();
            startPlayback = date.getTime();
            Log.i(TAG,"!FixTime: server:" + TimeFunc.dateFormat().format(startPlayback) +
                    " second:" + startPlayback + " || device: " +
                    TimeFunc.timeShort().format(startPlayback + time_error * 1000L ));

            action("search_guide", System.currentTimeMillis());
        } else {
            startPlayback = start * 1000;
            action("search_guide", startPlayback);
        }
        // positionPlayback starts at the stream start; updateTimer then sets it to startPlayback
        // plus the player position.
        positionPlayback = startPlayback;
        // Clearing this flag lets updateTimer send progress messages again.
        Channel.startingPlayback = false;
    }

    @Override
    protected long getCurrentPosition() {
        if ( mVideo == null ) return 0;
        return mVideo.getCurrentPosition();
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
        mVideo.stopPlayback();
    }

    @Override
    protected void stopVideoPlayback() {
        mVideo.stopPlayback();
    }

    @Override
    protected void restart() {
        // Calls playBack with the live or archive start. For HLS, it moves positionPlayback back
        // to 30 s before now when startPlayback lies within 30 s of now, then calls playBack again
        // with the same arguments.
        if ( mChannel != null )
            mChannel.playBack( Channel.bPlaybackLive ? 0: startPlayback / 1000, Channel.bPlaybackGuideLive || false, true );

        if ( GlobalVar.GlobalVars().videoMode() == VideoMods.HLS ) {
            if (Math.abs(startPlayback - System.currentTimeMillis()) < 30 * 1000)
                positionPlayback = System.currentTimeMillis() - 30 * 1000;
        }

        if ( mChannel != null )
            mChannel.playBack( !Channel.bPlaybackLive ? startPlayback / 1000: 0, Channel.bPlaybackGuideLive || false, true);
    }

    @Override
    protected void onEvent( String cmd, long params1, Intent intent ){
        // Events are ignored until the view exists, because the base handlers reach pauseVideo,
        // stopVideo and the other methods here, which use mVideo directly.
        if ( mVideo != null )
            super.onEvent( cmd, params1, intent );
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        int w = mediaPlayer.getVideoWidth();
        int h = mediaPlayer.getVideoHeight();
        Log.i(TAG, "onPrepared w:"+ w + " h:"+h+" ar:"+mChannel.ar);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i1) {
        Log.i(TAG,String.format("VideoSizeChanged w:%d h:%d", i, i1));
    }
}
