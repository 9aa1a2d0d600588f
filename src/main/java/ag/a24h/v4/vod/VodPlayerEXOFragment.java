/*
 * Plays VOD streams with ExoPlayer by filling in the player hooks of VodPlayerBase. onCreateView
 * inflates the layout, builds the player in initVideo and only then starts the base timer, whose
 * ticks reach the overridden updateTimer to detect the end of the title. playUrl picks an HLS,
 * DASH or progressive source from the address and loops it. Player callbacks come back as
 * playState and pbLoading events or as a retry after errors. Preview scrubbing events become
 * throttled seeks while paused, and onDestroyView detaches and releases the player.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.common.PlayState;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;

public class VodPlayerEXOFragment extends VodPlayerBase
        implements
        Player.Listener {

    private static final String TAG = VodPlayerEXOFragment.class.getSimpleName();
    private ExoPlayer player;
    /**
     * Offset in ms added to the player position. It is set on each timeline change from the
     * current period's place in its window.
     */
    private long exoStart = 0;
    /**
     * Latest scrub position waiting for previewTempSeekNext to apply it; 0 when none is waiting.
     */
    private long seekNext = 0;
    /**
     * Position of the last direct scrub seek; 0 outside a scrub session.
     */
    private long lastSeek = 0;
    private PlayerView mVideo;

    private DataSource.Factory dataSourceFactory;

    /**
     * Makes the finish event fire once per loaded url; playUrl clears it.
     */
    private boolean isFinish = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate( R.layout.fragment_vod_player_exo, container, false);

        pbLoading = mMainView.findViewById( R.id.pbLoading);
        mVideo = new PlayerView( getContext());
        mVideo = mMainView.findViewById( R.id.Video);
        // The player is built before init starts the ticks that query it.
        initVideo();

        init();
        return mMainView;
    }

    @Override
    public void onDestroyView() {
        if( player != null) {
            player.removeListener( this);
            if( mVideo != null)
                mVideo.setPlayer( null);
            player.release();
        }
        super.onDestroyView();
    }

    private DataSource.Factory buildDataSourceFactory() {
        // Without an application object the factory is null, and it is later handed as it is to
        // the media source factories.
        if( GlobalVar.GlobalVars().app() == null)
            return null;
        return GlobalVar.GlobalVars().app().buildDataSourceFactory();
    }

    private void initVideo() {
        if( mVideo == null)
            return;

        mVideo.setFocusable(false);
        mVideo.setFocusableInTouchMode( false);

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector( getContext(), videoTrackSelectionFactory);

        DefaultRenderersFactory buildRendererFactory = new DefaultRenderersFactory(getActivity());
        // Prefers extension renderers over the built-in decoders when both are available.
        buildRendererFactory.setExtensionRendererMode( DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER );

        dataSourceFactory = buildDataSourceFactory();
        player = new ExoPlayer.Builder(getContext(), buildRendererFactory).setTrackSelector(trackSelector).build();
        // No built-in controller is shown; playback is driven by the fragment's events.
        mVideo.setUseController(false);

        /*
        Выводим видеодорожку на EXOPlayer
         */
        mVideo.setPlayer(player);

        /*
        Событие состояния плеера
         */
        player.addListener( this);
    }

    /**
     * Get the playing state
     */
    @Override
    protected boolean isPlaying(){
        if( player == null)
            return false;

        // Reports the play intent, so buffering while set to play counts as playing, and a pause
        // shows at once.
        return player.getPlayWhenReady();

    }

    /**
     * Get duration in ms
     */
    @Override
    protected long getDuration() {
        if( player == null)
            return 0;

        return player.getDuration();

    }

    /**
     * Get the current position in milliseconds starting from zero
     */
    @Override
    protected long getCurrentPosition() {
        if( player == null)
            return 0;

        // Example: a period starting 4000 ms before its window gives exoStart 4000, so a player
        // position of 1000 reads as 5000.
        return exoStart + player.getCurrentPosition();
    }

    /**
     *  Start playback of the url from the beginning
     */
    @Override
    public void play( String url) {

        // A new stream starts at 0, so the base offset is cleared and the state shows as paused
        // until the player reports that it is playing.
        setStartPlayback(0);
        action("playState", PlayState.PAUSED.getText());
        Log.i( TAG, "play:" + url );
        pbLoading.setVisibility( View.VISIBLE);
        playUrl( url);
    }

    @Override
    protected void seekTo( long nPositionSec) {
         // The position goes to the player as it is, without removing exoStart.
         player.seekTo( nPositionSec);
    }

    /**
     *  Start video
     */
    @Override
    protected void playUrl( String url) {
        // Cleared for each new url so that finish can fire again.
        isFinish = false;
        Log.i( TAG, "url:" + url );
        pbLoading.setVisibility( View.VISIBLE);
        Uri  uri = Uri.parse( url);
        // Stops the current media before the new source is prepared.
        player.stop();

        try {
            Log.i(TAG, "play:" + uri.toString());

            if( getContext() == null)
                return;

            BaseMediaSource mediaSource;
            // The source type is chosen by substring. An address containing ".m3u8" anywhere, even
            // in the query, goes to HLS, then ".mpd" goes to DASH, and all others go to
            // progressive.
            if( url.contains( ".m3u8" )) {
                mediaSource =  new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            }
            else  if( url.contains( ".mpd" )) {
                mediaSource =  new DashMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            }
            else {
                mediaSource =
                        new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)));
            }

            // The source repeats without end, so the end of the title is detected by updateTimer's
            // last-second check.
            LoopingMediaSource loopingSource = new LoopingMediaSource( mediaSource );

            player.prepare( loopingSource);
            player.setPlayWhenReady(true);
        }
        catch (UnsatisfiedLinkError e) {
            if( GlobalVar.GlobalVars().getPrefBoolean("player_type"))
                WinTools.alert( getString( R.string.title_error), getString( R.string.error_init_play), (dialog, id) -> {
                    action("showSettings", 0 );
                });

        }
    }


    // Navigate the seek time within the video
    @Override
    protected void forward() {
        // A known duration is needed, since the step size is derived from it.
        if( duration == 0)
            return;

        // Steps forward to the next twentieth of the duration. Example: duration 600000 gives
        // steps of 30000, and position 95000 becomes (125000/30000)*30000 = 120000.
        int nForward = Math.round( duration/20);
        long nStart = getStartPlayback() + getCurrentPosition();
        nStart = Math.round((nStart+nForward)/nForward)*nForward;

        // A target past the end is set to 1 s before the end.
        if( nStart > duration)
            nStart = duration - 1000;

        seek( nStart);
    }

    @Override
    protected void rewind() {
        if( duration == 0)
            return;

        int nForward = Math.round( duration/20);
        long nStart = getStartPlayback() + getCurrentPosition();

        // Subtracting half a step before the integer division picks the grid point below. Example:
        // step 30000 and position 95000 give 80000/30000 = 2, so the target is 60000; negative
        // results are clamped to 0.
        nStart = (Math.round( (nStart - nForward/2 )/nForward) * nForward);
        if( nStart < 0)
            nStart = 0;

        seek( nStart);
    }

    /**
     *  Pause the video
     */
    @Override
    protected void VideoPause() {
        Log.i( TAG, "VideoPause" );

        player.setPlayWhenReady(false);
        player.getPlaybackState();
    }

    /**
     *  Start video
     */
    @Override
    protected void VideoStart() {
        player.setPlayWhenReady(true);
        player.getPlaybackState();
    }

    /**
     * Остановить видео
     */
    @Override
    protected void VideoStop() {
        player.stop();
    }

    /*
   Player.EventListener

    */
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
       /*  The starting point for merging multiple clips
        */

        if( player.getCurrentPeriodIndex() >= timeline.getPeriodCount() ) {
            // When the current period index lies past the timeline, no offset applies.
            exoStart = 0;
        }
        else {
            // The period's place in its window is negated, so a period starting before its window
            // adds to the position.
            long nStart = timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period()).getPositionInWindowMs();
            exoStart = -nStart;
        }
    }

    @Override
    public void onPositionDiscontinuity (int reason){
    }

    /**
     * Обработчик локальных сообщений
     */
    @Override
    protected void onEvent( String msg, long position, Intent data) {
        super.onEvent( msg, position, data);
        switch (msg) {
            // Ends a scrub: seeks to the chosen point, resumes 10 ms later, and clears the scrub
            // state so the next scrub starts with a direct seek.
            case "continuePlaySeek":
                Log.i(TAG , "play previewTempSeek continuePlay:" + position/1000);
                player.seekTo( position );
                new Handler().postDelayed( this::VideoStart, 10);

                lastSeek = 0;
                seekNext = 0;
                break;


            case "previewTempSeek":
                Log.i(TAG , "<seek previewTempSeek:" + position + " setPlayWhenReady: " + player.getPlayWhenReady());

                // Scrubbing always pauses playback first.
                if ( player.getPlayWhenReady() ) {
                    player.setPlayWhenReady( false );
                    player.getPlaybackState();
                }

                long nNextSec = position/1000;
                // A target in the same whole second as the player is ignored.
                if( nNextSec == player.getCurrentPosition() /1000)
                    return;

                // While an earlier scrub seek has not yet placed the player at its target, new
                // targets are queued. The first one posts previewTempSeekNext after 50 ms and
                // later ones only overwrite seekNext, so only the newest is applied.
                if( lastSeek != 0 && lastSeek != player.getCurrentPosition()) {
                    if( seekNext == 0 ){
                        seekNext = position;
                        new Handler().postDelayed(() -> action("previewTempSeekNext", position), 50);
                    }
                    else
                        seekNext = position;
                    return;
                }

                // Otherwise the seek happens at once, and the target is remembered for the check
                // above.
                player.seekTo( position );
                player.setPlayWhenReady( false );
                lastSeek = position;
                Log.i(TAG , ">play previewTempSeek:" + nNextSec );
                break;

            case "previewTempSeekNext":
                // Applies the queued target, if there is one, and clears it.
                if( seekNext != 0) {
                    player.seekTo(seekNext);
                    seekNext = 0;
                }
                break;
        }
    }


    public void preparePlayback() {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    public void onSeekProcessed() {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
    }

    /**
     * Событие изменения состояния
     * @param playWhenReady true play false pause
     * @param playbackState состояние плеера
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Any play intent hides the spinner and sends pbLoading 0 and the playing state; otherwise
        // the paused state is sent.
        if( playWhenReady) {
            pbLoading.setVisibility( View.GONE);
            action("pbLoading", 0);
            action("playState", PlayState.PLAYING.getText());
        }
        else {
            action("playState", PlayState.PAUSED.getText());
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    /**
     * Событие ошибки
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        // Reports the error globally with level 4. One second later it runs seek again at the full
        // position, which for non-full streams requests a new stream from there.
        GlobalVar.GlobalVars().error( new Message( new Message.Error(WinTools.getActivity().getString(R.string.error_play_vod))),4);

        Handler mHideHandler = new Handler();
        mHideHandler.postDelayed( new Runnable() {
            @Override
            public void run() {
                seek( getCurrentPosition() + getStartPlayback());
               mHideHandler.removeCallbacks(this);
            }
        },1000);
    }

    @Override
    protected void updateTimer( boolean get) {
        // The base tick runs first and may already be seeking toward autoStartPosition.
        super.updateTimer( get);
        if( isPlaying()) {
            long position = getCurrentPosition();

            // A second guard against playing before the pending start while the player is running.
            if( position < autoStartPosition) {
                seekTo(autoStartPosition);
                return;
            }

            long duration = getDuration();
            // Fires finish once when playback is within 1 s of the end. Example: duration 600000
            // and position 599500 leave 500 < 1000.
            if( position > 0 && duration - position < 1000 && !isFinish ) {
                isFinish = true;
                action("finish", 0);
            }
        }
    }
}
