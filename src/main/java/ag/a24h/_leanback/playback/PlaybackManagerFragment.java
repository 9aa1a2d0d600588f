/*
 * Owns a PlaybackManager created in onCreate, plus a PlayerSelector and three control fragments
 * set up in onViewCreated; the selector is given to the manager before any playback. Most work
 * runs through onEvent, which matches events from the API, the player and the controls by name. It
 * answers by calling the player, changing the full-screen flag in ScreenState, or sending further
 * events with action(). The static play, progress and noPlay are shared with the app, and only the
 * fragment last registered in current resets them in onDestroyView. An idle loop runs once a
 * second between onResume and onPause.
 */
package ag.a24h._leanback.playback;

import ag.a24h.R;
import ag.a24h._leanback.playback.controls.PlayerButtonsFragment;
import ag.a24h._leanback.playback.controls.RestartPlaybackFragment;
import ag.a24h._leanback.playback.controls.SeekBarFragment;
import ag.a24h._leanback.playback.dialog.ChannelNumberDialog;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.playback.dialog.PlaySourcesDialog;
import ag.a24h._leanback.playback.models.SaveState;
import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.utils.PlaybackErrorManager;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.Message;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.PlayState;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Serializable;

/**
 * The playback screen: the player with its seek bar, button row and restart prompt over it, the
 * EPG and the play list dialogs. It hands the streams that the API announces ("play_stream",
 * "play_library") to the player, switches between the preview behind the home screen and full
 * screen, and turns remote keys into the controls' events. Playing state and progress are kept
 * for the whole app in isPlay() and getProgress().
 */
public class PlaybackManagerFragment extends Base24hFragment {
    protected static final String TAG = "PlaybackManagerFragment";

    /**
     * Controls hide after this long without a key, in ms.
     */
    private static final long IDLE_TIME = 10000;

    /**
     * True while no playback screen is on, so nothing can be played.
     */
    public static boolean noPlay = true;

    /**
     * The playback screen on now: a screen that closes after a new one opened leaves noPlay alone.
     */
    private static PlaybackManagerFragment current;

    /**
     * Written from playState events. It is cleared by stop_play, by the end of non-live playback,
     * and on teardown.
     */
    private static boolean play = false;
    /**
     * Updated from progress events, and reset to 0 by stop_play and on teardown.
     */
    private static long progress = 0;

    /**
     * Whether the player plays now, as its last playState said.
     */
    public static boolean isPlay() {
        return play;
    }

    /**
     * Last playback position the player reported, in ms (absolute time for live).
     */
    public static long getProgress() {
        return progress;
    }

    protected PlaybackManager playbackManager;
    protected PlayerSelector playerSelector;
    protected PlayerButtonsFragment buttonsFragment;
    protected SeekBarFragment seekBarFragment;
    protected RestartPlaybackFragment restartFragment;
    protected EpgPlayDialog epgPlayDialog;
    protected PlaySourcesDialog playSourcesDialog;

    protected View loader;
    protected TextView errorView;

    /**
     * Id announced with "start_play" once the started stream is ready: the channel or content id.
     */
    protected long playId = 0;
    /**
     * Set when a stream goes to the player and cleared by the first state_ready or by stop_play,
     * so start_play is announced once per stream.
     */
    protected boolean waitReady = false;
    /**
     * Set from lock_time_line: a code of 1 locks, any other code unlocks. While locked, the idle
     * loop never hides the controls.
     */
    protected boolean lockTimeLine = false;
    /**
     * Time of the last handled key or clearIdle event, in currentTimeMillis ms. It starts at 0, so
     * controls shown before any key hide at the first idle check while playing.
     */
    protected long lastKeyTime = 0;

    /**
     * Bound to the main looper, so checkIdle always runs on the UI thread.
     */
    private final Handler idleHandler = new Handler(Looper.getMainLooper());
    private final Runnable idleCheck = new Runnable() {
        @Override
        public void run() {
            checkIdle();
            // The runnable posts itself again each second, so one post from onResume keeps the
            // loop going until onPause removes it.
            idleHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playbackManager = new PlaybackManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_playback_manager, container, false);
        init();
        loader = mMainView.findViewById(R.id.player_loader);
        errorView = mMainView.findViewById(R.id.playback_error);
        loader.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        return mMainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        playerSelector = new PlayerSelector(getChildFragmentManager(), R.id.player_container);
        playbackManager.setPlayerSelector(playerSelector);
        playerSelector.getPlayer();

        seekBarFragment = new SeekBarFragment();
        buttonsFragment = new PlayerButtonsFragment();
        restartFragment = new RestartPlaybackFragment();
        // commitNow runs the transaction at once, so all three controls exist before the view
        // starts receiving events.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.seek_bar_container, seekBarFragment)
                .replace(R.id.buttons_container, buttonsFragment)
                .replace(R.id.restart_container, restartFragment)
                .commitNowAllowingStateLoss();
        // Registering here ties the reset of the shared static state to this instance.
        current = this;
        noPlay = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps a single loop running even if onResume comes twice without an
        // onPause in between.
        idleHandler.removeCallbacks(idleCheck);
        idleHandler.postDelayed(idleCheck, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        idleHandler.removeCallbacks(idleCheck);
    }

    @Override
    public void onDestroyView() {
        // The guard covers play and progress as well as noPlay.
        if (current == this) {
            noPlay = true;
            play = false;
            progress = 0;
        }
        // Open dialogs are closed so they do not outlive the view they were opened from.
        if (epgPlayDialog != null && epgPlayDialog.isShowing())
            epgPlayDialog.dismiss();
        if (playSourcesDialog != null && playSourcesDialog.isShowing())
            playSourcesDialog.dismiss();
        super.onDestroyView();
    }

    protected PlayerBase getPlayer() {
        return playerSelector == null ? null : playerSelector.getPlayer();
    }

    @Override
    protected void onEvent(String event, long code, Intent intent) {
        super.onEvent(event, code, intent);
        switch (event) {
            case "play_stream":
            case "play_library":
                // The stream comes in the intent's obj extra. The code becomes playId, which is
                // announced later with start_play.
                playStream((Stream) intent.getSerializableExtra("obj"), code);
                break;
            case "playState":
                // play is true only when the code equals the PLAYING state; any other state clears
                // it.
                play = code == PlayState.PLAYING.getText();
                break;
            case "progress":
                progress = code;
                break;
            case "state_ready":
                showLoader(false);
                // Only the first ready state after playStream announces start_play. Later ready
                // states only hide the loader.
                if (waitReady) {
                    waitReady = false;
                    action("start_play", playId);
                }
                break;
            case "stop_play":
                play = false;
                progress = 0;
                waitReady = false;
                showLoader(false);
                break;
            case "pause_play":
                // Passed on to the player as its own pause event.
                action("player_pause", 0L);
                break;
            case "show_player_loader":
                showLoader(true);
                break;
            case "full_screen":
                enterFullScreen();
                break;
            case "search_schedule":
                searchSchedule(code);
                break;
            case "start_playback_content":
                // a content from the library plays in full screen, as a channel does
                action("full_screen", 0L);
                break;
            case "hide_playback":
                exitFullScreen();
                break;
            case "hide_playback_call":
                // The code is the delay in ms before hide_playback is sent; for example, 500
                // leaves full screen after half a second.
                new Handler().postDelayed(() -> action("hide_playback", 0L), code);
                break;
            case "restart_playback_error":
                action("restart", 0L);
                break;
            case "playback_error":
                showError(intent.getSerializableExtra("obj"));
                break;
            case "focus_play":
                hideError();
                focusPlayback();
                break;
            case "cancel_error":
                // the player has the stream's tracks (or gave up in the preview): no error to show
                hideError();
                break;
            case "playback_error_preview":
                // A stream that fails in the preview is simply stopped; the preview shows its
                // picture again.
                action("stop_play", 0L);
                break;
            case "ad_error":
                // Only marks the ad failure in the shared error manager; nothing is shown from
                // here.
                PlaybackErrorManager.getInstance().setAd(true);
                break;
            case "playback_ended":
                playbackEnded();
                break;
            case "show_epg":
                showEpg();
                break;
            case "show_epg_main":
                enterFullScreen();
                showEpg();
                break;
            case "show_epg_category":
                enterFullScreen();
                showEpg();
                // The EPG opens first, then show_category is sent with the same code.
                action("show_category", code);
                break;
            case "deep_start":
                // a link leaves what plays in full screen for the screen it opens over the home
                if (ScreenState.isFullScreen())
                    exitFullScreen(false);
                break;
            case "will_seek_bar_next":
                showPlaySources();
                break;
            case "show_seek_bar_up":
                action("show_seek_bar", 0L);
                break;
            case "show_controls_only":
                if (buttonsFragment != null && ScreenState.isFullScreen())
                    buttonsFragment.showButtons(0);
                break;
            case "hide_controls":
            case "focus_playback":
            case "dismiss_playlist":
                focusPlayback();
                break;
            case "lock_time_line":
                // Only a code of exactly 1 locks the timeline.
                lockTimeLine = code == 1;
                break;
            case "clearIdle":
                // Lets other screens count as user activity for the idle timer without a key
                // reaching this fragment.
                lastKeyTime = System.currentTimeMillis();
                break;
            case "return_playback":
                returnPlayback((SaveState) intent.getSerializableExtra("obj"));
                break;
            case "start_play_live":
                restartLive();
                break;
            case "play_trailer":
                playTrailer((Content) intent.getSerializableExtra("obj"));
                break;
            case "start_object":
                // Only ChannelList objects start here; any other object is ignored.
                if (intent.getSerializableExtra("obj") instanceof ChannelList)
                    startChannel((ChannelList) intent.getSerializableExtra("obj"));
                break;
        }
    }

    /**
     * A channel chosen on the home screen or by a deep link: live, in full screen once it starts.
     */
    protected void startChannel(ChannelList channel) {
        Log.i(TAG, "startChannel: " + channel.getId());
        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
        WillPlay.set(true);
        // The first runnable sends full_screen and the second sends hide_playback; PlaybackManager
        // decides which one runs.
        playbackManager.playbackChannel(channel, () -> action("full_screen", 0L), () -> action("hide_playback", 0L));
    }

    /**
     * Gives the stream to the player, from the position the API set on it (seconds).
     */
    protected void playStream(Stream stream, long id) {
        // A missing stream or player drops the request without touching playId or waitReady, so no
        // start_play follows.
        if (stream == null)
            return;
        PlayerBase player = getPlayer();
        if (player == null) {
            Log.i(TAG, "playStream: no player");
            return;
        }
        Log.i(TAG, "playStream: " + id + " type: " + PlaybackObjectType.getPlaybackObjectType() + " position: " + stream.startPosition);
        hideError();
        playId = id;
        waitReady = true;
        // In the preview the stream starts behind the home screen without a loader.
        if (ScreenState.isFullScreen())
            showLoader(true);
        // The start position is passed exactly as the API set it on the stream.
        player.play(stream, stream.startPosition);
    }

    protected void showLoader(boolean show) {
        if (loader == null)
            return;
        // Even show=true hides the loader outside full screen.
        loader.setVisibility(show && ScreenState.isFullScreen() ? View.VISIBLE : View.GONE);
    }

    protected void showError(Serializable message) {
        // The error flag is set even when nothing is displayed, for example in the preview or with
        // a null message.
        PlaybackErrorManager.getInstance().setError(true);
        if (errorView == null || message == null || !ScreenState.isFullScreen())
            return;
        showLoader(false);
        errorView.setText(message.toString());
        errorView.setVisibility(View.VISIBLE);
    }

    protected void hideError() {
        if (errorView != null)
            errorView.setVisibility(View.GONE);
    }

    /**
     * Keys come to this screen while its own root holds the focus.
     */
    protected void focusPlayback() {
        // While the EPG or play list is open, focus stays with it. Otherwise the root takes focus,
        // and dispatchKeyEvent then handles the keys.
        if (mMainView != null && ScreenState.isFullScreen() && !EpgPlayDialog.isShow && !PlaySourcesDialog.isShow)
            mMainView.requestFocus();
    }

    protected void enterFullScreen() {
        Log.i(TAG, "enterFullScreen");
        ScreenState.setFullScreen(true);
        // The metrics id is the current channel's id for live (0 when there is none), or the
        // current content id for anything else.
        long id = PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live
                ? (ChannelList.getCurrent() == null ? 0 : ChannelList.getCurrent().getId())
                : Content.getCurrentId();
        Metrics.page("play", id);
        action("update_player_property", 0L);
        // WillPlay set without play means a stream is pending, so the loader shows until
        // state_ready or stop_play hides it.
        if (WillPlay.get() && !play)
            showLoader(true);
        focusPlayback();
    }

    protected void exitFullScreen() {
        exitFullScreen(true);
    }

    protected void exitFullScreen(boolean restoreHome) {
        Log.i(TAG, "exitFullScreen");
        // Dialogs close first so they do not stay over the home screen.
        if (epgPlayDialog != null && epgPlayDialog.isShowing())
            epgPlayDialog.dismiss();
        if (playSourcesDialog != null && playSourcesDialog.isShowing())
            playSourcesDialog.dismiss();
        ScreenState.setFullScreen(false);
        showLoader(false);
        hideError();
        action("hide_buttons", 0L);
        action("hide_all_controls", 0L);
        action("update_player_property", 0L);
        // deep_start passes false, so the screen the link opens is not covered by restore_home.
        if (restoreHome)
            action("restore_home", 0L);
    }

    /**
     * A live stream that ran out (the archive reached its end) starts again; anything else leaves
     * full screen.
     */
    protected void playbackEnded() {
        Log.i(TAG, "playbackEnded: " + PlaybackObjectType.getPlaybackObjectType());
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            action("restart", 0L);
        } else {
            // Cleared directly, so the idle loop and the play and pause keys see the ended state
            // at once.
            play = false;
            if (ScreenState.isFullScreen())
                action("hide_playback", 0L);
        }
    }

    protected void showEpg() {
        // Nothing happens outside full screen, while the EPG is already open, or before the
        // fragment has an events handler.
        if (!ScreenState.isFullScreen() || EpgPlayDialog.isShow || eventsHandler == null)
            return;
        // The dialog is built once and reused on later calls.
        if (epgPlayDialog == null)
            epgPlayDialog = new EpgPlayDialog(eventsHandler);
        action("hide_buttons", 0L);
        action("hide_controls", 0L);
        epgPlayDialog.show();
    }

    /**
     * The programme on the channel at the playback time (ms) the player announced becomes the
     * current one, which the controls and the play list show.
     */
    protected void searchSchedule(long time) {
        ChannelList channel = ChannelList.getCurrent();
        // Only live playback on a known channel has a programme to look up.
        if (channel == null || PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live)
            return;
        // The player gives milliseconds and the lookup takes seconds, using integer division:
        // 90500 ms becomes 90.
        channel.currentSchedule(time / 1000, new ScheduleContent.LoaderOne() {
            @Override
            public void onLoad(ScheduleContent schedule) {
                ScheduleContent.setScheduleContentCurrent(schedule);
                // A null schedule still replaces the current one and is announced with id 0.
                action("current_schedule", schedule == null ? 0L : schedule.getId(), schedule);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "searchSchedule: " + code);
            }
        });
    }

    /**
     * Opens the episodes and showings of what plays: the current programme's content for live,
     * the content for VOD. Nothing opens when there is no such content.
     */
    protected void showPlaySources() {
        if (!ScreenState.isFullScreen() || PlaySourcesDialog.isShow || eventsHandler == null)
            return;
        ScheduleContent schedule = null;
        Content content = null;
        // Trailers and any other type fall to default and find no content, so nothing opens.
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case live:
                schedule = ScheduleContent.getScheduleContentCurrent();
                if (schedule != null)
                    content = schedule.content;
                break;
            case vod:
            case pack_shot:
                content = Content.getCurrent();
                break;
            default:
                break;
        }
        if (content == null) {
            Log.i(TAG, "showPlaySources: no content");
            return;
        }
        if (playSourcesDialog == null)
            playSourcesDialog = new PlaySourcesDialog(eventsHandler);
        playSourcesDialog.setCurrentScheduleContent(schedule);
        playSourcesDialog.setCurrentContent(content);
        // The seek bar is told before the dialog appears.
        action("seek_bar_next", 0L);
        playSourcesDialog.show(true);
    }

    /**
     * Back from a content card opened over live playback: the saved channel and position, else
     * the channel last played.
     */
    protected void returnPlayback(SaveState state) {
        // Without a saved state the current channel is used, and it resumes live.
        ChannelList channel = state == null ? ChannelList.getCurrent() : ChannelList.get(state.channelId);
        if (channel == null) {
            exitFullScreen();
            return;
        }
        // Live or missing states resume at 0. Otherwise the position in ms becomes seconds, so
        // 125000 gives 125.
        long resume = (state == null || state.live) ? 0 : state.position / 1000;
        Log.i(TAG, "returnPlayback: " + channel.getId() + " resume: " + resume);
        // Full screen is set before playback starts, so showLoader and focusPlayback already see
        // it.
        ScreenState.setFullScreen(true);
        WillPlay.set(true);
        playbackManager.playbackChannel(true, resume, channel, this::enterFullScreen, () -> action("hide_playback", 0L));
    }

    /**
     * The app came back while a channel played in full screen: the channel starts again.
     */
    protected void restartLive() {
        ChannelList channel = ChannelList.getCurrent();
        if (channel == null || !ScreenState.isFullScreen())
            return;
        Log.i(TAG, "restartLive: " + channel.getId());
        // Only when ChannelList.playbackLive is false is the last progress (ms) resumed, converted
        // to seconds.
        long resume = ChannelList.playbackLive ? 0 : progress / 1000;
        playbackManager.playbackChannel(false, resume, channel, this::focusPlayback, () -> action("hide_playback", 0L));
    }

    /**
     * The content's first trailer, in full screen.
     */
    protected void playTrailer(Content content) {
        if (content == null || !content.haveTrailers())
            return;
        content.trailers[0].stream(new Stream.LoaderOne() {
            @Override
            public void onLoad(Stream stream) {
                WillPlay.set(true);
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.trailer);
                enterFullScreen();
                GlobalVar.GlobalVars().action("play_stream", 0, stream);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4);
            }
        });
    }

    /**
     * Switches to the next (1) or previous (-1) channel of the current category.
     */
    protected void switchChannel(int direction) {
        ChannelList current = ChannelList.getCurrent();
        ChannelList[] list = CategoryList.getCurrentChannelList(current);
        if (list == null || list.length == 0)
            return;
        // A current channel that is not in the list counts as index 0.
        int index = 0;
        if (current != null)
            for (int i = 0; i < list.length; i++)
                if (list[i].getId() == current.getId()) {
                    index = i;
                    break;
                }
        // Adding list.length keeps the index non-negative. With 5 channels, index 0 and direction
        // -1 give (0-1+5)%5 = 4, the last channel; index 4 and direction 1 wrap to 0.
        ChannelList next = list[(index + direction + list.length) % list.length];
        Log.i(TAG, "switchChannel: " + next.getId());
        Metrics.event(direction > 0 ? "channel_next" : "channel_prev", next.getId());
        WillPlay.set(true);
        // Focus returns to the root whichever way playback turns out, so further channel keys keep
        // working.
        playbackManager.playbackChannel(next, this::focusPlayback, this::focusPlayback);
    }

    /**
     * Hides the button row and the seek bar after IDLE_TIME without keys, while playing and not
     * locked by a dialog.
     */
    protected void checkIdle() {
        // Controls stay shown outside full screen, while locked, or while paused.
        if (!ScreenState.isFullScreen() || lockTimeLine || !play)
            return;
        // The buttons count as shown only while their view exists.
        boolean shown = SeekBarFragment.isShow() || (buttonsFragment != null && buttonsFragment.getView() != null && buttonsFragment.isShow());
        // With the check running each second, controls hide within about 11 s of the last key. For
        // example, a key at 20000 ms lets them hide at the first check after 30000 ms.
        if (shown && System.currentTimeMillis() - lastKeyTime > IDLE_TIME) {
            Log.i(TAG, "idle: hide controls");
            action("hide_buttons", 0L);
            action("hide_controls", 0L);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The controls take their own keys while one of them holds the focus.
        if (!ScreenState.isFullScreen() || mMainView == null || mMainView.findFocus() != mMainView)
            return false;
        // Key-up events pass through unhandled.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return false;
        // Every handled key resets the idle timer.
        lastKeyTime = System.currentTimeMillis();
        boolean live = PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live;
        int keyCode = event.getKeyCode();
        Log.i(TAG, "keyCode: " + keyCode);

        // Back sends hide_playback, which leaves full screen.
        if (GlobalVar.isBack(event)) {
            action("hide_playback", 0L);
            return true;
        }
        if (GlobalVar.isEnter(event)) {
            if (buttonsFragment != null)
                buttonsFragment.showButtons(0);
            return true;
        }
        // Digits go to channel number entry only during live playback. Otherwise they match no
        // case below and return false.
        if (live && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
            return ChannelNumberDialog.dispatch(event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // In live the up key opens the EPG. For other content it shows the button row.
                if (live)
                    action("show_epg", 0L);
                else if (buttonsFragment != null)
                    buttonsFragment.showButtons(0);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                action("show_seek_bar", 0L);
                return true;
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
                // Outside live, the channel and page keys are still consumed but do nothing.
                if (live)
                    switchChannel(1);
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (live)
                    switchChannel(-1);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action("toggle_play", 0L);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Play starts playback only when paused, and pause acts only while playing and
                // when pausing is allowed.
                if (!play)
                    action("player_play_user", 0L);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (play && PlaybackObjectType.isPauseAvailable())
                    action("player_pause", 0L);
                return true;
        }
        // Keys not listed return false so the activity can handle them.
        return false;
    }
}
