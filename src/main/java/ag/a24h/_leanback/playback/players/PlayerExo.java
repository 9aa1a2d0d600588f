/*
 * Plays media through an ExoPlayer inside a player fragment. onCreateView inflates the layout and
 * calls initVideo, which builds the track selector and renderers factory and then createPlayer.
 * playInternal then turns a Stream into a MediaSource (Widevine or PlayReady DASH, HLS, TS through
 * a progressive source, plain DASH or progressive) and prepares it. As a Player.Listener the class
 * answers state, track, size and error callbacks by sending action events to the surrounding UI.
 * onTracksChanged rebuilds the audio and subtitle lists in PlaybackOptions and picks tracks by the
 * saved languages on a fresh load, while play_language and play_subtitle apply explicit choices as
 * selector overrides.
 */
package ag.a24h._leanback.playback.players;

import ag.a24h.R;
import ag.a24h._leanback.playback.players.models.PlaybackErrorCounter;
import ag.a24h._leanback.playback.players.models.PlaybackErrorMessage;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Language;
import ag.a24h.api.Message;
import ag.a24h.api.drm.DRMStream;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.PlayState;
import ag.common.data.DataObject;
import ag.common.data.HTTPStat;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.tools.exo.ExoUtil;
import ag.common.wrapper.SentryWrapper;
import ag.counters.Metrics;
import ag.receive.Receive;
import ag.service.PlaybackOptions;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.UUID;

public class PlayerExo extends PlayerBase
        implements Player.Listener
{
    private static final String TAG = "PlayerExo";
    /**
     * Null until createPlayer runs, and null again after releasePlayer or the release at the end
     * of onPlayerError, which rebuilds it through initVideo; most methods check for null before
     * using it.
     */
    private ExoPlayer player;
    /**
     * Created once, on the first initVideo, and kept across player rebuilds; audioTrack and
     * textTrack use it to label each format for the track lists.
     */
    private TrackNameProvider trackNameProvider;
    /**
     * Replaced on each initVideo and given to the player that createPlayer builds; its current
     * mapped track info is what onTracksChanged, play_language and play_subtitle use to turn a
     * Track's render, group and track indexes back into ExoPlayer track groups.
     */
    private DefaultTrackSelector trackSelector;
    boolean isAC3Support = false;
    /**
     * Millisecond offset that getCurrentPosition adds to the player position; onTimelineChanged
     * sets it from the current period and playInternal resets it to 0 for each new stream.
     */
    private long exoStart = 0;
    /**
     * Read from the show_log preference each time the view is created; when true, every
     * getCurrentPosition call logs the position it returns.
     */
    private boolean isLog = false;
    /**
     * Last play-when-ready value reported as a playState action, so onPlaybackStateChanged sends
     * PLAYING or PAUSED only when the value actually changes.
     */
    private boolean currentPlayWhenReady = false;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView: " + getClass());
       
        
        // The layout must be inflated and init called before the Video and hide views are looked
        // up, and mVideo must be set before initVideo, which returns at once without it.
        mMainView = inflater.inflate(R.layout.fragment_player_exo, container, false);

        init();

        mVideo = mMainView.findViewById( R.id.Video);

        hide = (FrameLayout) mMainView.findViewById(R.id.hide);

        isLog =  GlobalVar.GlobalVars().getPrefBoolean("show_log", false);

        initVideo();

        return mMainView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Both onDetach and onDestroy release the player; releasePlayer clears the field, so the
        // second call finds null and does nothing.
        releasePlayer();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        releasePlayer();
    }

    private void releasePlayer()
    {
        // An AbstractMethodError from release is logged and swallowed, and the field is cleared
        // and the view unbound in either case, so a later createPlayer builds a fresh instance
        // instead of reusing one in an unknown state.
        if ( player != null ) {
            try {
                Log.i(TAG, "releasePlayer");
                player.release();
            } catch ( AbstractMethodError e ){
                e.printStackTrace();
            }
            player = null;
            mVideo.setPlayer(null);
        }
    }

    /**
     * Built in initVideo with extension renderers preferred over the platform ones, and passed to
     * the player builder in createPlayer.
     */
    protected DefaultRenderersFactory renderersFactory;

    /**
     * Mode passed to the last createPlayer call; playInternal reads it to decide whether to seek
     * to 200 ms before prepare.
     */
    protected boolean useDrm = false;

    protected void createPlayer( boolean useDrm )
    {
        // Without a context nothing happens. The mode is stored before the existing-player check,
        // so a call while a player exists only updates useDrm and leaves that player and its load
        // control as they were built.
        if ( getContext() == null )
            return;

        this.useDrm = useDrm;

        if ( player != null )
            return;

        Log.i(TAG, "useDrm: " + this.useDrm );
        Log.i(TAG, "createPlayer: " + useDrm );
        this.useDrm = useDrm;

        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(getContext(), renderersFactory).setTrackSelector(trackSelector);

        if ( !this.useDrm )
        {
                // Only non-DRM players get this load control: 50 000 ms minimum and maximum
                // buffer, 1 000 ms buffered before playback starts and 5 000 ms after a rebuffer,
                // no byte target, and time thresholds taking priority over size. DRM players keep
                // the builder's default load control.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                                50000,
                                50000,
                                1000,
                                5000)
                        .setTargetBufferBytes( C.LENGTH_UNSET )
                        .setPrioritizeTimeOverSizeThresholds( true )
                        .build();
                playerBuilder.setLoadControl( loadControl );
                Log.i(TAG, "setLoadControl" );
        }
        player = playerBuilder.build();
        player.setPlaybackSpeed(1f);

        // Binding the view shows this player's output; releasePlayer unbinds it with null before
        // the instance is dropped.
        mVideo.setPlayer(player);
    }

    /**
     * Set by initVideo through ExoUtil; mediaSource passes it to the DRM builders and to each
     * stream-type factory, so initVideo must have run before playInternal builds a source.
     */
    private DataSource.Factory dataSourceFactory;

    @Override
    protected void initVideo()
    {
        // Returns early without the video view or a context. Otherwise it makes a new adaptive
        // track selector with default parameters and the renderers factory, then calls
        // createPlayer, which builds a player only when none exists. NoClassDefFoundError and
        // RuntimeException are logged and swallowed, so a failure partway leaves whatever fields
        // were already set.
        if ( mVideo == null )
            return;
        
        if ( getContext() == null )
            return;

        try {
            Log.i(TAG, "initVideo");

            dataSourceFactory = ExoUtil.getDataSourceFactory(getContext());
            DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.Parameters.Builder(getContext()).build();

            mVideo.setFocusable(false);
            mVideo.setFocusableInTouchMode(false);

            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector( getContext(), trackSelectionFactory );
            trackSelector.setParameters( trackSelectorParameters );
            if ( getContext() == null )
                return;

            renderersFactory = new DefaultRenderersFactory(getContext());
            renderersFactory.setExtensionRendererMode(
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            );

            // The current stream's DRM flag decides whether createPlayer installs the custom load
            // control.
            createPlayer( Stream.isDRM() );

            mVideo.setUseController(false);

            // Taps on the video surface are forwarded as a ClickVideo action with value -1 for the
            // surrounding fragment to handle; the built-in controller is turned off just above.
            mVideo.setOnClickListener(view ->{
                Log.i(TAG, "ClickVideo");
                action("ClickVideo", -1 );
            });

            super.initVideo();
            // After onPlayerError releases the player and calls initVideo, this line registers the
            // fragment on the rebuilt player, so callbacks keep arriving.
            player.addListener(this);
            mVideo.setClickable( false );
            mVideo.setFocusable( false );
            // The name provider is created on the first call only and survives later initVideo
            // calls.
            if ( trackNameProvider == null )
                trackNameProvider = new DefaultTrackNameProvider( getResources() );
        } catch ( NoClassDefFoundError e ){
            e.printStackTrace();
        } catch ( RuntimeException e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isPlaying()
    {
        // Reports the play-when-ready flag, not whether frames are advancing, so a player that is
        // buffering but set to play counts as playing.
        if ( player == null )
            return false;
        
        return player.getPlayWhenReady();
    }

    @Override
    public void pauseVideo()
    {
        super.pauseVideo();
        Log.i(TAG, "pauseVideo");
        // Only a player that is set to play is changed, so the pauseVideo - set log marks an
        // actual transition from playing to paused.
        if ( (player != null) && (player.getPlayWhenReady()))
        {
            player.setPlayWhenReady( false );
            Log.i(TAG, "pauseVideo - set");
        }
    }

    @Override
    public void stopVideo()
    {
        super.stopVideo();

        // Live streams clear the screen first. Ads only drop play-when-ready and keep the video
        // view visible, while every other type also hides the video through showVideo(false).
        if ( PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live )
            clearScreen( true );

        if ( PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad )
        {
            if ( player != null )
            {
                super.stopVideo();
                Log.i(TAG, ">stopVideo");
                player.setPlayWhenReady(false);
            }
        }
        else {
            if (player != null)
            {
                player.setPlayWhenReady(false);
                showVideo(false);
            }
        }
    }


    /**
     * Last visibility requested through showVideo, stored on whichever path it takes.
     */
    protected boolean isShowVideo = false;
    protected void showVideo( boolean show )
    {
        Log.i(TAG, "showVideo: " + show );

        // On Android 8.0 and later the player view itself is made visible or gone, and the flag
        // changes only when the view exists. On older releases the view stays and the separate
        // hide overlay is toggled the opposite way, so showing video means hiding the overlay.
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            if ( mVideo != null )
            {
                isShowVideo = show;
                mVideo.setVisibility( show ? View.VISIBLE : View.GONE);
            }
        }
        else
        {
            Log.i(TAG, "onPlayerStateChanged showVideo: " + show );
            isShowVideo = show;
            if (hide != null)
                hide.setVisibility( show ? View.GONE : View.VISIBLE );
        }
    }

    @Override
    public void onTimelineChanged( Timeline timeline, int reason )
    {
        if ( player == null )
            return;

        // When the current period index is outside the new timeline, for example index 0 on a
        // timeline with 0 periods, the offset falls back to 0 instead of asking for a missing
        // period.
        if (   player.getCurrentPeriodIndex() >= timeline.getPeriodCount() )
        {
            exoStart = 0;
            return;
        }
        // Offset of the current period inside the window, added to player positions
        exoStart = - timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period() )
                .getPositionInWindowMs();
    }

    @Override
    protected long getCurrentPosition(){
        // Returns 0 without a player; otherwise the player position plus exoStart, so resume
        // positions checked in onPlaybackStateChanged are compared against the offset value.
        long position = (player == null)?0L:(exoStart + player.getCurrentPosition());

        if ( isLog )
            Log.i(TAG, "position: " + position );

        return position;
    }

    @Override
    protected long getDuration(){
        // Returns 0 without a player; otherwise the player's own duration, which the library gives
        // as C.TIME_UNSET while the duration is unknown.
        return ( player == null)?0L:
                player.getDuration();
    }

    /**
     * Width and height carried as the data of the video_size action; the constructor also logs the
     * size it receives.
     */
    public static class VideoSizeObject extends DataObject
    {
        public final int width;
        public final int height;

        public VideoSizeObject( int width, int height )
        {
            this.width = width;
            this.height = height;
            Log.i(TAG, "VideoSizeObject w: " + width + " h: " + height);
        }
    }

    /**
     * Replaced on every onVideoSizeChanged callback, so it holds the most recent size reported by
     * the player.
     */
    protected  VideoSizeObject currentVideoSize;
    @Override
    public void onPlayWhenReadyChanged( boolean playWhenReady, int reason ) {
        Player.Listener.super.onPlayWhenReadyChanged( playWhenReady, reason );
        Log.i(TAG, "onPlayWhenReadyChanged: " + playWhenReady + " reason: " + reason );
    }

    @Override
    public void onVideoSizeChanged( VideoSize videoSize )
    {
        Player.Listener.super.onVideoSizeChanged( videoSize );
        // The new size is stored in currentVideoSize and sent in the same step as a video_size
        // action with value 0.
        action("video_size", 0, currentVideoSize = new VideoSizeObject( videoSize.width, videoSize.height ));
    }


    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
        Log.i(TAG, "IsPlaying: " + isPlaying );
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
        Log.i(TAG, "onRenderedFirstFrame" );
    }

    /**
     * Set after the first behind-live-window recovery so onPlayerError retries that way once per
     * stream; playInternal clears it when a new stream with a url starts.
     */
    protected boolean fixLiveWindow = false;

    /**
     * Turns player state changes into UI actions: state_ready on READY, the loader shown only
     * while buffering, a pending resume seek, end-of-stream handling, and PLAYING or PAUSED events
     * when play-when-ready changes.
     */
    @Override
    @SuppressWarnings("ReferenceEquality")
    public void onPlaybackStateChanged( final int playbackState)
    {
        Log.i(TAG, "onPlayerStateChanged:" + playbackState
                + " startPosition:" + ((Stream.current == null)?-1: Stream.current.startPosition)
                + " position: " + ((player == null)?-1: player.getCurrentPosition())
        );

        if (playbackState == Player.STATE_READY)
        {
            action( "state_ready", 0);
        }

        if ( ( Stream.current != null )
                && ( Stream.current.startPosition > 0 )
                && ( playbackState != Player.STATE_IDLE) )
        {
            // A positive Stream.current.startPosition, in seconds, is a pending resume point.
            // While the position is more than 500 ms short of it the player seeks there and
            // updateStream(true) is posted 100 ms later; once the position is within 500 ms the
            // point is cleared to 0 so later state changes do not seek again. Example:
            // startPosition 120 and position 10 000 ms give 119 500 >= 10 000, so it seeks to 120
            // 000 ms.
            if ((Stream.current.startPosition * 1000L - 500L) >= getCurrentPosition() )
            {
                // A resume point past the known duration is pulled back to five seconds before the
                // end: a duration of 100 000 ms with startPosition 200 gives (100 000 - 5 000) /
                // 1000 = 95 seconds.
                if ( ( duration > 0) && ( Stream.current.startPosition * 1000L > duration ))
                {
                    Stream.current.startPosition = ( duration - 5*1000L )/1000L;
                }
                player.seekTo(Stream.current.startPosition * 1000L );
                Log.i(TAG, "onPlayerStateChanged player.seekTo:" + Stream.current.startPosition );
                new Handler().postDelayed(() -> updateStream(true), 100L);
            }
            else{
                String info = "onPlayerStateChanged:" + playbackState
                        + " playbackState:" + ( ( Stream.current == null )? 0L : Stream.current.startPosition )
                        + " position:" + getCurrentPosition()
                        ;
                Log.i(TAG, info + " seek finish" );
                Stream.current.startPosition = 0;
                Log.i(TAG, "onPlayerStateChanged: clear");
            }
        }

        // Any state other than buffering hides the loader, so READY, ENDED and IDLE all clear it.
        if (playbackState == Player.STATE_BUFFERING) {
            action( "show_player_loader", 1);
        }  else {
            action( "show_player_loader", 0);
        }

        if ( playbackState == Player.STATE_ENDED )
        {
            // During a blackout the elapsed position is added to the start-playback offset and the
            // player restarts at 0. Otherwise playback is marked complete and isStop is set, which
            // makes onTracksChanged and most of onPlayerError return early for this stream.
            if ( BlackOut.getIsBlackOut() )
            {
                setStartPlayback( getCurrentPosition() + getStartPlayback() );
                player.seekTo(0);
            }
            else
            {
                complete();
                isStop = true;
                player.setPlayWhenReady(false);
            }
        }
        else if (currentPlayWhenReady != player.getPlayWhenReady() )
        {
            // The assignment inside the condition updates the cached flag before choosing the
            // event, so the next callback compares against the new value and no duplicate PLAYING
            // or PAUSED is sent.
            if ( ( currentPlayWhenReady = player.getPlayWhenReady() ) )
            {
                action("playState", PlayState.PLAYING.getText());
            }
            else
            {
                action("playState", PlayState.PAUSED.getText());
            }
        }
    }

    /**
     * Only when a catchup blackout URL is configured does the player switch to it: a progressive
     * source on a fresh data source factory, repeat off, video shown and play started. Without
     * that URL only the base class handling runs.
     */
    @Override
    protected void startBlackOut() {
        super.startBlackOut();

        if ( player == null )
            return;

        DataSource.Factory dataSourceFactory = ExoUtil.getDataSourceFactory(getContext());

        if (Configuration.getCatchupBlackoutMattressUrl() != null) {
            MediaItem mediaItem = MediaItem.fromUri(Configuration.getCatchupBlackoutMattressUrl());
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);
            player.setMediaSource(mediaSource);
            player.prepare();
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
            showVideo(true);
            player.setPlayWhenReady(true);
            Log.i(TAG, "startBlackOut");
        }
    }

    @Override
    protected void updateTimer()
    {
        // The base timer runs only while a player exists. While playing, with the
        // show_playback_info preference on and the videoInfo view present, the view shows video,
        // audio, an optional subtitle line and HTTP statistics and is revealed; with the
        // preference off it is hidden. While paused nothing changes, so the panel keeps its last
        // text.
        if ( player != null )
        {
            super.updateTimer();

            if (isPlaying()) {
                if (GlobalVar.GlobalVars().getPrefBoolean("show_playback_info")
                        && ( mMainView.findViewById(R.id.videoInfo) != null ) )
                {
                    String str = "ExoPlayer2: " + getVideoString() + "\naudio: " + getAudioString();
                    String sub = getSubsString();
                    if (!sub.isEmpty())
                        str += "\nsubtitle: " + sub;
                    str += "\n" + HTTPStat.show();
                    ((TextView) mMainView.findViewById(R.id.videoInfo)).setText(str);
                    if (mMainView.findViewById(R.id.videoInfo).getVisibility() == View.GONE)
                        mMainView.findViewById(R.id.videoInfo).setVisibility(View.VISIBLE);
                } else {
                    if (mMainView.findViewById(R.id.videoInfo).getVisibility() != View.GONE)
                        mMainView.findViewById(R.id.videoInfo).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The position goes to the player as given, without the exoStart offset that
     * getCurrentPosition adds, and playback is then set to resume.
     */
    @Override
    protected void seekPlay( long playbackPosition ){
        if ( player != null ) {
            player.seekTo(playbackPosition);
            Log.i(TAG, "onPlayerStateChanged: seekPlay:" + playbackPosition);
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void resumePlay()
    {
        Log.i(TAG, "resumePlay:?");
        super.resumePlay();

        if ( player != null ) {
            // Setting play-when-ready on a prepared player resumes it; the base class handles its
            // own state first.
            player.setPlayWhenReady(true);
            Log.i(TAG, "resumePlay:");
        }
    }

    private String getAudioString()
    {
        // Returns an empty string when no audio format is selected; otherwise the format overload
        // adds codec, id, language, sample rate, channel count and decoder counters.
        Format format = player.getAudioFormat();

        if ( format == null )
            return "";

        return getAudioString( format );
    }

    private String getSubsString()
    {
        // Reads the subtitle track currently selected in PlaybackOptions and returns an empty
        // string when there is none or it carries no format, which keeps the subtitle line out of
        // the info panel.
        Track track = PlaybackOptions.getSubtitleTrack();
        if ( ( track == null )
                || (track.getFormat() == null ) )
            return "";

        return getAudioString( track.getFormat() );
    }

    protected String getVideoString()
    {
        if ( player == null )
            return "";

        String ret = "";
        Format format = player.getVideoFormat();
        DecoderCounters counters = player.getVideoDecoderCounters();

        // Stays empty until both a video format and decoder counters exist. The bitrate is shown
        // rounded in kbit/s, so 2 500 000 bit/s prints as 2500 kBit/s, and the library's -1 for an
        // unknown bitrate is left out by the > 0 test.
        if (( format != null )
            && (counters != null))
        {
            ret = format.sampleMimeType
                    + " " + getPlayHost()
                    + " type: " + Stream.StreamType.current().getName()
                    + "  id: " + format.id + " " + format.width + "x" + format.height;
            if (format.bitrate > 0)
                ret += " bitrate: " + Math.round(format.bitrate / 1000f) + " kBit/s";
        }

        return ret;
    }

    private static String getDecoderCountersBufferCountString(DecoderCounters counters) {
        if ( counters == null )
            return "";

        // ensureUpdated is called first so counter values written on the playback thread are
        // visible before they are read here. The labels stand for skipped input, skipped output,
        // rendered, dropped, maximum consecutive dropped and dropped-to-keyframe buffer counts.
        counters.ensureUpdated();
        return " sib:" +
                counters.skippedInputBufferCount +
                " sb:" +
                counters.skippedOutputBufferCount +
                " rb:" +
                counters.renderedOutputBufferCount +
                " db:" +
                counters.droppedBufferCount +
                " mcdb:" +
                counters.maxConsecutiveDroppedBufferCount +
                " dk:" +
                counters.droppedToKeyframeCount;
    }

    private String getAudioString(Format format)
    {
        DecoderCounters counters = player.getAudioDecoderCounters();
        // Returns no when the player has no audio decoder counters yet, even when a format was
        // passed.
        if ( counters == null )
            return "no";
        return format.sampleMimeType
                + " (id:" + format.id + " language:" + format.language + " hz:" + format.sampleRate
                + " ch:" + format.channelCount + getDecoderCountersBufferCountString( counters ) + ")";
    }


    @Override
    protected void play_language( Track track )
    {
        String mimeType = "!!";
        if ( track.getFormat() != null )
            mimeType = track.getFormat().sampleMimeType;

        Log.i(TAG, "play_language audioCodec: >"
                + " lang: " + track.lang
                + " name: " + track.name
                + " mimeType: " + mimeType
                + " group: " + track.group_id + " track: " + track.track_id
        );

        // The renderer is re-enabled first in every branch. Track ids -2 and -1 only clear audio
        // overrides and leave the choice to the selector's defaults; any other id overrides to
        // that track of the mapped group, which needs current mapped track info and adds no
        // override while none exists.
        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
        parametersBuilder.setRendererDisabled( track.render_index, false );

        if ( track.track_id == - 2 )
        {
            parametersBuilder.clearOverridesOfType( C.TRACK_TYPE_AUDIO );
        }
        else if ( track.track_id == - 1 )
        {
            parametersBuilder.clearOverridesOfType( C.TRACK_TYPE_AUDIO );
        }
        else
        {
            parametersBuilder.clearOverridesOfType( C.TRACK_TYPE_AUDIO );

            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if ( mappedTrackInfo != null )
            {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups( track.render_index );

                parametersBuilder.addOverride(
                        new TrackSelectionOverride(
                                trackGroups.get(track.group_id),
                                track.track_id));

                Log.i(TAG, "audioCodec: > Override: " + track.lang
                        + " name: " + track.name
                        + " mimeType: " + track.getFormat().sampleMimeType
                        + " group: " + track.group_id + " track: " + track.track_id
                );

                // Choosing an AC3 track raises the audio channel limit to 6 and sets default audio
                // attributes with audio focus handling turned on.
                if ( MimeTypes.AUDIO_AC3.equals( track.getFormat().sampleMimeType ))
                {
                    parametersBuilder.setMaxAudioChannelCount( 6 );
                    player.setAudioAttributes( AudioAttributes.DEFAULT, true );
                }
            }
        }
        // Audio parameters go through the player's setTrackSelectionParameters, while
        // play_subtitle writes to the selector directly; without a player the built parameters are
        // dropped.
        if ( player != null )
            player.setTrackSelectionParameters( parametersBuilder.build() );

        Format format = track.getFormat();
        if ( track.getFormat() != null )
            Log.i( TAG, "audio " + " trackSelector.setParameters lang: " + format.language + " sampleMimeType:" + format.sampleMimeType );

        // Marks the audio as chosen for this stream, so searchAudio no longer replaces it until
        // playInternal resets the flag for the next stream.
        playbackAudioSet = true;
        super.play_language( track );

        // With forced subtitles in use, a stream naming a forced language gets the first subtitle
        // track in that language that is not the off entry, applied without saving it as a
        // preference. A stream without one re-applies the current subtitle track, also unsaved, so
        // the subtitle choice is set again after the audio change.
        Stream stream = Stream.current;
        if (Stream.hasForceSubtitles() && stream != null) {
            if (stream.forceSubtitles()) {
                ArrayList<Track> list = PlaybackOptions.getSubtitleTracks();
                if (list != null) {
                    String forceSubtitles = stream.drm.forceSubtitles;
                    for (Track track1 : list) {
                        if ((track1.track_id != -2) && track1.lang.equals(forceSubtitles)) {
                            Format format1 = track1.getFormat();
                            if (format1 != null) {
                                Log.i(TAG, "forceSubtitles: " + forceSubtitles + "lang: " + format1.language + " sampleMimeType:" + format1.sampleMimeType);
                            }
                            play_subtitle(track1, false);
                            break;
                        }
                    }
                }
            } else if (PlaybackOptions.getSubtitleTrack() != null) {
                play_subtitle(PlaybackOptions.getSubtitleTrack(), false);
            }
        }
    }

    /**
     * Adds one Track per text format that declares a language and skips formats without one. Ids
     * follow the list size at the moment of adding, so with two tracks already listed the next one
     * gets id 3 and numbering continues across renderers. prepareTextTracks runs once after the
     * scan.
     */
    protected void textTrack( int index, TrackGroupArray mappedTrackGroups )
    {
        Log.i(TAG, ">textTrack: " + index );

        for ( int groupIndex = 0; groupIndex < mappedTrackGroups.length; groupIndex++ )
        {
            TrackGroup group = mappedTrackGroups.get(groupIndex);
            for ( int trackIndex = 0; trackIndex < group.length; trackIndex++ )
            {
                Format format = group.getFormat(trackIndex);

                if ( format.language != null )
                {
                    String name = trackNameProvider.getTrackName(group.getFormat(trackIndex));

                    name = GlobalVar.showValue( name );

                    PlaybackOptions.getSubtitleTracks().add(
                            new Track(
                                    PlaybackOptions.getSubtitleTracks().size() + 1,
                                    name,
                                    index,
                                    groupIndex,
                                    trackIndex,
                                    format.language,
                                    C.TRACK_TYPE_TEXT,
                                    format
                            )
                    );
                }
            }
        }
        PlaybackOptions.prepareTextTracks();
        Log.i(TAG, "SubtitleTracks: " + PlaybackOptions.getSubtitleTracks().size() );
    }


    protected void searchText()
    {
        String text = Language.AudioLanguage.getTextLanguage();
        Log.i(TAG, "searchText: " + text );

        // The saved value -- selects a built-in off entry with id -2 and -2 indexes, which
        // play_subtitle treats as turning text off.
        if ( text.equals("--") )
        {
            play_subtitle( new  Track( -2, WinTools.getString( R.string.subtitle_default) , -2,-2,-2, "--", C.TRACK_TYPE_TEXT, null ));
        }
        else
        {
            // Each subtitle track whose format language equals the saved language is stored and
            // applied in turn, so with several matches the last one stays selected; play_subtitle
            // with one argument also saves the preference.
            for ( Track t : PlaybackOptions.getSubtitleTracks() )
            {
                Format format = t.getFormat();
                if ( format.language != null )
                {
                    if ( format.language.equals( text ) )
                    {
                        Log.i(TAG, "searchText: " + text + " lang: " + t.lang );
                        PlaybackOptions.setSubtitleTrack( t );
                        play_subtitle( t );
                    }
                }
            }
        }
    }

    /**
     * Only live playback with a known channel gives a preferred codec; every other case returns an
     * empty string, which searchAudio reads as no codec preference.
     */
    protected String getAudioMimeType(){
        String audioCodec = "";
        if ( ( PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live ) && ( mChannel != null ) )
        {
            if (mChannel.audioCodec != null )
                audioCodec = mChannel.audioCodec;
        }
        return audioCodec;
    }

    protected void audioTrack( int index, TrackGroupArray mappedTrackGroups )
    {
        // Adds each audio format of each group with its label cut at the first comma, so a name
        // such as English, Stereo is listed as English. A Resources.NotFoundException while naming
        // skips only that format. prepareAudioTracks runs once after the scan.
        Log.i(TAG, "fixAS3:" + Vendor.fixAC3( ) );

        for ( int groupIndex = 0; groupIndex < mappedTrackGroups.length; groupIndex++ )
        {
            TrackGroup group = mappedTrackGroups.get(groupIndex);
            for ( int trackIndex = 0; trackIndex < group.length; trackIndex++ )
            {
                Format format = group.getFormat(trackIndex);
                getAudioString( format );
                try {
                    String name = trackNameProvider.getTrackName(group.getFormat(trackIndex));

                    if ( name.contains(",") )
                        name = name.substring(0, name.indexOf(","));

                    Log.i(TAG, "audioCodec: "
                            + format.language
                            + " name: " + name
                            + " mimeType: " + format.sampleMimeType
                            + " groupIndex:" + groupIndex
                            + " trackIndex: " + trackIndex
                    );


                    PlaybackOptions.getAudioTracks().add(
                            new Track(
                                    PlaybackOptions.getAudioTracks().size() + 1,
                                    GlobalVar.showValue(name),
                                    index,
                                    groupIndex,
                                    trackIndex,
                                    format.language,
                                    C.TRACK_TYPE_AUDIO,
                                    format
                            )
                    );
                } catch ( Resources.NotFoundException e ){
                    e.printStackTrace();
                }
            }
        }
        PlaybackOptions.prepareAudioTracks();
        Log.i(TAG, "AudioTracks: " + PlaybackOptions.getAudioTracks().size() );
        Log.i(TAG, "VideoTrack:" + PlaybackOptions.getVideoTracks().size());
    }

    protected void videoTrack( int index, TrackGroupArray mappedTrackGroups )
    {
        trackSelector.buildUponParameters();
        for (int groupIndex = 0; groupIndex < mappedTrackGroups.length; groupIndex++) {
            Integer[] tracks = new Integer[ mappedTrackGroups.get( groupIndex ).length ];
        }
    }

    /**
     * Only live playback can be current. With a channel, it is current when its id matches
     * ChannelList's current entry, and not current when there is no current entry; with no channel
     * at all it counts as current.
     */
    protected boolean isCurrent(){
        if ( PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live )
        {
            if ( mChannel != null )
            {
                if ( ChannelList.getCurrent() == null )
                {
                    Log.i(TAG, "ChannelList.getCurrent null");
                    return false;
                }
                return mChannel.getId() == ChannelList.getCurrent().getId();
            }
            return true;
        }
        return false;
    }



    /**
     * Returns without an activity or once the stream has ended (isStop). Otherwise it hides the
     * loaders and any error, hides the preview 300 ms later on the first load, shows the video 500
     * ms later once per playInternal, and sets the player to play.
     */
    @Override
    public void onTracksChanged( Tracks tracks )
    {
        Player.Listener.super.onTracksChanged( tracks );

        if ( getActivity() == null )
            return;

        Log.i(TAG, "onTracksChanged: "+ isLoad + " isStop: "+ isStop + " isFirst: " + isFirst + " isLoad: " + isLoad);

        if ( isStop )
            return;


        action("show_player_loader", 0);
        action("cancel_error", 0);
        if ( isFirst )
           new Handler().postDelayed(() -> action( "hidePreview", 0 ), 300);

        if ( startingPlayback )
        {

            new Handler().postDelayed(() -> showVideo( true ), 500);
            startingPlayback = false;
        }


        player.setPlayWhenReady(true);
        Log.i(TAG, "PlayWhenReady: " + player.getPlayWhenReady());

        // On a fresh load start_play carries the channel id, or 0 without a channel; the main
        // loader is hidden only after the first stream, matching where playInternal shows it.
        if (isLoad)
        {
            if ( ! isFirst )
                action( "hide_main_loader", 0 );
            action( "start_play", (mChannel != null)?mChannel.getId():0 );
        }

        // The lists are cleared before the rebuild because audioTrack and textTrack append;
        // without this every track change would add the same tracks again.
        PlaybackOptions.clear();

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        // Without mapped info the method returns before isLoad and isFirst are cleared, so the
        // next track change still runs the language searches for this stream.
        if (mappedTrackInfo == null)
        {
            Log.i(TAG, "mappedTrackInfo: null" );
            return;
        }

        Log.i(TAG, "mappedTrackInfo.getRendererCount: " +  mappedTrackInfo.getRendererCount());

        for ( int index = 0; index < mappedTrackInfo.getRendererCount(); index++)
        {
            TrackGroupArray mappedTrackGroups = mappedTrackInfo.getTrackGroups( index );

            // Renderers with no track groups are skipped; the others are routed by the renderer's
            // track type, and the language searches run only while isLoad marks a fresh stream.
            if ( mappedTrackGroups.length == 0 )
                continue;

            int type = player.getRendererType( index );
            switch ( type )
            {
                case C.TRACK_TYPE_AUDIO:
                    audioTrack( index, mappedTrackGroups);
                    if ( isLoad )
                        searchAudio();
                    break;
                case C.TRACK_TYPE_TEXT:
                    textTrack( index, mappedTrackGroups);
                    if ( isLoad )
                        searchText();
                    break;
                case C.TRACK_TYPE_VIDEO:
                    videoTrack( index, mappedTrackGroups );
                    break;
            }
        }

        // Clearing these flags makes later track changes for the same stream only rebuild the
        // lists and leave the selected tracks alone.
        isLoad = false;
        isFirst = false;
        Log.i(TAG, "Track load" );
    }

    /**
     * True once audio or subtitles were chosen explicitly for the current stream; searchAudio then
     * leaves the audio selection alone.
     */
    protected boolean playbackAudioSet = false;

    /**
     * Runs only with more than one audio track. The saved language is lowercased and compared
     * exactly to each format language. A match is skipped only when a codec preference exists, its
     * mime type differs and contains ac3; the first match not skipped is the candidate. Example:
     * preferred audio/mp4a-latm with audio/ac3 and AAC tracks in the same language gives the AAC
     * track.
     */
    protected void searchAudio()
    {
        Log.i(TAG, "searchAudio: " + PlaybackOptions.getAudioTracks().size() );

        if ( PlaybackOptions.getAudioTracks().size() > 1 )
        {
            String audioLanguage = Language.AudioLanguage.getAudioLanguage().toLowerCase();
            Log.i(TAG, "searchAudio: " + audioLanguage );

            Track fixTrack = null;
            String audioCodec =  getAudioMimeType();
            Log.i(TAG, "audioCodec: " + audioCodec + " selectLanguage: " + audioLanguage );

            for ( Track t : PlaybackOptions.getAudioTracks() )
            {
                Format format = t.getFormat();

                Log.i(TAG, "audio:" + format.language + " search: " + audioLanguage);

                if ( ( format.language != null ) && format.language.equals(audioLanguage) )
                {
                    if (!audioCodec.isEmpty() && (!audioCodec.equals(format.sampleMimeType) )) {

                        if (format.sampleMimeType == null) {
                            if ( fixTrack == null )
                                fixTrack = t;
                        } else {
                            if (!format.sampleMimeType.contains("ac3") && (fixTrack == null)) {
                                fixTrack = t;
                            }
                        }
                    } else if ( fixTrack == null ) {
                        fixTrack = t;
                    }
                }
            }

            // With no language match the first listed audio track is used instead.
            if ( fixTrack == null )
            {
                fixTrack = PlaybackOptions.getAudioTracks().get( 0 );
                if ( fixTrack != null )
                {
                    Log.i(TAG, "fixTrack default: " + fixTrack.lang );
                }
            }

            // The candidate is applied only when no explicit choice was made for this stream, it
            // has a mime type, and the current audio format is absent or differs in both language
            // and mime type; a difference in only one of them keeps the current track.
            if (!playbackAudioSet)
            {
                if ( fixTrack != null )
                    if (fixTrack.getFormat().sampleMimeType != null)
                    {
                        Format format = player.getAudioFormat();

                        if ( ( format == null )
                            ||  (( !fixTrack.lang.equals( format.language ) )
                                 && ( !fixTrack.getFormat().sampleMimeType.equals( format.sampleMimeType ) )
                               )
                        )
                            PlaybackOptions.setAudioTrack( fixTrack );
                    }
            }
        }
    }

    /**
     * Handles playback failures by stream type and screen mode: one silent live-window retry,
     * separate events for ads, pack shots and preview mode, and in full screen a report plus a
     * delayed error retry, followed by a rebuild of the player.
     */
    @Override
    public void onPlayerError( PlaybackException error)
    {
        Log.i(TAG, "onPlayerError: isStop:" + isStop + " playbackErrorCount: " + PlaybackErrorCounter.getCounterCount() + " isFull: " + ScreenState.isFullScreen());
        Log.i(TAG, "onPlayerError: " + error.getErrorCodeName() + "\n url:"
                + ((streamBase == null)?"":streamBase.url)
                + "\n type: " + PlaybackObjectType.getPlaybackObjectType(), error );

        error.printStackTrace();

        // Kept only for the log line further down; the metrics report reads the player position
        // directly.
        long position = positionPlayback;

        // Fell behind the live window: retry once from the default position
        if (( error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW ) && !fixLiveWindow )
        {
            // Seeking to the default position moves to the live edge, and prepare restarts loading
            // after the error; the flag limits this to one attempt per stream.
            Log.i(TAG, "fixLiveWindow skip" );
            player.seekToDefaultPosition();
            player.prepare();
            fixLiveWindow = true;
            return;
        }

        // Stopped, ad, pack-shot and preview cases return before the release at the end, so in
        // those cases the player object stays as it was after the error.
        if ( isStop )
            return;

        if ( PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad )
        {
            action("ad_error", 0 );
            return;
        }

        if ( PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.pack_shot )
        {
            action("pack_shot_error", 0 );
            return;
        }


        String message;
        if ( ! ScreenState.isFullScreen() )
        {
            action("playback_error_preview", 0 );
            return;
        }
        else
        {
            // A new error, as judged by PlaybackErrorCounter, is tagged and captured in Sentry,
            // sent to Metrics and shown both as a global message and as a playback_error action. A
            // repeated error only sends playback_error. Both paths schedule error() after the
            // counter's next delay.
            if ( PlaybackErrorCounter.isNewError() )
            {
                Log.i(TAG, "NewError" );
                // The message and its type come from the cause when one exists, otherwise from the
                // PlaybackException itself.
                if (error.getCause() == null) {
                    message = error.getMessage();
                } else {
                    message = error.getCause().getMessage();
                }

                String message_type;
                if (error.getCause() == null) {
                    message_type = error.getClass().getName();
                } else {
                    message_type = error.getCause().getClass().getName();
                }

                // Channel and library ids stay 0 unless the playback type is live or vod and a
                // current item exists.
                long channel_id = 0;
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
                    if (ChannelList.getCurrent() != null)
                        channel_id = ChannelList.getCurrent().getId();
                }

                long library_id = 0;
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod) {
                    if (Library.getCurrent() != null)
                        library_id = Library.getCurrent().getId();
                }
                switch (PlaybackObjectType.getPlaybackObjectType()) {
                    case live:
                        SentryWrapper.addTag("playback_type", ChannelList.playbackLive ? "live" : "archive");
                        SentryWrapper.addTag("channel", channel_id + ":" + ((ChannelList.getCurrent() == null) ? "error" : ChannelList.getCurrent().name));
                        break;
                    case vod:
                        SentryWrapper.addTag("playback_type", "vod");
                        SentryWrapper.addTag("library", library_id + ":" + ((Library.getCurrent() == null) ? "error" : Library.getCurrent().title));
                        SentryWrapper.addTag("library", library_id + ":" + ((Library.getCurrent() == null) ? "error" : Library.getCurrent().title));
                        break;
                    default:
                        break;
                }
                SentryWrapper.capture(error);

                // The position is reported in whole seconds, so 65 400 ms is sent as 65.
                Metrics.playbackError(
                        error.errorCode,
                        message_type,
                        Stream.StreamType.currentType(),
                        (streamBase != null) && (streamBase.url != null) ? streamBase.url : "empty",
                        player.getCurrentPosition() / 1000L,
                        message,
                        library_id,
                        channel_id);


                Log.i(TAG, "error playback live:" + ChannelList.playbackLive + " positionPlayback:" + position + " message: " + message + " StartTime:", error);

                if (ScreenState.isFullScreen()) {
                    if (getContext() != null)
                        GlobalVar.GlobalVars().error(new Message(new Message.Error(getString(R.string.error_playback_video_stream))), 3L);
                    new Handler().postDelayed(this::error, PlaybackErrorCounter.nextStart());

                    PlaybackErrorMessage errorMessage = new PlaybackErrorMessage(message, (streamBase == null) ? "" : streamBase.host());
                    String str = errorMessage.getValue();

                    action("playback_error", 0, new Name(0, str));
                }
            }
            else
            {
                if (error.getCause() == null) {
                    message = error.getMessage();
                } else {
                    message = error.getCause().getMessage();
                }

                PlaybackErrorMessage errorMessage = new PlaybackErrorMessage(message, (streamBase == null) ? "" : streamBase.host());
                String str = errorMessage.getValue();

                action("playback_error", 0, new Name(0, str));
                Log.i(TAG, "onPlayerError: isStop:" + PlaybackErrorCounter.getCounterCount());

                new Handler().postDelayed(this::error, PlaybackErrorCounter.nextStart());
            }
        }
        // Reached only in full screen. Releasing and calling initVideo leaves a new player with no
        // media loaded, so playback continues only when the scheduled error() or another caller
        // starts a stream again.
        Activity activity = WinTools.CurrentActivity();
        if ( activity instanceof EventsActivity )
            ((EventsActivity)activity).freeMemory();

        if ( player != null )
        {
            player.release();
            player = null;
            initVideo( );
        }
    }

    /**
     * Clears the alignment rules and margins, then lays the video out for the given player_type
     * using the channel's aspect ratio, which defaults to 16:9.
     */
    @Override
    public void playerProperty( int player_type )
    {
        try {
            if ( mVideo != null )
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mVideo.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.setMargins(0,0,0,0);
                String ar = "16:9";
                if ( mChannel != null )
                {
                    // mChannel is replaced by ChannelList's entry for its id, which can set it to
                    // null when the list has no such id, and the ratio then stays 16:9.
                    mChannel = ChannelList.get(mChannel.getId());
                    if ( mChannel != null )
                    {
                        Log.i(TAG, "Aspect ration:" + mChannel.getAspectRatio() + " player_type:" + player_type + " channel: " + mChannel.getId());
                        ar = mChannel.getAspectRatio();
                    }
                }

                // Ads always use 16:9 and mode 1, whatever the channel and requested mode.
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad) {
                    ar = "16:9";
                    player_type = 1;
                }
                Log.i(TAG, "player_type:" + player_type + " ar:" + ar);
                switch (player_type) {
                    case 1:
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        // Mode 1 fills the height; a non-4:3 ratio uses a scaled width of 1280,
                        // while 4:3 uses 960 with 160 on each side, and 960 + 160 + 160 = 1280, so
                        // both take the same outer width.
                        if ((ar != null) && !ar.equals("4:3")) {
                            params.width = GlobalVar.scaleVal(1280);
                            params.setMargins(0, 0, 0, 0);
                        } else {
                            params.width = GlobalVar.scaleVal(960);
                            params.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                        }
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                        break;
                    case 2:
                        // Modes 2 and 3 pin the view to all four parent edges only for a 4:3 or
                        // missing ratio, then zoom or stretch the picture to the view.
                        if ((ar == null) || ar.equals("4:3")) {
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                        break;
                    case 3:
                        if ((ar == null) || ar.equals("4:3")) {
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                        break;
                    // Mode 4 fits the picture inside 160-pixel side margins; modes 5 and 6 keep
                    // height or width fixed; any other value keeps only the reset layout.
                    case 4:
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                        params.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                        break;
                    case 5:
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                        break;
                    case 6:
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                        break;
                    default:
                        break;
                }
                mVideo.setLayoutParams(params);
                if (mChannel != null) {
                    Log.i(TAG, "channel:" + mChannel.getId() + " name:" + mChannel.getId() + " Aspect ration:" + mChannel.getAspectRatio() + " player_type:" + player_type
                            + " margin left:" + params.leftMargin + " right:" + params.rightMargin
                            + " resize mode: " + mVideo.getResizeMode()
                    );
                }
            }
        } catch ( NoSuchFieldError | NoSuchMethodError | NullPointerException e ){
            // Missing fields or methods in the layout classes and a null layout parameter are
            // logged and ignored, leaving the view's current layout.
            e.printStackTrace();
        }
    }

    /**
     * The player view; null until onCreateView, and initVideo returns early while it is null.
     */
    private StyledPlayerView mVideo;

    /**
     * Overlay that showVideo toggles on releases before Android 8.0 in place of changing the video
     * view's visibility.
     */
    private FrameLayout hide;


    /**
     * Beyond the base handling, the control events shown here only log; no layout or player change
     * happens for them.
     */
    @Override
    protected void onEvent( String event, long value, Intent data ) {
        super.onEvent(event, value, data);

        switch (event) {
            case "show_controls":
            case "show_controls_quick":
                Log.i(TAG, "show_controls");
                break;
            case "hide_all_controls":
                break;
        }
    }



    /**
     * Builds a Widevine-protected DASH source using the stream's license value through ExoUtil's
     * session manager. The manifest parser wraps the default one with null stream keys, so the
     * manifest is used unfiltered. Returns null when the device does not support the scheme, which
     * lets mediaSource try PlayReady.
     */
    protected MediaSource mediaSourceDRM( DataSource.Factory dataSourceFactory, DRMStream streamBase )
    {
        Uri uri = Uri.parse( streamBase.url );
        String drm = streamBase.license;

        UUID drmSchemeUuid = Util.getDrmUuid("widevine");
        streamBase.url = uri.toString();

        Log.i(TAG, "drm:" + drm + " url:" + uri);

        DefaultDrmSessionManager drmSessionManager;

        try {
            drmSessionManager = ExoUtil.buildDrmSessionManagerV18(drmSchemeUuid, drm);

            return
                    new DashMediaSource.Factory(
                            dataSourceFactory)
                            .setDrmSessionManagerProvider(mediaItem -> drmSessionManager)
                            .setManifestParser(
                                    new FilteringManifestParser<>(
                                            new DashManifestParser(),
                                            null))
                            .createMediaSource( MediaItem.fromUri( uri ) );

        } catch (UnsupportedDrmException e) {
            Log.i(TAG, "drm:" + drm + " url:" + uri, e );
            return null;
        }
    }

    /**
     * Same construction with the PlayReady scheme; a null return here leaves mediaSource with no
     * source, and playInternal then prepares nothing.
     */
    protected MediaSource mediaSourceDRMPlay( DataSource.Factory dataSourceFactory, DRMStream streamBase )
    {
        Uri uri = Uri.parse( streamBase.url );
        String drm = streamBase.license;
        UUID drmSchemeUuid = Util.getDrmUuid("playready");
        DefaultDrmSessionManager drmSessionManager;

        Log.i(TAG, "drm:" + drm + " url:" + uri);
        try {
            drmSessionManager = ExoUtil.buildDrmSessionManagerV18(drmSchemeUuid, drm );

            return new DashMediaSource.Factory( dataSourceFactory)
                    .setDrmSessionManagerProvider( mediaItem -> drmSessionManager )
                    .setManifestParser( new FilteringManifestParser<>( new DashManifestParser(), null ) )
                    .createMediaSource( MediaItem.fromUri( uri ) );
        } catch (UnsupportedDrmException e) {
            Log.i(TAG, "drm:" + drm + " url:" + uri, e );
            return null;
        }
    }

    protected MediaSource mediaSource( Stream streamBase )
    {
        Uri uri = Uri.parse( streamBase.url );
        MediaSource mediaSource = null;
        MediaItem mediaItem = MediaItem.fromUri( uri );

        // DRM streams on Android 4.3 and later try dash_widevine and then dash_playready; on older
        // releases a DRM stream yields null. Streams without DRM pick a factory by playType.
        if ( streamBase.drm != null ) {
            if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                mediaSource = mediaSourceDRM( dataSourceFactory, streamBase.drm.get("dash_widevine"));
                if ( mediaSource == null )
                    mediaSource = mediaSourceDRMPlay( dataSourceFactory, streamBase.drm.get("dash_playready"));
            }
        }
        else
            switch ( playType )
            {
                case hls:
                    Log.i(TAG, "HLS play url:" + uri);

                    // Chunkless preparation lets the HLS source report its tracks from the
                    // playlist without first downloading media segments.
                    mediaSource =
                            new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation( true )
                                    .createMediaSource( mediaItem );
                    break;

                case mpeg:
                    // Receive.startMainThread() is called before the source is built for the mpeg type.
                    Receive.startMainThread();

                    Log.i(TAG, "UDP play url:" + uri);
                    DefaultExtractorsFactory factory = new DefaultExtractorsFactory();

                    // The flag lets the TS extractor treat keyframes that are not IDR frames as
                    // sync points, so such streams can start and seek at them.
                    factory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, factory)
                            .createMediaSource( mediaItem );

                    break;

                case mpd:
                    mediaSource = new DashMediaSource.Factory( dataSourceFactory)
                            .createMediaSource( mediaItem );
                    break;

                default:
                    mediaSource = new ProgressiveMediaSource.Factory( dataSourceFactory)
                            .createMediaSource( mediaItem );
                    break;
            }

        return mediaSource;
    }

    /**
     * True from playInternal until onTracksChanged processes the mapped tracks; it gates the
     * language searches, start_play and the main loader.
     */
    protected boolean isLoad = false;

    /**
     * True until the first completed track load; while true no main loader is shown or hidden, and
     * the preview is hidden after tracks arrive.
     */
    protected boolean isFirst = true;

    /**
     * Set by playInternal and cleared by onTracksChanged, so the delayed showVideo(true) happens
     * once per stream.
     */
    protected boolean startingPlayback = false;

    /**
     * The flags are set before the null-url check, so even a stream without a url marks a pending
     * load. The main loader appears only after the first stream and when no load is already
     * pending.
     */
    @Override
    public void playInternal( Stream streamBase, long offset )
    {
        super.playInternal( streamBase, offset );

        if ( mVideo != null ) {
            mVideo.setVisibility( View.VISIBLE );
            if ( ! isFirst )
                if ( ! isLoad )
                    action("show_main_loader", 0);
        }
        isLoad = true;
        startingPlayback = true;

        if ( streamBase.url == null ) {
            return;
        }

        fixLiveWindow = false;

        showVideo( false );

        clearScreen(true);

        Log.i(TAG, "play url: " + streamBase.url
                + " IsBlackOut: " + BlackOut.getIsBlackOut()
        );

        Uri uri = Uri.parse( streamBase.url );

        action("loadTime", System.currentTimeMillis());

        if (player == null) {
            Log.i(TAG, "play url: no playback ");
            return;
        }

        // Resets per-stream state: the explicit audio choice and the period offset, before the new
        // source is installed.
        playbackAudioSet = false;
        exoStart = 0;

        try {

        Log.i( TAG, "play url:" + uri );

        if ( player != null ) {
           if ( player.getPlayWhenReady() )
               player.setPlayWhenReady( false );
           MediaSource mediaSource = mediaSource( streamBase );
           if ( mediaSource != null )
           {
                player.setMediaSource( mediaSource );
                // Non-DRM streams whose url lacks .m3u8 first seek to 200 ms in window 0; HLS and
                // DRM streams start at the player's default position.
                if ( ( ! useDrm ) && ( ! streamBase.url.contains(".m3u8") ) )
                {
                    Log.i(TAG, "seekTo: 200");
                    player.seekTo( 0, 200 );
                }
                // A null source skips prepare and play, so the player keeps whatever media it had
                // before this call.
                player.prepare();
                player.setPlayWhenReady( true );
                Log.i(TAG, "player.prepare: " + uri );
            }
        }
        } catch (UnsatisfiedLinkError e) {
            // UnsatisfiedLinkError comes from a native library that cannot be linked; when the
            // player_type preference is set, an alert offers to open settings through the
            // showSettings action.
            Log.i(TAG, e.getMessage(), e );
            if ( GlobalVar.GlobalVars().getPrefBoolean("player_type") )
            {
                WinTools.alert(
                        getString( R.string.title_error),
                        getString( R.string.error_init_play ),
                        (dialog, which) -> action("showSettings", 0));
            }
        } finally {
            Log.i(TAG, "finally start" );
        }
    }

    @Override
    protected void play_subtitle( Track track )
    {
        // Choices made through this entry point are saved as the subtitle preference; internal
        // calls use the two-argument form with save false.
        play_subtitle( track, true );
    }

    /**
     * When set, the off and -1 paths re-enable its renderer, and the off path then clears it.
     */
    protected Track currentTrackSubtext;

    protected void play_subtitle( Track track, boolean save )
    {
        // Id -2 turns the text type off and clears text overrides, saving -- when save is true. Id
        // -1 re-enables text only when currentTrackSubtext exists. Any other id enables text and
        // overrides to the track's group and index, which needs mapped track info. The parameters
        // are written to the selector at the end in every case.
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();

        builder.setRendererDisabled( track.render_index, false );

        Log.i(TAG, ">play_subtitle: " + track.track_id );

        if ( track.track_id == - 2 )
        {
            if ( save )
                GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang", "--");

            builder.setTrackTypeDisabled( C.TRACK_TYPE_TEXT, true);
            builder.clearOverridesOfType( C.TRACK_TYPE_TEXT );
            if ( currentTrackSubtext != null )
            {
                builder.setRendererDisabled( currentTrackSubtext.render_index, false );
                Log.i(TAG, "selectTrackSubtext: " + currentTrackSubtext.render_index);
                currentTrackSubtext = null;
            }
            else
                Log.i(TAG, "selectTrackSubtext: NO");
            trackSelector.setParameters(builder);
            builder.clearOverridesOfType( C.TRACK_TYPE_TEXT );
        }
        else if ( track.track_id == - 1 )
        {
            if ( currentTrackSubtext != null )
            {
                if ( save )
                    GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang", "--");
                builder.setTrackTypeDisabled( C.TRACK_TYPE_TEXT, false);
                builder.setRendererDisabled( currentTrackSubtext.render_index, false );
                Log.i(TAG, "selectTrackSubtext: " + currentTrackSubtext.render_index);
                trackSelector.setParameters(builder);
            }
            builder.clearOverridesOfType( C.TRACK_TYPE_TEXT );
        }
        else
        {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if ( mappedTrackInfo != null )
            {
                builder.setTrackTypeDisabled( C.TRACK_TYPE_TEXT, false);

                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups( track.render_index );

                builder.addOverride(
                        new TrackSelectionOverride(
                               trackGroups.get(track.group_id),
                                 track.track_id));
            }
        }

        trackSelector.setParameters(builder);

        Format format = track.getFormat();

        if ( track.getFormat() != null )
            Log.i(TAG, "subtitle  trackSelector.setParameters lang: " + format.language + " sampleMimeType:" + format.sampleMimeType );

        // Only saved choices update the selected subtitle track in PlaybackOptions, which
        // getSubsString and the forced-subtitle path in play_language read.
        if ( save )
            PlaybackOptions.setSubtitleTrack( track, false );

        // A subtitle choice also counts as an explicit choice, so searchAudio stops changing the
        // audio track for this stream.
        playbackAudioSet = true;
    }

    /**
     * Does nothing in this class; stopVideo calls it for live streams and playInternal for each
     * stream with a url.
     */
    protected void clearScreen( boolean visible){

    }
}
