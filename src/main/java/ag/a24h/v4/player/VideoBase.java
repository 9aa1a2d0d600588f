/*
 * Holds the playback logic shared by player fragments: the subclass supplies the actual player
 * through the abstract pause, stop, restart, isPlaying and getCurrentPosition methods, and this
 * class turns app events into Channel.playBack calls. Positions are kept as wall-clock
 * milliseconds, with startPlayback as the stream start and positionPlayback as startPlayback plus
 * the player position. updateTimer refreshes positionPlayback on each monitorHandler tick. The
 * static self field routes those ticks to the one instance last assigned to it, and updateTimer
 * also reports progress and saves a history patch once playback has moved 60 s past the last save.
 */
package ag.a24h.v4.player;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.Track;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

public abstract class VideoBase extends Base24hFragment {
    /**
     * Instance whose updateTimer monitorHandler calls; it must be set before the first tick
     * arrives.
     */
    static VideoBase self;
    private static final String TAG = VideoBase.class.getSimpleName();

    Channel.Stream mStream;
    Channel mChannel;
    /**
     * Player position in whole seconds at the last history save.
     */
    long nPatchTime;
    /**
     * Shared by all instances and cleared on every play().
     */
    final static public ArrayList<Track> audioTracks = new ArrayList<>();

    long positionPlayback = 0L;
    long startPlayback = 0L;

    void saveHistory() {
        if ( mStream == null ) return;
        // Integer division truncates before Math.round, so a position of 125,900 ms saves 125 s.
        nPatchTime = Math.round( getCurrentPosition() / 1000 );
        mStream.patch( 0 + nPatchTime, new Channel.Stream.LoaderOne() {
            @Override
            public void onLoad( Channel.Stream one ) {
                Log.i(TAG, "history:" + one.getId());
            }

            @Override
            public void onError( int status, ag.a24h.api.Message msg ) {
                Log.i(TAG, "vod history error:" + status);
            }
        });
    }

    /**
     * Receives the empty messages posted by the subclass's ticker and runs updateTimer on self.
     */
    static final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            self.updateTimer();
        }
    };

    protected abstract void playState ();
    protected abstract void pauseVideo();
    protected abstract void stopVideo();
    protected abstract void stopVideoPlayback();
    protected abstract void restart();
    /**
     * reset also drops a playback start still pending; players that don't tell them apart restart.
     */
    protected void restart(boolean reset) {
        restart();
    }
    protected abstract boolean isPlaying();
    protected abstract long getCurrentPosition();

    void error() {
        // start is the wall-clock time now being shown, and its gap to the current time is how far
        // playback lags live.
        long start = getCurrentPosition() + startPlayback;
        Log.i(TAG,"error playback live: check " + (System.currentTimeMillis() - start));
        // In archive mode with a lag of at least 40 s, it skips 10 s ahead: start 1,000,000 ms
        // gives next 1,010,000 ms and playBack at 1,010 s. Otherwise it goes live and, if playBack
        // returns true, shows the player and then its controls 100 ms later.
        if ( !Channel.bPlaybackLive
                && (System.currentTimeMillis() - start) >= 40 * 1000 ) {
            long next = start + 10 * 1000;
            Log.i(TAG,"error playback live:" + next + " Start:" + start
                    + " time:" + TimeFunc.fullDate().format(next));
            action("progress", next);
            if ( mChannel != null )
                mChannel.playBack(next / 1000, Channel.bPlaybackGuideLive || false, true);
        } else if ( mChannel != null ) {
            Log.i(TAG,"error playback live:live");
            if ( mChannel.playBack(0, false, true) ) {
                action( "hideCatalog", 0 );
                action( "showPlayer", 0 );
                new Handler().postDelayed(() -> action("showPlayerControls", 0 ), 100 );
            }
        }
    }

    @Override
    protected void onEvent(String cmd, long params1, Intent intent) {
        super.onEvent( cmd, params1, intent );
        switch (cmd) {
            case "playUrl":
                // params1 is passed as the start in seconds, and the channel is the one stored
                // under last_channel, or 1 if none is stored.
                Channel.Stream obj = (Channel.Stream)intent.getSerializableExtra("obj");
                if ( obj != null ) {
                    Log.i(TAG, "play_url: hls=" + obj.hls + " udp=" + obj.url);
                    long channel_id = GlobalVar.GlobalVars().getPrefInt("last_channel", 1);
                    Channel channel = DataMain.instance().get( channel_id );
                    play( obj, params1, channel );
                }
                break;
            case "resume":
                action("pbLoading", 1);
                if ( mChannel == null ) break;
                // Converts ms to seconds rounded down to a multiple of 10; for example, 123,456 ms
                // gives 12 * 10 = 120 s.
                long pos = positionPlayback / 10000 * 10;
                // Resumes at that position when guide-live is set or the stream start lies at
                // least 30 s in the past; otherwise it returns to live.
                if ( Channel.bPlaybackGuideLive
                        || (System.currentTimeMillis() - startPlayback) / 1000 >= 30  )
                    mChannel.playBack( pos,false, true );
                else
                    mChannel.playBack(0, Channel.bPlaybackGuideLive || false, true );
                break;
            case "togglePlay":
                if ( mChannel == null ){
                    break;
                }
                Log.i(TAG, "togglePlay:" + isPlaying() );
                if ( isPlaying() ) {
                    pauseVideo();
                } else {
                    Log.i(TAG, "currentTimeMillis:" + (System.currentTimeMillis() - startPlayback)/1000 );
                    // A channel with no archive goes live. A start less than 30 s ago resumes 45 s
                    // before now; otherwise playback restarts from the last position rounded down
                    // to 10 s.
                    if ( mChannel.archived_days == 0) {
                        mChannel.playBack(0, true, true);
                    } else if ((System.currentTimeMillis() - startPlayback)/1000 < 30) {
                        Log.i(TAG, "resume" );
                        mChannel.playBack(System.currentTimeMillis() / 1000 - 45, Channel.bPlaybackGuideLive || false, true);
                    } else {
                        Log.i(TAG, "restart" );
                        long pos1 = positionPlayback / 10000 * 10;
                        mChannel.playBack(pos1, Channel.bPlaybackGuideLive || false, true);
                    }
                }
                break;
            case "pause":
                // The position is saved before pausing so that history holds the point where
                // playback stopped.
                saveHistory();
                Log.i(TAG, "Pause");
                pauseVideo();
                break;
            case "stopVideo":
                Log.i(TAG, "stopVideo");
                stopVideo();
                break;
            case "stopVideoPlayback":
                Log.i(TAG, "stopVideo");
                stopVideoPlayback();
                break;
            case "stop":
                Log.i(TAG, "Stop");
                stopVideo();
                break;
            case "restart":
                Log.i(TAG, "Restart!!!");
                restart();
                break;
            case "rewind":
                if ( mChannel == null ) break;
                // Rewind and forward each step 300 s from the position rounded down to 10 s.
                long pos2 = positionPlayback / 10000 * 10 - 5 * 60;
                mChannel.playBack( pos2,false, true );
                break;
            case "forward":
                if ( mChannel == null ) break;
                long pos3 = positionPlayback / 10000 * 10 + 5 * 60;
                mChannel.playBack( pos3,false, true );
                break;
        }
    }

    void play(Channel.Stream s, long start, Channel ch) {
        audioTracks.clear();
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach(context);
    }

    void updateTimer() {
        playState();
        // The position only advances while playing, so a paused player sends no progress and saves
        // no history.
        if ( !isPlaying() ) return;
        long position = getCurrentPosition() + startPlayback;
        if ( position != positionPlayback  ) {
            // Progress is held back while Channel.startingPlayback is set; play() clears it.
            if ( !Channel.startingPlayback )
                action("progress", position);
            positionPlayback = position;
        }

        // Saves once playback passes 60 s beyond the last save; for example, nPatchTime 125
        // triggers at a position above 185,000 ms.
        if ( getCurrentPosition() - nPatchTime * 1000 > 60 * 1000 )
            saveHistory();
    }
}
