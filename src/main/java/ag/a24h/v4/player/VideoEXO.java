/*
 * Plays channel streams with ExoPlayer inside a fragment that extends VideoBase and receives its
 * own player events. onCreateView inflates the layout, and initVideo builds the track selector,
 * the player and a 200 ms poller; the poller posts to a static handler, which calls updateTimer on
 * the instance held in the static self field. play lays out the view for the display format,
 * prepares an HLS or progressive source and records the absolute start time. updateTimer then
 * turns the player position, startPlayback and the period offset exoStart into positionPlayback
 * and progress actions. onTracksChanged puts the video track nearest the saved bitrate first and
 * rebuilds the audio track list that play_language later applies as a selection override.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.Track;
import ag.a24h.common.PlayState;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;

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

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VideoEXO extends VideoBase implements Player.Listener {

    private static final String TAG = VideoEXO.class.getSimpleName();

    /**
     * Instance the static monitorHandler forwards poll ticks to; initVideo sets it, so the last
     * fragment to run initVideo receives every tick.
     */
    private static  VideoEXO self = null;
    /**
     * Default selector parameters built once in the constructor and applied to each new track
     * selector in initVideo.
     */
    private final DefaultTrackSelector.Parameters trackSelectorParameters;
    private DefaultTrackSelector trackSelector;
    private PlayerView mVideo;
    /**
     * Relative position in ms at the last bitrate check; play resets it to 0 so checks restart
     * with the new stream.
     */
    private long checkTime = 0;
    /**
     * Bitrate last written to the "bitrate" preference; a new value is stored only when it differs
     * from this one.
     */
    private int bitrate = 0;
    /**
     * Last play state reported by playState, kept so PLAYING and PAUSED actions go out only when
     * the state changes.
     */
    private boolean isPlaying = false;
    /**
     * Offset in ms added to the player position to make it relative to the current period;
     * onTimelineChanged sets it to the negated period position in the window, for example 5000
     * when the period starts 5 s before the window.
     */
    private long exoStart = 0;
    private ExoPlayer player;
    /**
     * Single-thread scheduler that drives the 200 ms poll; onDestroyView shuts it down.
     */
    private ScheduledExecutorService scheduledExecutorService;


    public VideoEXO() {
        trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_v4_video_exo, container, false);
        mVideo = new PlayerView(getContext());

        // The view from the layout is the one used; initVideo runs only when the layout contains
        // R.id.Video.
        mVideo = mMainView.findViewById(R.id.Video);
        if (mVideo != null)
            initVideo();


        return mMainView;
    }

    /**
     * Builds the track selector before the player so that onTracksChanged and play_language can
     * read and change its parameters, attaches the player to the view and registers this fragment
     * as the player listener.
     */
    private void initVideo() {

        if(null == mVideo)
            return;

        mVideo.setFocusable(false);
        mVideo.setFocusableInTouchMode(false);

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();

        trackSelector = new DefaultTrackSelector(getContext(), videoTrackSelectionFactory);
        trackSelector.setParameters(trackSelectorParameters);

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());
        // Extension renderers are preferred over the platform decoders whenever they are
        // available.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        player = new ExoPlayer.Builder(getContext(), renderersFactory).setTrackSelector(trackSelector).build();

        // The built-in controller is off; playback is controlled through action events instead.
        mVideo.setUseController(false);
        mVideo.setPlayer(player);

        player.addListener(this);

        // poll updateTimer() every 200 ms on the main thread
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // The executor thread only posts a message, so updateTimer and its player calls run on the
        // handler's thread and not on the executor thread.
        scheduledExecutorService.scheduleWithFixedDelay(() ->
                monitorHandler.sendMessage(monitorHandler.obtainMessage()), 0, 200, TimeUnit.MILLISECONDS);

        mVideo.setOnClickListener((view) -> {
            Log.i(TAG, "ClickVideo");
            action("ClickVideo", -1);
        });
        // When the view gains focus, hideControls is sent 10 ms later through a newly created
        // handler.
        mVideo.setOnFocusChangeListener((view, hasFocus) -> {

            if (hasFocus) {
                final Handler handler = new Handler();
                handler.postDelayed(()-> action("hideControls", 0), 10);
            }
        });

        // Setting a click listener makes a view clickable, so clickable and focusable are switched
        // off again after the listeners are attached.
        mVideo.setClickable(false);
        mVideo.setFocusable(false);
        self = this;

    }

    /**
     * Turns each poll message into a call to updateTimer on the instance stored in self.
     */
    private static final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            self.updateTimer();
        }
    };

    /**
     * On Sony devices a restart event is dropped while the player is playing, so the base class
     * never handles it; a play_language event carries the chosen Track in the "obj" extra.
     */
    @Override
    protected void onEvent(String event, long val, Intent intent) {

        if(a24hApplication.isSony() && "restart".equals(event) && player.isPlaying())
            return;

        super.onEvent(event, val, intent);

        if("play_language".equals(event) ) {

            Track track = (Track)intent.getSerializableExtra("obj");
            if(null != track)
                play_language(track);
        }
    }

    /**
     * Enables the track's renderer, then clears its overrides for ids -2 and -1 so the selector
     * picks a track by itself; any other id overrides the renderer with the track's group and
     * track. If no mapped track info exists yet, only the renderer enabling is applied.
     */
    private void play_language(Track track) {

        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
        builder.setRendererDisabled(track.render_index,false);

        if(track.track_id == -2) { // switch auto
            builder.clearSelectionOverrides(track.render_index);

        } else if(track.track_id == -1) { // no selected
            builder.clearSelectionOverrides(track.render_index);

        } else {
            MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                TrackGroupArray array = mappedTrackInfo.getTrackGroups(track.render_index);
                SelectionOverride selectionOverride = new SelectionOverride(track.group_id, track.track_id);

                builder.setSelectionOverride(track.render_index, array, selectionOverride);
            }
        }

        // Applying the builder makes the selector reselect tracks with the new parameters.
        trackSelector.setParameters(builder);
    }

    @Override
    public void onStop() {
        super.onStop();

        if(null != player)
            player.stop();
    }

    @Override
    public void onPause() {
        super.onPause();

        // On Sony devices the player is not stopped on pause, so playback continues while the
        // fragment is paused.
        if(a24hApplication.isSony())
            return;

        if(null != player)
            player.stop();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The poller is stopped before the player is released, so no further ticks are scheduled
        // for it.
        if(null != scheduledExecutorService)
            scheduledExecutorService.shutdownNow();

        if(null != player)
            player.release();
    }

    /**
     * Sets the size, margins, padding and resize mode of the player view from the display type and
     * the channel's aspect ratio; a null ratio is treated as "4:3". mChannel must already be set,
     * which play does before calling this.
     */
    private void playerProperty() {

        int player_type = (int)DisplayFormat.displayType().id;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mVideo.getLayoutParams();
        // All four parent alignments are removed first so rules added by an earlier call do not
        // carry over.
        lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        Log.i(TAG, "Aspect ration:" + mChannel.ar + " player_type:" + player_type );

        switch (player_type) {

            case 1:
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

                // For 4:3, a scaled width of 960 plus 160 on each side adds up to the full 1280
                // width, centering the picture; other ratios take the whole 1280.
                if(mChannel.ar == null || mChannel.ar.equals("4:3")) {
                    lp.width = GlobalVar.scaleVal(960);
                    lp.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                }
                else {
                    lp.width = GlobalVar.scaleVal(1280);
                    lp.setMargins(0, 0, 0, 0);
                }
                mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                break;

            case 2:
                if(mChannel.ar == null || mChannel.ar.equals("4:3")) {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
                mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                break;

            case 3:
                if(mChannel.ar == null || mChannel.ar.equals("4:3")) {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    // Negative side padding of 160 pushes the filled picture past both view edges.
                    mVideo.setPadding(-GlobalVar.scaleVal(160), 0, -GlobalVar.scaleVal(160), 0);
                }
                mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                break;

            case 4:
                mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                lp.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                break;

            // Unknown display types only lose the alignment rules cleared above.
            default:
                break;
        }

        mVideo.setLayoutParams(lp);
        Log.i(TAG,
                "channel:" + mChannel.getId() +
                " name:" + mChannel.getId() +
                " Aspect ration:" + mChannel.ar +
                " player_type:" + player_type +
                " margin left:" + lp.leftMargin +
                " right:" + lp.rightMargin +
                " resize mode: " + mVideo.getResizeMode()
        );
    }

    /**
     * Reports the play-when-ready flag, so it is also true while the player is buffering.
     */
    @Override
    protected boolean isPlaying() {

        if(player == null)
            return false;

        return player.getPlayWhenReady();
    }

    @Override
    protected void pauseVideo() {

        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    @Override
    protected void stopVideo() {
        player.setPlayWhenReady(false);
    }

    @Override
    protected void stopVideoPlayback() {
        // Also detaches the player from the view, so the view stops showing its output.
        player.setPlayWhenReady(false);
        mVideo.setPlayer(null);
    }

    /**
     * In HLS mode, a start time within 30 s of now moves the restart position to 30 s before now.
     * For example, a start 10 s ago restarts at now minus 30 s. playBack gets seconds, or 0 in
     * live mode.
     */
    @Override
    protected void restart() {

        if(GlobalVar.GlobalVars().videoMode() == VideoMods.HLS &&
                Math.abs(startPlayback - System.currentTimeMillis()) < 30000L)
            positionPlayback = System.currentTimeMillis() - 30000L;

        Log.i(TAG, "restart:" + (mChannel == null));
        if(null != mChannel) {
            Log.i(TAG, "restart:" + startPlayback);
            mChannel.playBack( Channel.bPlaybackLive ? 0 : (positionPlayback) / 1000 , Channel.bPlaybackGuideLive, true);
        }
    }

    /**
     * Runs on every poll tick: it reports state changes and then, only while playing, computes the
     * absolute position. For example, startPlayback 1,000,000 plus exoStart 5,000 plus player
     * position 2,000 gives 1,007,000 ms.
     */
    @Override
    void updateTimer() {

        playState();
        if(!isPlaying())
            return;

        long pos = startPlayback + exoStart + player.getCurrentPosition();

        if( pos != positionPlayback) {

            // Progress is not reported while Channel.startingPlayback is set; play clears that
            // flag once it has set up the start time.
            if(!Channel.startingPlayback)
                action("progress", pos);

            positionPlayback = pos;
        }

        // The bitrate is checked at most once per 100 ms of playback position.
        if (getCurrentPosition() - checkTime > 100){

            checkTime = getCurrentPosition();
            checkBitrate();
        }

        // nPatchTime is in seconds; history is saved once the position is more than 30 s past it,
        // so after 30 s when it is 0.
        if(getCurrentPosition() - nPatchTime * 1000L > 30*1000)
            saveHistory();
    }

    /**
     * Stores the current video bitrate in the "bitrate" preference, which onTracksChanged reads as
     * the target for its next track ordering. Nothing is stored during the first 30 s of position
     * or when the bitrate is unknown or not positive.
     */
    private void checkBitrate() {

        Format format = player.getVideoFormat();

        if(null == format || format.bitrate <= 0)
            return;

        if( getCurrentPosition() > 30*1000 && format.bitrate != bitrate) {
            bitrate = format.bitrate;

            GlobalVar.GlobalVars().setPrefInt("bitrate", bitrate);
        }
    }

    private String getAudioString(){

        Format format = player.getAudioFormat();
        // Without an audio format the result is an empty string.
        if(null == format)
            return "";

        return getAudioString(format);
    }

    /**
     * Returns "no" when the player has no audio decoder counters; otherwise returns a new line,
     * the mime type and the id, language, sample rate, channel count and buffer counters in
     * brackets.
     */
    private String getAudioString(Format format){

        DecoderCounters decoderCounters = player.getAudioDecoderCounters();
        if(null == decoderCounters)
            return "no";

        return "\n" + format.sampleMimeType +
                "(id:" + format.id +
                " language:" + format.language +
                " hz:" + format.sampleRate +
                " ch:" + format.channelCount +
                getDecoderCountersBufferCountString(decoderCounters) +
                ")";
    }

    private static String getDecoderCountersBufferCountString(DecoderCounters counters) {

        if (counters == null)
            return "";

        // The counters are synced first so values written by the playback thread are read up to
        // date.
        counters.ensureUpdated();

        return " sib:" + counters.skippedInputBufferCount +
                " sb:" + counters.skippedOutputBufferCount +
                " rb:" + counters.renderedOutputBufferCount +
                " db:" + counters.droppedBufferCount +
                " mcdb:" + counters.maxConsecutiveDroppedBufferCount +
                " dk:" + counters.droppedToKeyframeCount
                ;
    }

    private DataSource.Factory buildDataSourceFactory() {

        return GlobalVar.GlobalVars().app().buildDataSourceFactory();
    }

    /**
     * Sets up the view, stops any current playback, prepares a new source and starts it, then
     * stores the channel and computes startPlayback and positionPlayback. If native code fails to
     * load, the method returns before the channel and start time are recorded.
     */
    @Override
    public void play(Channel.Stream stream, long start, Channel channel) {
        super.play(stream, start, channel);

        GlobalVar.GlobalVars().hideError(3L);

        action("pbLoading", 1);

        checkTime = 0;
        // Resetting nPatchTime makes the 30 s history interval in updateTimer count from the new
        // stream.
        nPatchTime = 0;

        mStream = stream;
        mChannel = channel;

        playerProperty();

        Uri videoURL = Uri.parse(stream.url);

        action("loadTime", System.currentTimeMillis());
        player.stop();

        try {

            Log.i(TAG, "Preview url:" + videoURL);

            DataSource.Factory dataSourceFactory = buildDataSourceFactory();

            // Stream type id 1 selects an HLS source; every other type is played as a progressive
            // stream.
            if ( Channel.Stream.streamType().getId() == 1 ) {

                HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(videoURL));
                player.prepare(hlsMediaSource);

            } else {

                DataSource.Factory dataSourceFactory2 = buildDataSourceFactory();
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory2)
                        .createMediaSource(MediaItem.fromUri(videoURL));

                player.prepare(mediaSource);
            }

            player.setPlayWhenReady(true);

        }catch(UnsatisfiedLinkError ex){
            // The error dialog, which leads to the settings, appears only when the "player_type"
            // preference is set; otherwise the failure is silent.
            if(GlobalVar.GlobalVars().getPrefBoolean("player_type"))
                WinTools.alert(
                        getString(R.string.title_error),
                        getString(R.string.error_init_play),
                        (dialog, which) -> action("showSettings", 0)
                );
            return;
        }

        GlobalVar.GlobalVars().setPrefInt("channel", channel.id);
        action("channel", channel.id);


        // start time video
        if (start == 0) {

            int FixTime = GlobalVar.GlobalVars().getPrefInt("timeError");
            startPlayback = System.currentTimeMillis();

            Log.i(TAG,
                    "!FixTime: server:" + (TimeFunc.dateFormat().format(startPlayback)) +
                            " second:" + (startPlayback) +
                            " || device: " + (TimeFunc.timeShort().format((startPlayback + FixTime) * 1000L))
            );

            action("search_guide", System.currentTimeMillis());

        } else {
            startPlayback = start * 1000;
            action("search_guide", startPlayback);
        }

        positionPlayback = startPlayback;

        // Clearing the flag lets updateTimer send progress actions again.
        Channel.startingPlayback = false;
    }


    /**
     * Position relative to the stream start, without startPlayback; 0 when no player exists.
     */
    @Override
    protected long getCurrentPosition() {

        return player == null ? 0 : exoStart + player.getCurrentPosition();
    }

    /**
     * Sends PLAYING (and clears the loading indicator) or PAUSED only when the play-when-ready
     * state differs from the last one reported.
     */
    @Override
    protected void playState(){

        boolean tmp = isPlaying();
        if(isPlaying == tmp) return;

        if(isPlaying()) {
            action("pbLoading", 0);
            action("playState", PlayState.PLAYING.getText());

        } else {
            action("playState", PlayState.PAUSED.getText());

        }
        isPlaying = isPlaying();
    }


    /**
     * When the current period index is outside the timeline, for example when the timeline has 0
     * periods, the offset falls back to 0.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

        if ( player.getCurrentPeriodIndex() >= timeline.getPeriodCount()){
            exoStart = 0;
            return;
        }

        Timeline.Period period = new Timeline.Period();
        timeline.getPeriod(player.getCurrentPeriodIndex(), period);

        // The period's position in the window is negated so that adding the window-relative player
        // position gives a period-relative position.
        exoStart = - period.getPositionInWindowMs();
    }

    /**
     * For video renderers, every group with at least 2 tracks can get an override that puts the
     * track nearest the saved bitrate first and keeps the others in their original order. For
     * example, bitrates 1M, 3M and 6M with a saved 2.5M give distances 1.5M, 0.5M and 3.5M, so the
     * order is 1, 0, 2.
     */
    @Override
    public void onTracksChanged(Tracks trackGroups) {

        // detached
        if(getActivity() == null)
            return;

        Log.i(TAG, "Video: group:" + trackGroups.getGroups().size()  +" track selector:" + player.getCurrentTrackSelections().length);
        // Without a saved bitrate the target is 10,000,000.
        int saveBitrate = GlobalVar.GlobalVars().getPrefInt("bitrate", 10_000_000);
        Log.i(TAG, "Video: saveBitrate: " + saveBitrate);

        MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        TrackNameProvider trackNameProvider = new DefaultTrackNameProvider(getResources());
        // The best distance is not reset between groups or renderers, so a later group gets an
        // override only if one of its tracks is closer than every track seen before.
        int best_low = 10_000_000;
        boolean is_next = false;
        int best_log_id = -1;

        // Without mapped track info no tracks are reordered and the audio list is left unchanged.
        if(null == mappedTrackInfo)
            return;

        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();


        for(int i = 0; i < mappedTrackInfo.getRendererCount(); i++)  {

            TrackGroupArray next = mappedTrackInfo.getTrackGroups(i);
            TrackGroup group;
            Format format;

            if(next.length == 0)
                continue;

            switch (player.getRendererType(i)) {
                case C.TRACK_TYPE_VIDEO:

                    for(int j = 0; j < next.length; j++) { // group

                        group = next.get(j);
                        int[] tracks = new int[group.length];
                        // is_next records whether this group improved the best distance; only then
                        // is an override built for the group.
                        is_next = false;

                        if(group.length < 2)
                            continue;

                        // the track closest to the saved bitrate goes first
                        for(int k = 0; k < group.length; k++) {
                            format = group.getFormat(k);

                            if(Math.abs(format.bitrate - saveBitrate) < best_low) {
                                Log.i(TAG, "Video: set bitrate: " + format.bitrate);
                                best_low = Math.abs(format.bitrate - saveBitrate);
                                builder.setRendererDisabled(i,false);
                                best_log_id = k;

                                tracks[0] = k;
                                is_next = true;
                            }
                        }

                        if(is_next) {

                            int y = 1;
                            for(int k = 0; k < group.length; k++) {

                                if(best_log_id == k)
                                    continue;

                                format = group.getFormat(k);

                                Log.i(TAG, "Video: add: " + format.bitrate + " index: " + y);
                                tracks[y] = k;
                                y++;
                            }

                            SelectionOverride override = new DefaultTrackSelector.SelectionOverride(j, tracks);
                            builder.setSelectionOverride(i, next, override);
                            // Parameters are applied for each overridden group, so a later group's
                            // override is applied together with the earlier ones already in the
                            // builder.
                            trackSelector.setParameters(builder);
                        }

                    }
                    break;

                case C.TRACK_TYPE_AUDIO:

                    StringBuilder audio_str = new StringBuilder();
                    int audio = 0;
                    // The audio list is cleared for each audio renderer, so with several audio
                    // renderers only the tracks of the last one remain.
                    audioTracks.clear();

                    for(int j = 0; j < next.length; j++) {
                        group = next.get(j);

                        for(int k = 0; k < group.length; k++) {
                            format = group.getFormat(k);

                            audio_str.append("\n");
                            audio_str.append(getAudioString(format));
                            audio++;

                            String name = trackNameProvider.getTrackName(group.getFormat(k));
                            // The display name is cut at its first comma.
                            if(name.contains(","))
                                name = name.substring(0, name.indexOf(","));

                            // Each track gets a 1-based number from its list position, along with
                            // its renderer, group and track indexes, which play_language uses to
                            // build an override.
                            audioTracks.add(new Track(audioTracks.size() + 1, name,  i, j, k));
                        }
                    }

                    Log.i(TAG, "All Audio:" + audio + audio_str  + " url:" + mStream.url);
                    break;
            }

        }
    }


    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.i(TAG, "onLoadingChanged:" + isLoading);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Do nothing.
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Do nothing.
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // Do nothing.
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        // Do nothing.
    }

    /**
     * Reports play state from the play-when-ready flag alone, whatever the playback state.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        if(playWhenReady){
            action("pbLoading", 0);
            action("playState", PlayState.PLAYING.getText());

        } else
            action("playState", PlayState.PAUSED.getText());
    }

    public void onSeekProcessed() {
        // Do nothing.
    }

    /**
     * Shows a stream error message when the fragment is attached, then after 1 s posts a call to
     * error() with another 10 ms delay.
     */
    @Override
    public void onPlayerError(final PlaybackException e) {

        long test = positionPlayback;
        Log.i(TAG, "error playback live:" + Channel.bPlaybackLive  + " positionPlayback:" + test + " StartTime:" + startPlayback);

        if(getContext() != null)
            GlobalVar.GlobalVars().error(new ag.a24h.api.Message(new ag.a24h.api.Message.Error(getString(R.string.error_playback_video_stream))), 3L);

        final Handler mHideHandler = new Handler();
        mHideHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                Log.i(TAG, "ERROR");
                final Handler handler = new Handler();
                handler.postDelayed(()-> VideoEXO.this.error(), 10);

                mHideHandler.removeCallbacks(this);
            }
        }, 1000);
    }
}
