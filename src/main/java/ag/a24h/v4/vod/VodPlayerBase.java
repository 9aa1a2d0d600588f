/*
 * Drives video-on-demand playback through abstract player hooks that a subclass implements. It
 * turns incoming events into player calls, and it turns player state back into outgoing events. A
 * 200 ms timer started by init runs updateTimer, which reports play state, duration and position,
 * and from time to time writes the watched position back through the shared stream. Opening a
 * title ("vodVideo") either starts it at zero or shows a continue dialog built from saved history.
 * Each stream request ends in onLoad or in a seek callback that stores the stream and plays it.
 * Positions are in ms: the start offset of the current stream plus the player position.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.History;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.PlayState;
import ag.a24h.dialog.ContinueDialog;
import ag.a24h.dialog.DialogTools;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VodPlayerBase extends Base24hFragment implements Common
        , Video.Episode.Stream.LoaderOne{
    /**
     * Shared by every instance. seek tests its type and updateTimer sends position history through
     * it, so it stays null until the first stream loads and then holds the latest one.
     */
    public static Video.Episode.Stream stream;
    /**
     * Media length in ms, 0 while unknown. updateTimer fills it once from the player, and forward
     * and rewind in the subclass do nothing while it is 0.
     */
    long duration;
    ProgressBar pbLoading;
    private Video mVideoPlay;
    private Video.Episode mEpisode;
    /**
     * Pending start in ms that onLoad applies right after play starts; 0 means play from the
     * beginning.
     */
    private long nStartPlay = 0;
    /**
     * Created with no looper argument, so it binds to the thread that builds the fragment.
     * updateTimer therefore runs there, not on the scheduler thread, which only posts messages.
     */
    private final  Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimer(false);
        }
    };

    /**
     * Offset in ms at which the current non-full stream begins. The reported position is this
     * value plus the player position.
     */
    private long _startPlayback = 0;
    /**
     * Last position sent as vodProgress; the "restart" event seeks back to it.
     */
    private long positionPlayback = 0;
    /**
     * Seconds of the last position written as history, rounded down to a multiple of 10. onLoad
     * resets it to 0.
     */
    private long nPatchTime = 0;

    /**
     * Target in ms that updateTimer keeps seeking toward until playback passes it by more than 5
     * s; 0 when there is none.
     */
    long autoStartPosition = 0;

    long getStartPlayback() {
        return _startPlayback;
    }

    void setStartPlayback(long a_startPlayback) {
        if( a_startPlayback != 0)
            Log.i(TAG, "position:" + a_startPlayback);
        this._startPlayback = a_startPlayback;
    }

    private ScheduledExecutorService myScheduledExecutorService;

    @Override
    protected void init() {
        // One worker thread posts a tick every 200 ms, the first one at once. onDetach shuts it
        // down.
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(() -> monitorHandler.sendMessage(monitorHandler.obtainMessage()), 0, 200, TimeUnit.MILLISECONDS);
    }

    void updateTimer(boolean force) {

        playState();

        // While the player is behind a pending start, the rest of the tick is skipped, so no
        // progress or history is reported before the target is reached.
        if( autoStartPosition > getCurrentPosition() ) {
            // keep seeking until the player reaches the pending start position
            seekTo(autoStartPosition);
            return;
        }
        // Example: a target of 600000 and a position of 605001 clear the target, so a later
        // backward seek is no longer pulled forward again.
        if( getCurrentPosition()-5000 > autoStartPosition)
            autoStartPosition = 0;

        if( isPlaying() || force ) {
            // Duration is read only while it is still 0. A negative result is treated as unknown,
            // is not broadcast, and is read again on a later tick.
            if( duration == 0) {
                duration = getDuration();

                if( duration < 0) {
                    duration = 0;
                } else
                action("duration", duration);
           }



            long position = getStartPlayback() + getCurrentPosition();

            // Example: with nPatchTime 0 and position 31000, 31000 > 30000, so nPatchTime becomes
            // 31000/1000/10*10 = 30, and the next write comes once the position passes 60000.
            if( position - nPatchTime*1000 > 30*1000 ) {
                nPatchTime = Math.round(getCurrentPosition()/1000/10)*10;
                // patchStat gets the seconds of the player position alone, without the stream
                // start offset.
                if (stream != null)
                    stream.patchStat( nPatchTime, new Video.Episode.Stream.LoaderOne() {
                        @Override
                        public void onLoad(Video.Episode.Stream obj) {
                            if (obj != null && obj.history != null)
                                Log.i(TAG, "obj.history:" + obj.history.seconds);
                        }

                        @Override
                        public void onError(int code, ag.a24h.api.Message msg) {
                            Log.i(TAG, "vod history error:" + code);
                        }
                    });

                // patch gets the seconds of the full position, start offset included. This value
                // stays in nPatchTime for the next 30 s check.
                nPatchTime = Math.round(position/1000/10)*10;
                if (stream != null)
                        stream.patch(nPatchTime, new Video.Episode.Stream.LoaderOne() {
                            @Override
                            public void onLoad(Video.Episode.Stream obj) {
                                // The callback reads nPatchTime when the answer arrives. It copies
                                // that value into the stream's history before announcing
                                // updateStream for the current episode.
                                if( obj.history == null)
                                    obj.history = new History();
                                obj.history.seconds = (int) nPatchTime;
                            if( mEpisode != null )
                                action("updateStream", mEpisode.getId(), obj);
                                if (obj != null && obj.history != null)
                                    Log.i(TAG, "obj.history:" + obj.history.seconds);
                            }

                            @Override
                            public void onError(int code, ag.a24h.api.Message msg) {
                                Log.i(TAG, "vod history error:" + code);
                            }
                        });
            }


           if( position != positionPlayback ) {
               action("vodProgress", position);/// send update only if it changed
               positionPlayback = position;
           }
        }
    }

    /**
     * Sends the current state on every tick whether or not it changed, so listeners get it at
     * least every 200 ms.
     */
    private void playState() {

        if( isPlaying())
            action("playState", PlayState.PLAYING.getText());
        else
            action("playState", PlayState.PAUSED.getText());

    }

    /**
     * Success path for every stream request that passes this fragment as the loader.
     */
    @Override
    public void onLoad(Video.Episode.Stream obj) {
        stream = obj;
        // Resetting the patch time restarts the 30 s history interval for the new stream.
        nPatchTime = 0;
        // With no HLS address nothing plays, but the duration is still sent.
        if( stream.hls != null ) {
            play(stream.hls);
            // A nonzero nStartPlay, set by the continue choice, makes playback jump there once the
            // stream has started.
            if( nStartPlay != 0)
                seek(nStartPlay);
        }
        action("duration", duration);
    }

    /**
     * set the video position
     *
     * @param intSeek - position in milliseconds
     */
    void seek( long intSeek) {

        // Streams of type "full" cover the whole title, so the player seeks inside them and the
        // start offset is left unchanged.
        if( stream != null && stream.type.equals("full")) {
            new Handler().postDelayed(() -> action("seekData", 0), 10);
            Log.i(TAG, "position:" + intSeek + " duration" + stream.to + " dr:" + getDuration());
            seekTo(intSeek);
            return;
        }

        // Other streams are requested anew from the target second. The offset is stored first and
        // the player is paused until the new stream arrives. Example: seek(1200000) asks for
        // second 1200, and 5000 ms into that stream the reported position is 1205000.
        setStartPlayback(intSeek);
        VideoPause();

        long  nPositionSec = Math.round(intSeek/1000);

        // Without an episode the stream comes from the video itself. With neither, the seek is
        // dropped after the offset has already been stored and the player paused.
        if( mEpisode == null ) {
            if (mVideoPlay == null)
                return;
            mVideoPlay.stream( nPositionSec, new Video.Episode.Stream.LoaderOne() {
                @Override
                public void onLoad(Video.Episode.Stream obj) {
                    stream = obj;
                    // playUrl keeps the offset just stored, unlike play, which resets it to 0.
                    playUrl(obj.hls);
                    // A forced tick reports the position at once, even though the player may not
                    // be playing yet.
                    updateTimer(true);

                    action("seekData", 0);

                    if( obj.history == null)
                        obj.history = new History();
                    // The requested second is written into the stream's history so that listeners
                    // of updateStream see the new position.
                    obj.history.seconds = (int) nPositionSec;
                    if( mEpisode != null )
                        action("updateStream", mEpisode.getId(), obj);
                }

                @Override
                public void onError(int code, ag.a24h.api.Message msg) {
                    // Errors on this path go to the global error display with level 3, while the
                    // episode path below only logs them.
                    GlobalVar.GlobalVars().error(msg,3);
                }
            });

        } else {
            mEpisode.one(mVideoPlay, nPositionSec , true, new Video.Episode.Stream.LoaderOne() {
                @Override
                public void onLoad(Video.Episode.Stream obj) {
                    stream = obj;
                    playUrl(obj.hls);
                    updateTimer(true);


                    action("seekData", 0);

                    if( obj.history == null)
                        obj.history = new History();
                    obj.history.seconds = (int) nPositionSec;
                    if( mEpisode != null )
                    action("updateStream", mEpisode.getId(), obj);
                }

                @Override
                public void onError(int code, ag.a24h.api.Message msg) {
                    Log.i(TAG, "vod history error:" + code);
                }
            });

        }
    }

    @Override
    protected void onEvent(String event, long position, Intent data) {
        super.onEvent(event, position, data);
        switch (event) {
            case "pause":
                VideoPause();
                return;

            case "rewind":
                rewind();
                return;

            case "seek":
                seek( (int) position);
                return;

            case "forward":
                forward();
                return;

            case "stop":
                VideoStop();
                return;

            case "resume":
                VideoStart();
                return;

            case "restart":
                // Replays from the last reported position only when one exists, then resumes
                // playback.
                if( positionPlayback > 0)
                    seek(positionPlayback);

                VideoStart();
                return;

            case "pbLoading":
                Log.i(TAG , "pbLoading:" +position);
                // A value of 1 shows the spinner; any other value hides it.
                pbLoading.setVisibility( position == 1 ? View.VISIBLE : View.GONE);
                return;

            case "vodVideo":
                // This local shadows the field and holds the model's duration in the same unit as
                // history seconds. The field is set in ms later through this.duration.
                int duration;
                // Any pending start from a previous title is cleared before the new title is read.
                nStartPlay = 0;
                mVideoPlay = (Video) data.getSerializableExtra( "obj");
                if( mVideoPlay == null)
                    return;
                // position selects the episode; 0 means the video itself, whose own history and
                // duration then apply.
                mEpisode  = mVideoPlay.get( position);
                duration = mVideoPlay.duration;
                History mHistory;
                if( position != 0) {
                    mHistory = mEpisode.history;
                    duration = mEpisode.duration;
                }
                else
                    mHistory = mVideoPlay.history;

                // Saved history within the first or last 60 s is ignored, and playback starts at 0
                // without the dialog. Example: duration 3600 and saved 3570 give 3570 >= 3540, so
                // the title starts over.
                if( mHistory == null || mHistory.seconds <= 60 || mHistory.seconds >= duration-60) {
                    if( position != 0)
                        mEpisode.one( mVideoPlay,0 ,true, this);
                    else
                        mVideoPlay.stream( 0, this);
                    return;

                }

                // Set once the user picks an entry. The dismiss listener finishes the activity
                // while it is still false.
                AtomicBoolean bChoise = new AtomicBoolean( false );
                History savedHistory = mHistory;
                // The callback treats id 0 as the start-from-zero choice, so a saved entry with id
                // 0 is moved to -1 to keep it on the continue branch.
                if( mHistory.id == 0)
                    mHistory.id = -1;

                Metrics.page("play_vod_continue", mVideoPlay.id);
                ContinueDialog dlg = new ContinueDialog(WinTools.getActivity());

                dlg.setOnDismissListener(dialog -> {
                    if( !bChoise.get() )
                        WinTools.getActivity().finish();

                    if( getActivity() instanceof EventsActivity) {
                        ((EventsActivity) getActivity()).restoreView();
                    }
                    Metrics.back( "video_player","0");
                });
                dlg.setOnCancelListener( di -> Metrics.event("cancel", mVideoPlay.id));


                dlg.show( mVideoPlay, new History[]{mHistory}, history -> {
                    bChoise.set( true );
                    if( history.getId() == 0) {
                        Metrics.event("playback_start", mVideoPlay.id);
                        if( position != 0)
                            mEpisode.one( mVideoPlay,0 ,true, this);
                        else
                            mVideoPlay.stream( 0, this);
                    }
                    else {
                        Metrics.event("playback_continue", mVideoPlay.id);
                        if( position != 0) {
                            // Duration is converted to ms here and sent before the stream loads,
                            // because forward and rewind depend on it.
                            this.duration = mEpisode.duration*1000;
                            nStartPlay = savedHistory.seconds*1000;
                            action("duration", this.duration);
                            mEpisode.one(mVideoPlay, 0, true, new Video.Episode.Stream.LoaderOne() {
                                @Override
                                public void onLoad(Video.Episode.Stream obj) {
                                    // A full stream is played from its start. 100 ms later it is
                                    // moved to the saved point through autoStartPosition, which
                                    // updateTimer enforces until playback gets there.
                                    if( obj != null && "full".equals(obj.type)) {
                                        setStartPlayback(0);
                                        nStartPlay = 0;
                                        VodPlayerBase.this.onLoad(obj);

                                        new Handler().postDelayed(() -> {
                                                    autoStartPosition = savedHistory.seconds * 1000;
                                                    seek(autoStartPosition);
                                        }, 100);
                                    }
                                    else {
                                        // For other stream types, seek requests the saved point as
                                        // a new stream.
                                        stream = obj;
                                        seek(savedHistory.seconds*1000);
                                    }
                                }

                                @Override
                                public void onError(int code, ag.a24h.api.Message msg) {
                                    VodPlayerBase.this.onError(code, msg);
                                }
                            });
                        }
                        else {
                            // The video path leaves the jump to onLoad through nStartPlay.
                            this.duration = mVideoPlay.duration*1000;
                            nStartPlay = savedHistory.seconds*1000;
                            mVideoPlay.stream( 0,this);
                        }
                    }
                });
                return;

            case "togglePlay":
                if( isPlaying())
                    VideoPause();
                else
                    VideoStart();

                return;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The executor exists only after init has run, so init must come before detach.
        myScheduledExecutorService.shutdown();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Only the listed media keys are consumed; all other keys return false to the caller.
        boolean bConsume = true;

        switch (code) {

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Each key acts on ACTION_DOWN only, but the matching up events are consumed as
                // well.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action( isPlaying() ? "pause" : "resume" , 0 );
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("next" , 0 );
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("prev" , 0 );
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("forward" , 0 );
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("rewind" , 0 );
                break;


            case KeyEvent.KEYCODE_MEDIA_STOP:
                // The stop key ends the whole process.
                System.exit(0);

            default:
                bConsume = false;
        }

        return bConsume;
    }

    @Override
    public void onError(int errNo, ag.a24h.api.Message obj) {
        // A missing message is replaced with the empty-content text, so the alert always has
        // something to show.
        if( obj == null )
            obj = new ag.a24h.api.Message( new ag.a24h.api.Message.Error( WinTools.getString(R.string.empty_content)));

        DialogTools.alert(
                WinTools.getString( R.string.title_error),
                obj.error.message,
                (dialog, id) -> {
                    // Pressing the button closes the activity if the fragment is still attached.
                    if( getActivity() != null)
                        getActivity().finish();
                }
        );
    }

    /**
     *  Release and stop the video
     */
    @Override
    public void onStop() {
        super.onStop();
        VideoStop();
    }

    /**
     *  Pause the video
     */
    @Override
    public void onPause() {
        super.onPause();
        VideoPause();
    }

    /**
     * Player
     */
    protected abstract void VideoPause();
    protected abstract void VideoStart();
    protected abstract void VideoStop();
    protected abstract void play(String url);
    protected abstract void playUrl(String url);
    protected abstract void seekTo(long l);
    protected abstract void rewind();
    protected abstract long getCurrentPosition();
    protected abstract long getDuration();
    protected abstract boolean isPlaying();
    protected abstract void forward();

    @Override
    public boolean focus() {
        return false;
    }
}
