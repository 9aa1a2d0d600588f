/*
 * Runs the row of player buttons (info, favorite, play/pause, settings, language) that overlays
 * playback and starts out hidden. Each button swaps its icon when focused and, while the metrics
 * page is "play", logs a focus event. Clicks either open a dialog that locks the timeline until it
 * is dismissed, or broadcast named actions through action(). onEvent shows, hides and refocuses
 * the row, remembers the current schedule item, and reloads the favorite state of the current
 * library content. That state is kept in content and favorite, and it decides both the add/remove
 * icon and what a favorite click does.
 */
package ag.a24h._leanback.playback.controls;

import ag.a24h.R;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.dialog.FavoriteDialog;
import ag.a24h._leanback.playback.dialog.LanguageDialog;
import ag.a24h._leanback.playback.dialog.PlaySettingsDialog;
import ag.a24h._leanback.playback.epg.EpgScheduleInfoFragment;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsHandler;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.service.PlaybackOptions;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class PlayerButtonsFragment extends Base24hFragment {
    protected static final String TAG = "PlayerButtonsFragment";

    protected ImageButton more;
    protected ImageButton settings;
    protected ImageButton play;
    protected TextView noLive;
    protected ImageButton add;
    protected ImageButton info;
    /**
     * Playing state last drawn on the play button, so showPlayButton can skip redrawing when the
     * state has not changed.
     */
    protected boolean currentStatePlay = false;
    /**
     * Schedule item taken from the "schedule" and "current_schedule" events; for live playback the
     * info button stays hidden while this is null.
     */
    protected ScheduleContent currentScheduleContent;

    /**
     * Library item whose favorite state is tracked; it is the parent when the current content has
     * one, and the "stop_play" event resets it to null.
     */
    private Content content;
    /**
     * Favorite record for content, or null when the item is not a favorite or the lookup failed;
     * it selects the remove icon and makes a click delete instead of add.
     */
    private Favorite favorite;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_player_buttons, container, false);
        init();

        noLive = mMainView.findViewById(R.id.no_live);

        info = mMainView.findViewById(R.id.info);
        info.setOnFocusChangeListener((v, hf) -> {
            if (hf && "play".equals(Metrics.getCurrentPage())) {
                Metrics.event("focus_info");
            }
            // Without an activity the fragment cannot reach its resources, so the icon is left as
            // it is.
            if (getActivity() == null) {
                return;
            }
            // getResources throws IllegalStateException if the fragment is detached between the
            // check above and this call, so the icon swap is dropped rather than crashing.
            try {
                info.setImageDrawable(getResources().getDrawable(hf ? R.drawable.v3_i_focus : R.drawable.v3_i));
            } catch (IllegalStateException ignored) {
                ignored.printStackTrace();
            }
        });
        info.setOnClickListener(v -> info());

        add = mMainView.findViewById(R.id.add);
        add.setOnFocusChangeListener((v, hf) -> addFocus(hf));
        add.setOnClickListener(v -> addClick());

        play = mMainView.findViewById(R.id.pause_button);
        play.setOnFocusChangeListener((v, hf) -> {
            if (hf && "play".equals(Metrics.getCurrentPage())) {
                Metrics.event("focus_play");
            }
            // Forcing the update redraws the icon in its focused or unfocused form for the current
            // playing state, even when that state is unchanged.
            showPlayButton(hf, true);
        });
        play.setOnClickListener(v -> {
            if (PlaybackManagerFragment.isPlay()) {
                // The icon is drawn from the playing state read before "player_pause" is sent; a
                // later "playState" event redraws it once the state has actually changed.
                showPlayButton(play.isFocused(), true);
                // The event name follows the playback type: live and ad report the current channel
                // id (0 when there is none), while vod, pack_shot and trailer report the current
                // content id.
                switch (PlaybackObjectType.getPlaybackObjectType()) {
                    case live:
                    case ad:
                        Metrics.event("player_live_pause", ChannelList.getCurrent() == null ? 0L : ChannelList.getCurrent().id, "", "offer");
                        break;
                    case vod:
                    case pack_shot:
                        Metrics.event("player_vod_pause", Content.getCurrentId(), "", "offer");
                        break;
                    case trailer:
                        Metrics.event("player_trailer_pause", Content.getCurrentId(), "", "offer");
                        break;
                }
                action("player_pause", 0L);
                // For a live channel without access at the paused position, this opens the payment
                // dialog.
                payOnPause();
            } else {
                // Not forced: the icon is redrawn only if the playing state differs from the
                // cached one.
                showPlayButton(play.isFocused(), false);
                switch (PlaybackObjectType.getPlaybackObjectType()) {
                    case live:
                    case ad:
                        Metrics.event("player_live_resume", ChannelList.getCurrent() == null ? 0L : ChannelList.getCurrent().id, "", "offer");
                        break;
                    case vod:
                    case pack_shot:
                        Metrics.event("player_vod_resume", Content.getCurrentId(), "", "offer");
                        break;
                    case trailer:
                        Metrics.event("player_trailer_resume", Content.getCurrentId(), "", "offer");
                        break;
                }
                action("player_play_user", 0L);
            }

        });
        settings = mMainView.findViewById(R.id.settings);
        settings.setOnFocusChangeListener((v, hf) -> {
            if (getActivity() == null) {
                return;
            }
            if (hf && "play".equals(Metrics.getCurrentPage())) {
                Metrics.event("focus_settings");
            }
            settings.setImageDrawable(WinTools.getContext().getResources().getDrawable(hf ? R.drawable.v3_settings_focus : R.drawable.v3_settings));
        });
        settings.setOnClickListener(v -> {
            // The timeline stays locked (1) while the dialog is open; the dismiss listener unlocks
            // it (0) and hands focus back to this button so D-pad navigation resumes from it.
            action("lock_time_line", 1L);
            PlaySettingsDialog dlg = new PlaySettingsDialog(eventsHandler);
            dlg.setOnDismissListener(dialog -> {
                action("dismiss", 0L);
                action("lock_time_line", 0L);
                settings.requestFocus();
            });
            Metrics.pageIndex("player_settings");
            dlg.show();
        });

        more = mMainView.findViewById(R.id.more);
        more.setOnFocusChangeListener((v, hf) -> {
            if (hf && "play".equals(Metrics.getCurrentPage())) {
                // The "more" button opens the language dialog, so its focus is logged as
                // "focus_language".
                Metrics.event("focus_language");
            }
            if (getActivity() == null) {
                return;
            }
            more.setImageDrawable(getResources().getDrawable(hf ? R.drawable.v3_more_focus : R.drawable.v3_more));
        });
        more.setOnClickListener(v -> {
            // Uses the same lock/unlock and refocus pattern as the settings dialog.
            action("lock_time_line", 1L);
            LanguageDialog fs = new LanguageDialog(eventsHandler);
            fs.setOnDismissListener(dialog -> {
                action("dismiss", 0L);
                action("lock_time_line", 0L);
                more.requestFocus();
            });
            Metrics.pageIndex("player_language");
            fs.show();
        });


        // The row stays hidden until showButtons or the "focus_buttons" / "seek_bar_prev" events
        // make it visible.
        mMainView.setVisibility(View.GONE);
        return mMainView;
    }

    /**
     * Only for live playback: checks whether the current channel allows access at the current
     * schedule item's timestamp, or at the playback position when there is no schedule item. If
     * access is refused, a PayDialog is shown. When it is dismissed as cancelled, the channel is
     * restarted through "start_object" with WillPlay set; otherwise the play icon is drawn and
     * "player_play" resumes playback.
     */
    protected void payOnPause() {
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            ChannelList channelList = ChannelList.getCurrent();
            if (channelList != null) {
                // The progress is divided by 1000 to get seconds, e.g. 90000 becomes 90.
                long start = PlaybackManagerFragment.getProgress() / 1000;
                // no progress yet: check access five minutes back from now
                if (start == 0) {
                    start = System.currentTimeMillis() / 1000 - 5 * 60L;
                }
                if (!channelList.access(ScheduleContent.getScheduleContentCurrent() != null ? ScheduleContent.getScheduleContentCurrent().timestamp : start)) {


                    // The dialog needs the current activity as its events handler; when there is
                    // none, playback simply stays paused.
                    EventsHandler eventsHandler = WinTools.getActivity();
                    if (eventsHandler == null) {
                        return;
                    }
                    PayDialog dlg = new PayDialog(eventsHandler);
                    dlg.setChannelList(channelList, 0L);
                    dlg.setShowContent(true);
                    dlg.setOnDismissListener((dlgIFace) -> {
                        if (dlg.isCancel()) {
                            WillPlay.set(true);
                            action("start_object", channelList.getId(), channelList);
                        } else {
                            showPlayButton(play.isFocused(), false);
                            action("player_play", 0L);
                        }
                    });
                    dlg.show();
                }
            }
        }
    }

    /**
     * For live playback this opens the channel favorites dialog. For other types it toggles the
     * library favorite of content: it adds when favorite is null and otherwise deletes by the
     * favorite id. Both success and error re-query the state through updateFav, so the icon
     * follows the server, and then refocus the button. When content is null and playback is not
     * live, the click does nothing.
     */
    private void addClick() {
        Log.i(TAG, "addClick");
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            action("lock_time_line", 1L);
            FavoriteDialog dialog = new FavoriteDialog(eventsHandler);
            Metrics.pageIndex("favorite");
            dialog.show();
            dialog.setOnDismissListener(dlgIFace -> {
                action("dismiss", 0L);
                action("lock_time_line", 0L);
                add.requestFocus();
            });
        } else if (content != null) {
            Log.i(TAG, "addClick content");
            if (favorite == null) {
                Users.favorites(content, new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content obj) {
                        updateFav();
                        add.requestFocus();
                    }

                    @Override
                    public void onError(int state, Message message) {
                        updateFav();
                        add.requestFocus();
                    }
                });
            } else {
                Users.favoritesDelete(favorite.id, new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content obj) {
                        updateFav();
                        add.requestFocus();
                    }

                    @Override
                    public void onError(int state, Message message) {
                        updateFav();
                        add.requestFocus();
                    }
                });
            }
        }
    }

    /**
     * Asks asynchronously whether content is a favorite, stores the answer (null on error) and
     * redraws the add icon for the button's current focus; it does nothing when content is null.
     */
    private void updateFav() {
        Log.i(TAG, "updateFav");
        if (content != null) {

            content.isFavorite(new Favorite.LoaderOne() {
                @Override
                public void onLoad(Favorite obj) {
                    favorite = obj;
                    Log.i(TAG, "on load fav: " + favorite);
                    addFocus(add.isFocused());
                }

                @Override
                public void onError(int state, Message message) {
                    favorite = null;
                    addFocus(add.isFocused());
                }
            });
        }
    }

    /**
     * The remove icon appears only for non-live playback with a known favorite. Live playback
     * always shows the add icon, because there the button opens the channel favorites dialog.
     */
    private void addFocus(boolean hf) {
        if (getActivity() == null) {
            return;
        }
        if (hf) {
            if ("play".equals(Metrics.getCurrentPage())) {
                Metrics.event("focus_favorite");
            }
        }
        if (favorite != null && PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live) {
            add.setImageDrawable(getResources().getDrawable(hf ? R.drawable.v3_remove_focus : R.drawable.v3_remove));

        } else {
            add.setImageDrawable(getResources().getDrawable(hf ? R.drawable.v3_add_focus : R.drawable.v3_add));
        }
    }

    /**
     * Reads the playing state from PlaybackManagerFragment; the second argument is passed on as
     * forceUpdate, not as a playing state.
     */
    public void showPlayButton(boolean hf, boolean isPlay) {
        showPlayButton(hf, PlaybackManagerFragment.isPlay(), isPlay);
    }

    /**
     * Redraws only when the playing state differs from currentStatePlay or forceUpdate is set; for
     * example, a cached true, isPlaying true and no force means nothing happens. The cache is
     * updated before the activity check, so a call made while detached still records the state,
     * and a later unforced call with the same state will not redraw.
     */
    protected void showPlayButton(boolean hf, boolean isPlaying, boolean forceUpdate) {
        if (currentStatePlay != isPlaying || forceUpdate) {
            currentStatePlay = isPlaying;
            Log.i(TAG, "showPlayButton:" + isPlaying);
            if (getActivity() == null) {
                return;
            }
            try {
                if (isPlaying) {
                    play.setImageDrawable(getResources().getDrawable(hf ? R.drawable.v3_pause_focus : R.drawable.v3_pause));

                } else {
                    play.setImageDrawable(getResources().getDrawable(hf ? R.drawable.v3_play_focus : R.drawable.v3_play));
                }
            } catch (OutOfMemoryError ignored) {
                ignored.printStackTrace();
            }
        }
    }


    /**
     * Leaves full screen and opens the details of what is playing. Nothing happens when EPG info
     * is switched off, or when live playback has no current schedule item with content. Otherwise
     * playback is stopped first, and each playback type then hides the overlays it needs.
     */
    protected void info() {
        Log.i(TAG, "info: " + PlaybackObjectType.getPlaybackObjectType());
        if (!EpgScheduleInfoFragment.showInfo) {
            return;
        }
        ScheduleContent liveSchedule = ScheduleContent.getScheduleContentCurrent();
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && (liveSchedule == null || liveSchedule.content == null)) {
            return;
        }
        action("stop_play", 0L);
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case pack_shot:
            case vod: {
                ScreenState.setFullScreen(false);
                Content mPackShot = Content.getCurrent();
                action("hide_controls", 0L);
                // An episode or part opens its parent item rather than itself.
                if (mPackShot.getParent() != null) {
                    mPackShot = mPackShot.getParent();
                }
                action("player_pause", 0L);
                action("start_object_play", mPackShot.getId(), mPackShot);
                break;
            }
            // Ads and trailers have no details to open, so only the buttons and the playback view
            // are hidden.
            case ad:
            case trailer: {
                ScreenState.setFullScreen(false);
                action("hide_buttons", 0L);
                action("hide_playback", 0L);
                break;
            }
            case live: {
                ScreenState.setFullScreen(false);
                ScheduleContent scheduleContent = ScheduleContent.getScheduleContentCurrent();
                if (scheduleContent == null) {
                    Log.i(TAG, "scheduleContent -no");
                } else {
                    if (scheduleContent.content != null) {
                        action("hide_buttons", 0L);
                        action("hide_controls", 0L);
                        // The full content is loaded by its string id; only on success is it
                        // started, and on failure the message is passed to the global error
                        // display.
                        Content.one(scheduleContent.content.getStringId(), new Content.LoaderOne() {
                            @Override
                            public void onLoad(Content obj) {
                                ScreenState.setFullScreen(false);
                                action("start_object_play", obj.getId(), obj);
                            }

                            @Override
                            public void onError(int state, Message message) {
                                GlobalVar.GlobalVars().error(message, 2L);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * On key down, the idle timer is cleared first. Back resumes paused playback and hides the
     * overlays. Down swaps the buttons for the seek bar, or hides everything while failover is
     * active. Up resumes, hides and then opens the EPG. Other keys and all key-up events go to the
     * base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean processed = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            action("clearIdle", 0L);
            int keyCode = event.getKeyCode();
            Log.i(TAG, "keyCode:" + keyCode);
            if (GlobalVar.isBack(event)) {
                if (!PlaybackManagerFragment.isPlay()) {
                    action("player_play", 0L);
                }
                action("hide_buttons", 0L);
                action("hide_controls", 0L);
                processed = true;
            } else {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        if (FailOver.isFailOver) {
                            action("hide_buttons", 0L);
                            action("hide_controls", 0L);
                        } else {
                            action("hide_buttons", 0L);
                            PlaybackManagerFragment.isPlay();
                            action("show_seek_bar", 0L);
                        }
                        processed = true;
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_UP: {
                        if (!PlaybackManagerFragment.isPlay()) {
                            action("player_play", 0L);
                        }
                        action("hide_buttons", 0L);
                        action("hide_controls", 0L);
                        // Posted 50 ms later, so "show_epg" runs after the hide actions above.
                        new Handler().postDelayed(() -> {
                            action("show_epg", 0L);
                        }, 50);
                        processed = true;
                        break;
                    }
                }
            }
        }

        if (processed) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Tracks the current content, or its parent, and reloads favorite state only when its id
     * differs from the tracked one. For example, playing a second episode of parent 42 while
     * content already has id 42 causes no new query.
     */
    protected void favContent() {
        final Content current = Content.getCurrent();
        if (current == null) return;
        Content c = current;
        if (c.getParent() != null) {
            c = c.getParent();
        }
        if (content == null || content.getId() != c.getId()) {
            content = c;
            updateFav();
        }
    }

    /**
     * Re-reads the no-archive notice text so it follows a locale change.
     */
    protected void updatingLocale() {
        noLive.setText(getString(R.string.no_archive_channel_pause));
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);

        switch (event) {
            case "play_library": {
                favContent();
                break;
            }
            case "updating_locale": {
                updatingLocale();
                break;
            }
            case "stop_play": {
                content = null;
                break;
            }
            // The play button is hidden for live channels without an archive, so focus falls back
            // to the add button.
            case "focus_buttons": {
                mMainView.setVisibility(View.VISIBLE);
                if (play.getVisibility() == View.VISIBLE) {
                    play.requestFocus();
                } else {
                    add.requestFocus();
                }
                break;
            }
            // Same as "focus_buttons", but it also forces a redraw so the play icon shows its
            // focused form.
            case "seek_bar_prev": {
                mMainView.setVisibility(View.VISIBLE);
                if (play.getVisibility() == View.VISIBLE) {
                    play.requestFocus();
                    showPlayButton(play.isFocused(), true);

                } else {
                    add.requestFocus();
                }
                break;
            }
            case "show_buttons": {
                showPlayButton(play.isFocused(), true);
                break;
            }
            case "playState": {
                showPlayButton(play.isFocused(), false);
                break;
            }
            // After a channel change the add icon is redrawn; if the row is showing,
            // showButtons(0) reapplies visibility for the new channel, and "show_fide" is sent 10
            // ms later.
            case "channel": {
                addFocus(add.isFocused());
                if (mMainView.getVisibility() == View.VISIBLE) {
                    new Handler().postDelayed(() -> action("show_fide", 0L), 10);
                    showButtons(0);
                }
                break;
            }
            case "hide_buttons":
            case "show_seek_bar": {
                mMainView.setVisibility(View.GONE);
                break;
            }
            // Focus is restored 100 ms after the activity resumes, but only if the row was
            // showing.
            case "resume_activity": {
                if (mMainView.getVisibility() == View.VISIBLE) {
                    new Handler().postDelayed(() -> action("focus_buttons", 0L), 100);
                }
                break;
            }
            // The schedule item arrives as the "obj" extra; showButtons uses it to decide whether
            // the live info button appears.
            case "current_schedule":
            case "schedule": {
                ScheduleContent scheduleContent = (ScheduleContent) intent.getSerializableExtra("obj");
                currentScheduleContent = scheduleContent;
            }
        }
    }

    public boolean isShow() {
        return mMainView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the row with the buttons that suit the playback type. Trailers hide add and info; live
     * playback shows info only when a schedule item is known. A live channel with archivedDays ==
     * 0 shows the no-archive notice instead of play and focuses add. Otherwise focus goes to play
     * after 50 ms, or to add after 150 ms when i is 1.
     */
    public void showButtons(int i) {
        action("clearIdle", 0L);
        add.setVisibility(PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.trailer ? View.VISIBLE : View.GONE);
        info.setVisibility(PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.trailer ? View.VISIBLE : View.GONE);
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            info.setVisibility(currentScheduleContent == null ? View.GONE : View.VISIBLE);
        }
        action("select_left", 0L);
        // The language button appears only when there is a choice: for example, 2 audio tracks
        // with 0 subtitles shows it, while 1 audio track with no subtitles hides it.
        if (PlaybackOptions.getAudioTracks().size() <= 1 && PlaybackOptions.getSubtitleTracks().size() <= 0) {
            more.setVisibility(View.GONE);
        } else {
            more.setVisibility(View.VISIBLE);
        }
        mMainView.setVisibility(View.VISIBLE);
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && ChannelList.getCurrent() != null && ChannelList.getCurrent().archivedDays == 0) {
            noLive.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> add.requestFocus(), 10);
            play.setVisibility(View.GONE);
        } else {
            play.setVisibility(View.VISIBLE);
            noLive.setVisibility(View.GONE);
            showPlayButton(play.isFocused(), true);
            new Handler().postDelayed(() -> {
                if (i == 1) {
                    new Handler().postDelayed(() -> add.requestFocus(), 100);
                } else {
                    play.requestFocus();
                }
            }, 50);
        }
    }
}
