/*
 * Abstract base for the app's video players. Concrete subclasses supply the engine calls:
 * isPlaying, getDuration, getCurrentPosition and seekPlay. This class picks the stream format,
 * runs a one-second monitor loop and routes control events. play() records a start offset and a
 * format, then hands off to playInternal unless a live blackout is active; initVideo starts the
 * timer whose ticks run updateTimer on the main thread. Each tick publishes play state, duration
 * and progress through action(), reports audience counters, checks blackouts and saves the watch
 * position through updateStream. The absolute position is the static start offset plus the engine
 * position, so every player instance shares one offset, and isStop gates most progress reporting.
 */
package ag.a24h._leanback.playback.players;

import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.utils.PlaybackErrorManager;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.system.audio.AudioFocusManager;
import ag.a24h._leanback.system.audio.AudioSystem;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.StreamBase;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.UsersChannel;
import ag.a24h.api.v3.tools.ContentManger;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.PlayState;
import ag.advertising.AdStarter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.AndroidTVWrapper;
import ag.counters.TNSCounter;
import ag.service.PlaybackOptions;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class PlayerBase extends Base24hFragment {
    private final static String TAG = "PlayerBase";

    public enum PlayType{hls, mpeg, mpd, mp4}

    protected PlayType playType;

    protected Stream currentStream;
    protected StreamBase streamBase;
    protected ChannelList mChannel;
    /**
     * Bound to the main looper, so ticks sent from the timer's worker thread run updateTimer on
     * the UI thread; each message is empty and only triggers one tick.
     */
    private final Handler monitorHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            getSelf().updateTimer();
        }
    };
    public PlayerBase getSelf(){return self;}
    /**
     * Last play state sent as a playState event; playState compares against it so the event goes
     * out only when the state changes.
     */
    private boolean IsPlaying = false;
    /**
     * Last absolute position published as progress, in milliseconds; while stopped, updateTimer
     * reports this value instead of asking the engine.
     */
    protected long currentProgress = 0;
    /**
     * Last non-zero live position, which resumeVideoInternal prefers over recomputing from the
     * engine.
     */
    long livePosition = 0;
    /**
     * True while playback is stopped or paused; play and resumeVideoInternal clear it, and while
     * it is set updateTimer emits no progress and skips blackout checks.
     */
    protected boolean isStop = true;
    /**
     * Wall-clock milliseconds of the last audience counter report; zero makes the next live tick
     * report at once.
     */
    protected long TNSSaveTime = 0;
    /**
     * Last duration announced through the duration event; it is reset to zero on each play so the
     * next tick announces it again.
     */
    protected long duration = 0;
    /**
     * Offset in milliseconds that is added to the engine position; it is static, so all player
     * instances share it.
     */
    protected static long startPlaybackValue;

    protected final PlayerBase self = this;
    public abstract boolean isPlaying();

    /**
     * Полная длительность видео сейчас
     */
    protected abstract long getDuration();
    protected abstract long getCurrentPosition();
    protected abstract void seekPlay(long position);

    protected void initVideo(){
        initTimer();
    }

    private ScheduledExecutorService timerExecutor;

    /**
     * Shuts down any previous executor so only one ticker runs, then, from a posted runnable,
     * schedules a tick every 1000 ms with no initial delay; each tick only posts a message to
     * monitorHandler. If scheduling or posting throws, initTimer is tried again 60 seconds later,
     * while running out of memory while building the executor asks the activity to free memory
     * instead.
     */
    protected void initTimer(){
        try {
            Log.i(TAG, "ScheduledExecutorService:");
            if (timerExecutor != null)
                timerExecutor.shutdownNow();
            final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
            timerExecutor = executorService;
            final Handler h = new Handler();
            h.post(() -> {
                try {
                    executorService.scheduleWithFixedDelay(() -> {
                        try {
                            monitorHandler.sendMessage(monitorHandler.obtainMessage());
                        } catch (OutOfMemoryError | RejectedExecutionException e) {
                            e.printStackTrace();
                            new Handler().postDelayed(this::initTimer, 60000);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            new Handler().postDelayed(this::initTimer, 60000);
                        }
                    }, 0, 1000, TimeUnit.MILLISECONDS);
                } catch (RejectedExecutionException e){
                    e.printStackTrace();
                    new Handler().postDelayed(this::initTimer, 60000);
                }
            });
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (WinTools.getActivity() != null)
                WinTools.getActivity().freeMemory();
        } catch (RejectedExecutionException e){
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AudioSystem.getInstance().unmuteAll();
        if (timerExecutor != null)
            timerExecutor.shutdownNow();
    }

    /** Запускаем играть долучение данных / проигрывание
     */
    public void playInternal(Stream stream, long position){
        // Common start steps for subclasses: reset duration, clear a leftover ad flag, take audio
        // focus and mute other audio, move the stream to its saved start position when there is
        // one, and record where mid-roll ads were last played.
        duration = 0;
        Log.i(TAG, "playInternal:");
        if (PlaybackErrorManager.getInstance().isAd())
            PlaybackErrorManager.getInstance().setAd(false);
        AudioFocusManager.setEnable(true);
        AudioSystem.getInstance().muteAll();
        if (stream.startPosition > 0)
            streamBase.update(stream.startPosition, true);
        AdStarter.setMidRollLastPlay(stream, stream.startPosition);
    }


    /**
     * Entry point for a new stream; position is in seconds and becomes the start offset in
     * milliseconds. Ad playback outside full screen is cancelled before isStop is cleared, and a
     * live blackout at the requested position ends the call before playInternal runs.
     */
    public void play(Stream streamBase, long position){
        BlackOut.setIsBlackOut(false);
        this.streamBase = streamBase;
        duration = 0;
        BlackOut.setIsBlackOut(false);
        PlaybackOptions.clear();
        TNSSaveTime = 0;
        currentStream = streamBase;
        GlobalVar.GlobalVars().hideError(3);
        mChannel = ChannelList.getCurrent();
        playerProperty();


        if (streamBase.startPosition > 0){
            Log.i(TAG, "currentProgress: " + position);
            this.streamBase.update(position * 1000, true);
        }
        // Start offset: for position 0, live uses the current wall-clock time and other content
        // starts at 0; any other position is scaled to milliseconds, so 90 becomes 90000.
        if (position == 0)
            if (streamBase.getStreamContent()== StreamContent.live)
                setStartPlayback(System.currentTimeMillis());
            else setStartPlayback(0);
        else setStartPlayback(position * 1000);
        // Default format, which the switch narrows by substrings of the URL checked in order. A
        // URL holding both .mpd and m3u is taken as mpd for vod, but as hls for live and pack
        // shots.
        playType = PlayType.hls;

        String url = streamBase.url;
        Log.i(TAG, "Stream url: " + url + " position: " + position);
        switch (PlaybackObjectType.getPlaybackObjectType()){
            case vod:
                if (url.contains(".mpd")) playType = PlayType.mpd;
                else if (url.contains("m3u")) playType = PlayType.hls;
                else if (url.contains(".mp4")) playType = PlayType.mp4;
                else playType = PlayType.hls;
                break;
            case live:
                // For stream type id 1, or when the URL is null, live keeps the hls default;
                // otherwise a URL that is neither an m3u playlist nor an .mpd manifest is treated
                // as mpeg.
                if (Stream.streamType().getId() != 1 && url != null) {
                    if (url.contains("m3u"))
                        playType = PlayType.hls;
                    else if (url.contains(".mpd"))
                        playType = PlayType.mpd;
                    else playType = PlayType.mpeg;
                }
                break;
            case pack_shot:
                setStartPlayback(0);
                if (url.contains("m3u"))
                    playType = PlayType.hls;
                else if (url.contains(".mpd"))
                    playType = PlayType.mpd;
                else playType = PlayType.mpeg;
                break;
            // Ads play only in full screen, always as mp4 and from offset 0.
            case ad:
                if (!ScreenState.isFullScreen()){
                    action("ad_cancel", 0);
                    stopVideo();
                    return;
                }
                setStartPlayback(0);
                playType = PlayType.mp4;
                break;
            case trailer:
                playType = PlayType.hls;
        }

        isStop = false;
        //Starting playback
        if (ChannelList.getCurrent() != null) {
            action("channel", ChannelList.getCurrent().id, ChannelList.getCurrent());
            Log.i(TAG, "!FixTime: server:" + TimeFunc.dateFormat().format(getStartPlayback()) + " second:" + getStartPlayback() + " || device: " + TimeFunc.timeShort().format(getStartPlayback() * 1000));
            action("search_schedule", getStartPlayback());
            positionPlayback = getStartPlayback();
            Channel.startingPlayback = false;
            TNSCounter.call((Channel.bPlaybackLive?getStartPlayback():0)/1000, false);
        }

        // During a blackout the engine is not started. Progress is published at the requested
        // position, the blackout flag is set, the startBlackOut event fires, and the same progress
        // is sent again 100 ms later.
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live &&
                position > 0 && BlackOut.isBlackOutNow(position)) {
            action("progress", currentProgress = position * 1000);
            BlackOut.setIsBlackOut(true);
            action("startBlackOut", 0);
            new android.os.Handler().postDelayed(() -> action("progress", currentProgress), 100);
            return;
        }
        playInternal(streamBase, position);
    }

    public void playerProperty(int property) {}
    /**
     * Full screen passes the configured display format id and the windowed view passes 0x03; the
     * one-argument overload does nothing in this class.
     */
    public void playerProperty(){
        if (ScreenState.isFullScreen())
            playerProperty((int)DisplayFormat.displayType().getId());
        else playerProperty(0x03);
    }

    /** Проверка в не реального завершения видео
     */
    protected void complete(){
        // Completion is ignored while stopped, so an engine end event after stopVideo or
        // pauseVideo does not end playback.
        if (isStop)
            return;
        action("complete_playback", 0);
        // In a blackout the completion event is repeated 10 ms later instead of ending playback.
        // For vod, a post-roll ad runs first and playback_ended follows in its callback; if no
        // content is current, nothing further is sent.
        if (BlackOut.getIsBlackOut()) {
            Log.i(TAG, "setOnCompletionListener startBlackOut: " + getCurrentPosition());
            Log.i(TAG, "setOnCompletionListener startBlackOut: " + TimeFunc.fullDate().format(getStartPlayback()));
            new android.os.Handler().postDelayed(()->action("complete_playback", 0), 10);
        } else if (PlaybackObjectType.getPlaybackObjectType()== PlaybackObjectType.vod){
            Content content = Content.getCurrent();
            if (content != null)
                AdStarter.instance(WinTools.getActivity()).postPlay(content, Stream.current, duration, (succeeded) ->{
                    PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.vod);
                    action("playback_ended", 0);
                });
        } else action("playback_ended", 0);
    }

    long positionPlayback = 0;
    /**
     * Sends playState only when the engine's playing flag differs from the last one sent, so the
     * one-second ticks do not repeat the same state.
     */
    protected void playState(){
        boolean isPlaying = isPlaying();
        if (IsPlaying != isPlaying) {
            if (isPlaying())
                action("playState", PlayState.PLAYING.getText());
            else action("playState", PlayState.PAUSED.getText());
            IsPlaying = isPlaying();
        }
    }

    /**
     * Absolute position in milliseconds; for example, a start offset of 60000 plus an engine
     * position of 5000 gives 65000.
     */
    public long getPosition(){
        return getStartPlayback() + getCurrentPosition();
    }

    /**
     * One monitor tick. The position is currentProgress while stopped, and otherwise the start
     * offset plus the engine position. While playing, the tick clears a pending error flag
     * (refocusing playback in full screen), announces a changed non-zero duration and, unless
     * stopped, publishes progress.
     */
    protected void updateTimer() {
        long position;
        if (isStop) {
            position = currentProgress;
        } else position = getStartPlayback() + getCurrentPosition();
        playState();
        if (isPlaying()) {
            if (PlaybackErrorManager.getInstance().isError()) {
                PlaybackErrorManager.getInstance().setError(false);
                if (ScreenState.isFullScreen())
                    action("focus_play", 0);
            }
            if (duration != getDuration() && getDuration() > 0) {
                duration = getDuration();
                action("duration", duration);
            }
            if (!isStop) {
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && position!=0)
                    livePosition = position;
                currentProgress = position;
                action("progress", position);
            }
        }

        // For live, the audience counter is reported at most once every 30000 ms, in seconds,
        // using the absolute position when playbackLive is set and the engine position otherwise;
        // blackouts are checked only while not stopped.
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live){
            if (System.currentTimeMillis() - TNSSaveTime > 30000) {
                long t = ChannelList.playbackLive?position:getCurrentPosition();
                TNSCounter.call(t/1000);
                TNSSaveTime = System.currentTimeMillis();
            }
            if (!isStop)
                BlackOut.checkBlackOut(position);
        }
        updateStream(false);

    }
    /**
     * Saves progress from the engine position clamped at zero; an engine position of zero saves
     * nothing.
     */
    protected void  updateStream(boolean force) {
        try {
            if (streamBase != null) {
                long currentPosition = getCurrentPosition();
                if (currentPosition < 0) currentPosition = 0;
                if (currentPosition  > 0) {
                    updateStream(currentPosition, force);
                }
            }
        } catch (OutOfMemoryError e){
            e.printStackTrace();
        }
    }

    /**
     * The TV system is notified of the absolute position only when playing or forced, and then
     * only for an engine position above 60 or for live. For vod, the stream offset and the saved
     * playback (in seconds) are updated, and a mid-roll check runs at the absolute time rounded
     * down to 10 seconds; if that ad does not succeed, playback restarts there.
     */
    protected void updateStream(long position, boolean force) {
        if ((isPlaying() || force) && (position > 60 || PlaybackObjectType.getPlaybackObjectType()==PlaybackObjectType.live))
            AndroidTVWrapper.Notify(getPosition());
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod){
            streamBase.update(position, force);
            ContentManger.savePlayBack(position / 1000, getDuration() / 1000);
            Content content = Content.getCurrent();
            if (content != null){
                // Milliseconds to whole seconds on a 10-second grid: 1234567 / 10000 = 123, and
                // 123 times 10 gives 1230.
                long time = (getStartPlayback() + getCurrentPosition())/10000 * 10;
                EventsHandler activity = WinTools.getActivity();
                if (activity != null)
                    AdStarter.instance(activity).midRollPlay(content, Stream.current, time, (succeeded) ->{
                        if (!succeeded)
                            restartPosition(time);
                    });
            }
        } else {
            // Other types store the position relative to the stream's original start, which is
            // kept in seconds, hence the factor of 1000.
            streamBase.update(position  - streamBase.startPositionOrigin * 1000, force);
        }

        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            // Live schedule progress in seconds: with offset 3600000 and position 120000, time is
            // 3720, so a schedule item stamped 3600 saves 120 seconds, under the episode id when
            // there is one and the content id otherwise.
            long time = getStartPlayback() / 1000 + position / 1000;
            ScheduleContent scheduleContentCurrent = ScheduleContent.getScheduleContentCurrent();
            if (scheduleContentCurrent != null) {
                long position_ = time - scheduleContentCurrent.timestamp;
                if (scheduleContentCurrent.content != null) {
                    long contentId = scheduleContentCurrent.content.getId();
                    if (scheduleContentCurrent.contentEpisode != null)
                        contentId = scheduleContentCurrent.contentEpisode.getId();
                    ContentManger.savePlayBack(contentId, position_, scheduleContentCurrent.getDuration());
                }
            }
        }
    }

    /**
     * Restarts the current content at position, which callers pass in seconds, after refreshing
     * the age-access time.
     */
    protected void restartPosition(long position){
        Content content = Content.getCurrent();

        AgeTime.setAccessTime();
        content.startPlayBack(position, (state) -> Log.i(TAG, "content.startPlayBack: " + state), false);
    }

    /**
     resume video.
     */
    protected void resumeVideo() {
        // User-started resume. For vod with ads, age access is checked first, and this method is
        // retried after parental approval. A pause ad then plays, and playback restarts at the
        // current time rounded down to 10 seconds. All other cases go straight to
        // resumeVideoInternal.
        AudioSystem.getInstance().muteAll();
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case vod:
                if (!AdStarter.adExist()){
                    resumeVideoInternal();
                } else {
                    Content content = Content.getCurrent();
                    Content vod = Content.getCurrent();
                    if (content != null) {
                        long position = (getStartPlayback() + getCurrentPosition()) / 10000 * 10;
                        Content parent = vod.getParent() != null ? content.getParent() : vod;
                        if (!parent.ageAccess()) {
                            PlayerSelector.getPlayerSelector().parentControl(this::resumeVideo, ()-> action("hide_playback", 0));
                        } else {
                            AdStarter.instance(WinTools.getActivity()).pausePlay(content, Stream.current, position, (succeeded) -> restartPosition(position));
                        }
                    } else resumeVideoInternal();
                }
                break;
            default:
                resumeVideoInternal();
        }
    }

    /**
     * Non-live types resume in place after the same age check and show the loader; when parental
     * control is needed, resumePlay runs from its callback and the loader is not shown.
     */
    protected void resumeVideoInternal(){
        Log.i(TAG, "resumeVideo: " + PlaybackObjectType.getPlaybackObjectType());
        AudioSystem.getInstance().muteAll();
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case vod:
            case pack_shot:
            case ad:
            case trailer:
                isStop = false;
                if (Content.getCurrent() != null) {
                    Content vod = Content.getCurrent();
                    Content parent = vod.getParent() != null ? vod.getParent() : vod;
                    if (!parent.ageAccess()) {
                        PlayerSelector.getPlayerSelector().parentControl(this::resumePlay, ()-> action("hide_playback", 0));
                        break;
                    }
                }
                resumePlay();
                action("show_player_loader", 0);
                break;
            // Live restarts the channel instead. The position, in seconds on a 10-second grid,
            // comes from livePosition when known. Under live playback it is forced to 0 on
            // channels without an archive, or where the user has no archived days.
            case live:
                long position = (getStartPlayback() + getCurrentPosition())/10000 * 10;
                if (livePosition!=0)
                    position = livePosition/10000 * 10;
                Log.i(TAG, "resume: " + position);
                ChannelList c = ChannelList.getCurrent();
                if (c != null) {
                    if (ChannelList.playbackLive) {
                        if (c.archivedDays!=0){
                            UsersChannel cc = UsersChannel.get(c.id);
                            if (cc != null && cc.availableArchivedDays ==0)
                                position = 0;
                        } else position = 0;
                    }
                    // The resume offset in milliseconds stays on the channel only until
                    // playbackChannel reports success or failure; failure also hides the player.
                    c.resume = position * 1000;
                    ChannelList finalC = c;
                    PlaybackManager.getPlaybackManager().playbackChannel(false, position, c, () -> {
                        finalC.resume = 0;
                        Log.i(TAG, "resumeVideo");
                    }, () -> {
                        finalC.resume = 0;
                        action("hide_playback", 0);
                    });
                } else action("hide_playback", 0);
                break;
        }
    }

    /**
     resume video.
     */
    protected void resumePlay() {
        // Only re-enables audio focus here; the engine itself is not touched.
        AudioFocusManager.setEnable(true);
    }

    /**
     suspend.
     */
    public void pauseVideo() {
        // Saves progress with force before setting isStop, since the forced save passes the Notify
        // check even when the engine is not playing; it then releases audio focus and unmutes
        // other audio.
        updateStream(true);
        isStop = true;
        AudioFocusManager.setEnable(false);
        AudioSystem.getInstance().unmuteAll();
    }

    /**
     stopping broadcasting.
     */
    public void stopVideo() {
        // Unlike pauseVideo, this does not save progress first.
        isStop = true;
        AudioFocusManager.setEnable(false);
        AudioSystem.getInstance().unmuteAll();
        Log.i(TAG, "stopVideo");
    }

    /**
     * Recovers from an error using the last published progress. Vod restarts the current content
     * there. Live rejoins the live edge when bPlaybackLive is set or the progress is within 40000
     * ms of now. Otherwise it restarts the archive 10 seconds on, so progress 120000 ms behind now
     * restarts at progress + 10000, passed in seconds.
     */
    protected void restart(){
        long currentProgress = this.currentProgress;
        Log.i(TAG, "currentProgress live: check " + this.currentProgress);
        switch (PlaybackObjectType.getPlaybackObjectType()){
            case vod:
                Content content = Content.getCurrent();
                Library.getCurrent().startPlayBack(content, false, currentProgress, (state) -> Log.i(TAG, "restart state: " + state));
                break;
            case live:
                if (Channel.bPlaybackLive || System.currentTimeMillis() - currentProgress < 40000){
                    if (mChannel!=null) {
                        Log.i(TAG, "error playback live:" + "live");
                        mChannel.startPlayBack(false, (state)->{});
                    }
                } else {
                    long t = currentProgress + 10000;
                    Log.i(TAG, "error playback live:" + t + " Start:" + currentProgress + " time:" + TimeFunc.fullDate().format(t));
                    action("progress", t);
                    if (mChannel!=null)
                        mChannel.startPlayBack(t / 1000, false, Content.getCurrent(), null, (state)->{});
                }
                break;
        }
    }

    /**
     action on error.
     */
    protected void error() {
        // In full screen, a restart is requested only when playback should be running but the
        // engine is not playing, and trailers never restart; outside full screen the error is
        // cancelled.
        if (ScreenState.isFullScreen()) {
            if(PlaybackObjectType.getPlaybackObjectType()==PlaybackObjectType.trailer) return;
            if (!isStop)
                if (!isPlaying())
                    action("restart_playback_error", 0);
        } else {
            action("cancel_error", 0);
        }
    }

    @Override
    protected void onEvent(String action, long l, Intent bundle) {
        super.onEvent(action, l, bundle);
        // Events are routed by name. player_play skips the ad and age path that player_play_user
        // takes through resumeVideo, and toggle_play pauses only when the content type allows
        // pausing, otherwise it just shows the controls.
        switch (action){
            case "startBlackOut":
                startBlackOut();
                break;
            case "player_pause":
                isStop = true;
                pauseVideo();
                break;
            case "player_play":
                resumeVideoInternal();
                break;
            case "player_play_user":
                resumeVideo();
                break;
            case "restart":
                restart();
                break;
            case "update_player_property":
                playerProperty();
                break;
             case "toggle_play":
                if (isPlaying())
                    if (PlaybackObjectType.isPauseAvailable())
                        pauseVideo();
                    else action("show_controls_only", 0);
                else resumeVideo();
                break;
            case "play_language":
                // Track events carry a serialized Track in the obj extra; a missing track is
                // ignored.
                Track track = (Track) bundle.getSerializableExtra("obj");
                if (track != null)
                    play_language(track);
                break;
            case "play_subtitle":
                track = (Track) bundle.getSerializableExtra("obj");
                if (track != null)
                    play_subtitle(track);
                break;
            case "start_history_library":
                duration = 0;
                break;
            case "stop_play":{
                Log.i(TAG, "stopVideo");
                stopVideo();
                break;}
            case "seek_play":
                // Seek positions are in milliseconds; for vod, the mid-roll marker is moved to the
                // target in seconds before the seek.
                if (Stream.current!=null && PlaybackObjectType.getPlaybackObjectType()==PlaybackObjectType.vod)
                    AdStarter.setMidRollLastPlay(Stream.current, l/1000);
                seekPlay(l);
                break;
        }
    }
    
    /**
     * Folds the engine position into the start offset before stopping; pauseVideo runs first so
     * that its save still uses the old offset.
     */
    protected void startBlackOut() {
        pauseVideo();
        setStartPlayback(getCurrentPosition() + getStartPlayback());
        stopVideo();
    }

    protected void play_language(Track track){
        saveLanguages();
    }
    protected void play_subtitle(Track track){
        saveLanguages();
    }

    /**
     * Only live playback on a known channel saves the selected tracks.
     */
    protected void saveLanguages(){
        if (PlaybackObjectType.getPlaybackObjectType()==PlaybackObjectType.live) {
            if (mChannel != null) {
                ChannelList channel = mChannel;
                channel.saveTracks();
            }
        }
    }


    /**
     * An instance setter that writes the static offset, so a call on any player changes the offset
     * that every player reads.
     */
    public void setStartPlayback(long startPlaybackValue) {
        PlayerBase.startPlaybackValue = startPlaybackValue;
    }
    public static long getStartPlayback(){return startPlaybackValue;}

    /**
     * Host and port of the stream, or its first path segment for other stream types.
     */
    protected String getPlayHost(){
        // Returns an empty string when there is no stream, when the URL is malformed, or when it
        // has no path segments; for stream type id 1 the port is -1 when the URL names none.
        String host = "";
        if (streamBase != null) {
            try {
                URL url = new URL(streamBase.url);
                if (Stream.StreamType.current().getId() == 1)
                    host = url.getHost() + ":" + url.getPort();
                else {
                    Uri uri = Uri.parse(streamBase.url);
                    if (uri.getPathSegments().size() > 0)
                        host = uri.getPathSegments().get(0);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return host;
    }

}
