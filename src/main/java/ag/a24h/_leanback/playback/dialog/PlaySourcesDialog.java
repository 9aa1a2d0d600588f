/*
 * Shows a full-screen overlay during playback that lists episodes, catch-up recordings and library
 * sources for the current item, and starts playback from the chosen entry. Callers set
 * currentContent and currentScheduleContent and then call show(), which slides the list up and
 * loads episodes according to the active PlaybackObjectType. Events from the list fragment arrive
 * in onEvent, which either refills the rows or calls play_content, play_catch_up or play_library.
 * Those three share the isStarting flag so that only one start runs at a time. The dialog closes
 * through dismiss, which sends actions that show or hide the player controls, either at once
 * (after a playback start) or after a slide-out animation.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.Managers.AuthManager;
import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.contents.CatchUp;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.Sources;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Extends EventDialog, so named events reach onEvent and outgoing notifications are sent with
 * action(name, index).
 */
public class PlaySourcesDialog extends EventDialog {

    private static final String TAG = "PlaySourcesDialog";

    /**
     * Static, so it is shared by every instance; show sets it and dismiss clears it, and dismiss
     * returns early when it is false, so only the first of several dismiss calls does anything.
     */
    public static boolean isShow = false;
    protected FrameLayout playListContainer;
    protected PlaySourceFragment playSourceFragment;
    protected ImageView downArrow;
    /**
     * Stored by show(boolean); after an animated close it selects between bringing the seek bar
     * and controls back and hiding them.
     */
    protected boolean showControls = false;
    /**
     * Set only by playDismiss and reset by show; when true, dismiss closes at once without the
     * slide-out animation.
     */
    protected boolean quickDismiss = false;

    /**
     * When null, updateSchedule does nothing, so live-mode rows are only filled once a schedule
     * entry has been supplied.
     */
    protected ScheduleContent currentScheduleContent;
    protected Content currentContent;
    /**
     * Highlight frame that showFocus moves and resizes; it may be null if the layout has no such
     * view, and showFocus checks for that.
     */
    protected FrameLayout focusView;

    public PlaySourcesDialog(EventsHandler activity) {
        super(activity, R.style.MenuDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_play_sources);


        playListContainer = findViewById(R.id.play_list_container);
        // The window is stretched to match the parent in both directions so the list container can
        // slide in from below across the whole screen.
        Window win = getWindow();
        if (win != null) {
            Log.i(TAG, "onCreate win");
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            win.getAttributes().windowAnimations = R.style.ScheduleTheme;
        }
        focusView = findViewById(R.id.time_line_focus);
        downArrow = findViewById(R.id.down_arrow);

        Log.i(TAG, "PlaySourcesDialog");
        // The fragment is taken from the hosting activity's support fragment manager, not from the
        // dialog; it can be null, and show() closes the dialog in live mode when it is.
        playSourceFragment = (PlaySourceFragment) getActivity().getActivity().getSupportFragmentManager().findFragmentById(R.id.play_list_fragment);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (playSourceFragment.getVerticalGridView().getSelectedPosition() == 0) {
                        result = true;
                        cancel();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (downArrow.getVisibility() != View.GONE) {
                        showFocus(FocusElement.catchUps);
                        playSourceFragment.focusCatch();
                        downArrow.setVisibility(View.GONE);
                    } else {
                        result = true;
                    }
                    break;
            }
        }
        // The short-circuit means super only sees keys that were not consumed above.
        return result || super.dispatchKeyEvent(event);
    }

    /**
     * Must be called before show(), which reads this field to decide what to load.
     */
    public void setCurrentContent(Content currentContent) {
        Log.i(TAG, "setCurrentContent:" + (currentContent == null ? "null" : currentContent.name));
        this.currentContent = currentContent;
    }

    public void setCurrentScheduleContent(ScheduleContent currentScheduleContent) {
        Log.i(TAG, "setCurrentScheduleContent: " + (currentScheduleContent == null || currentScheduleContent.content == null ? "none" : currentScheduleContent.content.name));
        this.currentScheduleContent = currentScheduleContent;
    }

    @Override
    protected void onEvent(String target, long index, Intent data) {
        super.onEvent(target, index, data);
        switch (target) {
            case "play_content_list" -> {
                play_content((Content) data.getSerializableExtra("obj"));
            }
            case "play_catch_up_list" -> {
                play_catch_up((CatchUp) data.getSerializableExtra("obj"));
            }
            case "play_library_list" -> {
                play_library((Library) data.getSerializableExtra("obj"));
            }
            case "update_schedule" -> {
                currentScheduleContent = (ScheduleContent) data.getSerializableExtra("obj");
                playSourceFragment.selectSchedule(currentScheduleContent);
            }
            case "show_content" -> {
                currentContent = (Content) data.getSerializableExtra("obj");
                updateSchedule(currentContent);
            }
            case "select_content_catch_up" -> {
                showFocus(FocusElement.catchUps);
                downArrow.setVisibility(View.GONE);
            }
            case "select_content_list" -> {
                showFocus(FocusElement.content);
                Content content = (Content) data.getSerializableExtra("obj");
                playSourceFragment.setContentCatch(null, 1);
                downArrow.setVisibility(View.GONE);
                if (content != null) {
                    currentContent = content;
                    loadCatch(content);
                }
            }
        }
    }

    /**
     * Fetches sources asynchronously. Only a non-empty result fills the catch-up row and shows the
     * down arrow, and that arrow is what makes DPAD DOWN move into the row.
     */
    protected void loadCatch(Content content) {
        content.sources(new Sources.Loader() {
            @Override
            public void onLoad(Sources s) {
                if (!s.isEmpty()) {
                    playSourceFragment.setContentCatch(s, 1);
                    downArrow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(int error, ag.a24h.api.Message message) {
                // Passes a fixed 4 to the global error handler instead of the callback's error
                // code.
                GlobalVar.GlobalVars().error(message, 4);
            }
        });
    }

    /**
     * The two highlight geometries used by showFocus.
     */
    enum FocusElement {catchUps, content}

    /**
     * Changes the highlight's top margin, height and width in place before scaling. catchUps uses
     * 444, 176 and 308, and content uses 441, 228 and 318, each passed through GlobalVar.scaleVal.
     */
    protected void showFocus(FocusElement element) {
        Log.i(TAG, "showFocus: " + element);
        if (focusView != null) {
            switch (element) {
                case catchUps -> {
                    ((FrameLayout.LayoutParams) focusView.getLayoutParams()).setMargins(0, GlobalVar.scaleVal(444), 0, 0);
                    focusView.getLayoutParams().height = GlobalVar.scaleVal(176);
                    focusView.getLayoutParams().width = GlobalVar.scaleVal(308);
                }
                case content -> {
                    ((FrameLayout.LayoutParams) focusView.getLayoutParams()).setMargins(0, GlobalVar.scaleVal(441), 0, 0);
                    focusView.getLayoutParams().height = GlobalVar.scaleVal(228);
                    focusView.getLayoutParams().width = GlobalVar.scaleVal(318);
                }
            }
            focusView.invalidate();
        }
    }

    /**
     * Records whether the controls should return after closing, then opens the dialog.
     */
    public void show(boolean showControls) {
        this.showControls = showControls;
        show();
    }

    @Override
    public void show() {
        // Set before super.show so that a dismiss issued from the load callbacks below passes the
        // isShow check.
        isShow = true;
        Metrics.pageIndex("schedule_dialog");
        super.show();

        // The arrow starts hidden on every opening and is shown again only when loadCatch finds
        // sources.
        if (downArrow != null)
            downArrow.setVisibility(View.GONE);

        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case live -> {
                if (currentContent == null) {
                    dismiss();
                } else if (playSourceFragment == null) {
                    dismiss();
                } else {
                    playSourceFragment.selectSchedule(currentScheduleContent);
                    currentContent.loadEpisodes(new Content.LoaderEpisodesContents() {
                        @Override
                        public void onLoad(Content[] contents) {
                            if (contents.length == 0 && currentContent.sourcesIsEmpty())
                                dismiss();
                            else
                                updateSchedule(currentContent);
                        }

                        @Override
                        public void onError(int error, Message message) {
                            dismiss();
                        }
                    });

                }
            }
            case vod, pack_shot -> {
                if (currentContent != null) {
                    // For an episode that has a parent, the parent is listed, so its sibling
                    // episodes appear rather than the single episode.
                    Content iContent = currentContent.getParent() == null ? currentContent : currentContent.getParent();
                    iContent.loadEpisodes(new Content.LoaderEpisodesContents() {
                        @Override
                        public void onLoad(Content[] list) {
                            updateContent(iContent);
                        }

                        @Override
                        public void onError(int error, Message message) {
                            dismiss();
                        }
                    });
                }

            }
        }
        // Cleared on each opening so that a later dismiss animates unless playDismiss sets the
        // flag again.
        quickDismiss = false;
        Log.i(TAG, "getPlaybackObjectType: " + PlaybackObjectType.getPlaybackObjectType().name());
        if (playListContainer != null) {
            // Starts 300 scaled pixels below its place and animates to 0 with alpha 1 over 500 ms.
            // dismiss runs the reverse.
            playListContainer.setTranslationY(GlobalVar.scaleVal(300));
            playListContainer.animate().translationY(0).alpha(1).setDuration(500).start();
        }

    }

    /**
     * Used for live content. Child contents fill the content row. Otherwise, if the item has
     * sources, they are fetched and fill the catch-up row. If it has neither, the rows are left
     * unchanged.
     */
    protected void updateSchedule(final Content content) {
        if (content == null) return;
        Log.i(TAG, "updateSchedule: " + content.name);
        if (currentScheduleContent != null) {
            if (content.contents != null && content.contents.length > 0) {
                Log.i(TAG, "content.contents: " + content.contents.length);
                showFocus(FocusElement.content);
                playSourceFragment.setContent(content);

            } else if (!content.sourcesIsEmpty()) {
                Log.i(TAG, "content.sources: " + content.name);
                content.sources(new Sources.Loader() {
                    @Override
                    public void onLoad(Sources s) {
                        showFocus(FocusElement.catchUps);
                        downArrow.setVisibility(View.GONE);
                        playSourceFragment.setContentCatch(s);
                    }

                    @Override
                    public void onError(int error, Message message) {
                        GlobalVar.GlobalVars().error(message, error);
                    }
                });
            }
        }

    }

    /**
     * Same selection as updateSchedule but without the schedule requirement, and episodes also
     * count as children. For example, an item with no contents and three episodes takes the
     * content-row branch.
     */
    protected void updateContent(final Content content) {
        if (content == null) return;
        Log.i(TAG, "updateSchedule: " + content.name);
        if ((content.contents != null && content.contents.length > 0) || (content.episodes != null && content.episodes.length > 0)) {
            if (content.contents != null)
                Log.i(TAG, "content.contents: " + content.contents.length);
            showFocus(FocusElement.content);
            playSourceFragment.setContent(content);

        } else if (!content.sourcesIsEmpty()) {
            Log.i(TAG, "content.sources: " + content.name);
            content.sources(new Sources.Loader() {
                @Override
                public void onLoad(Sources sources) {
                    showFocus(FocusElement.catchUps);
                    downArrow.setVisibility(View.GONE);
                    Log.i(TAG, "sources: " + sources.isEmpty());
                    playSourceFragment.setContentCatch(sources);
                }

                @Override
                public void onError(int error, Message message) {
                    GlobalVar.GlobalVars().error(message, error);
                }
            });
        }
    }

    /**
     * Runs after a successful playback start. quickDismiss must be set before dismiss reads it,
     * and the grid is reset to row 0 with both rows cleared so the next opening starts empty.
     */
    protected void playDismiss() {

        quickDismiss = true;
        action("lock_time_line", 0L);
        playSourceFragment.getVerticalGridView().setSelectedPosition(0);
        playSourceFragment.setContentCatch(null);
        playSourceFragment.setContent(null);
        dismiss();
    }

    @Override
    public void dismiss() {
        if (!isShowing() || !isShow)
            return;

        // Cleared first so that calls arriving during the delayed close return at the guard.
        isShow = false;
        action("dismiss_playlist", 0L);

        if (playListContainer != null) {
            if (quickDismiss) {
                playSourceFragment.restoreState();
                playListContainer.setAlpha(0);
                playListContainer.setTranslationY(GlobalVar.scaleVal(300));
                action("show_controls", 0L);
                if (showControls) {
                    new Handler().postDelayed(() -> action("hide_controls", 0L), 50);
                } else {
                    new Handler().postDelayed(() -> action("hide_controls", 0L), 100);
                }
                super.dismiss();
            } else {
                playListContainer.animate().alpha(0).translationY(GlobalVar.scaleVal(300)).setDuration(500).start();
                action("show_controls", 0L);
                new Handler().postDelayed(() -> {
                    playSourceFragment.restoreState();
                    // super.dismiss inside the lambda reaches the base dialog's close, not this
                    // override, so the guard is not re-entered.
                    super.dismiss();
                    new Handler().postDelayed(() -> {
                        if (showControls) {// Начать показ таймлайн + кнопки + заголовок
                            action("show_seek_bar_up", 0L);
                            action("show_controls", 0L);
                        } else { // Закрываем все тоже кроме заголовка
                            action("hide_seek_bar", 0L);
                            action("hide_buttons", 0L);
                            action("hide_controls", 0L);
                        }
                    }, 100);
                }, 500);
            }
        }
    }

    /**
     * Guard shared by all three play paths. It is set when a start begins and cleared 500 ms after
     * the outcome, or cleared immediately before an auth retry, so a second press within that
     * window is ignored.
     */
    private boolean isStarting = false;

    /**
     * Loads the item's metadata. If the item is available, it hands metadata, resume position and
     * current page to PlaybackManager, whose success callback closes the dialog and whose failure
     * callback restores the metrics page. If it is unavailable, only the guard is released. A null
     * item also just releases the guard.
     */
    protected void play_content(Content content) {
        if (isStarting) return;
        isStarting = true;
        if (content != null) {
            Log.i(TAG, "play_content:" + content.name + " contentType:" + content.content_type);

            content.metadata(new Content.Metadata.Loader() {
                @Override
                public void onLoad(Content.Metadata metadata) {
                    if (metadata.isAvailable) {
                        // Links the stream description back to the item being played.
                        if (metadata.streamUsing != null) metadata.streamUsing.content = content;
                        // The resume point is taken from the item's viewing history in seconds.
                        long lastPlay = content.getHistorySecond();
                        String page = Metrics.getCurrentPage();
                        PlaybackManager.getPlaybackManager().playbackMetadata(page, lastPlay, metadata, content, true,
                                () -> {
                                    playDismiss();
                                    action("hide_controls", 0L);
                                    new android.os.Handler().postDelayed(() -> isStarting = false, 500);
                                },
                                () -> {
                                    Metrics.back(page);
                                    new android.os.Handler().postDelayed(() -> isStarting = false, 500);
                                });

                    } else {
                        new android.os.Handler().postDelayed(() -> isStarting = false, 500);
                    }
                }

                @Override
                public void onError(int error, ag.a24h.api.Message message) {
                    GlobalVar.GlobalVars().error(message, 2);
                    final String current = Metrics.getCurrentPage();
                    // A 401 starts authentication. A successful login retries. A guest who is not
                    // logged in goes through skipRegister and retries only on success. Any other
                    // user falls back to guest auth and retries, or restores the page. The guard
                    // is cleared before each retry so that the recursive call gets through.
                    if (error == 401)
                        AuthManager.auth((boolean isLogin) -> {
                            if (isLogin) {
                                isStarting = false;
                                play_content(content);
                            } else {
                                if (Users.isGuest()) {
                                    AuthManager.skipRegister(true, success -> {
                                        isStarting = false;
                                        if (success) {
                                            play_content(content);
                                        }
                                    });
                                } else
                                    AuthManager.guestAuth("guest", () -> {
                                        isStarting = false;
                                        play_content(content);
                                    }, () -> {
                                        Metrics.back(current);
                                        new android.os.Handler().postDelayed(() -> isStarting = false, 500);
                                    });
                            }
                        });
                    else {
                        // The alert needs a current activity and uses a generic playback error
                        // text when the message is null; the guard is released either way.
                        Metrics.page("playback_content_list_error", content.getId());

                        if (WinTools.CurrentActivity() != null) {
                            String text = message == null ? WinTools.getString(R.string.error_playback_url) : message.getMessage();
                            BaseDialog.alert(content.name, text,
                                    WinTools.getString(R.string.bt_close), new BaseDialog.ConfirmAction() {
                                        @Override
                                        public void onAccept() {
                                            Metrics.back(current);
                                        }

                                        @Override
                                        public void onCancel() {
                                            Metrics.back(current);
                                        }
                                    }).show();
                        }
                        new android.os.Handler().postDelayed(() -> isStarting = false, 500);
                    }
                }
            });
        } else {
            new android.os.Handler().postDelayed(() -> isStarting = false, 500);
        }
    }

    /**
     * A null catch-up returns before the guard is taken. The channel's list starts playback at
     * start_at. ok marks the start as coming from the playlist. access opens a payment dialog only
     * when payment is available. An unknown channel only releases the guard.
     */
    protected void play_catch_up(CatchUp catchUp) {
        if (catchUp == null) return;
        if (isStarting) return;
        isStarting = true;
        ChannelList list = ChannelList.get(catchUp.channel_id);
        if (list != null) {
            final long start_at = catchUp.start_at;
            list.startPlayBack(start_at, true, catchUp.content, null, (type) -> {
                switch (type) {
                    case ok -> {
                        PlayStartStatus.setStatus(PlayStartStatus.playlist);
                        // Loads the schedule entry at the start time and makes it current, but
                        // playDismiss below does not wait for this load.
                        list.currentSchedule(start_at, new ScheduleContent.LoaderOne() {
                            @Override
                            public void onLoad(ScheduleContent scheduleContent) {
                                ScheduleContent.setScheduleContentCurrent(scheduleContent);
                            }

                            @Override
                            public void onError(int error, ag.a24h.api.Message message) {
                                GlobalVar.GlobalVars().error(message, 4);
                            }
                        });
                        playDismiss();
                    }
                    case access -> {
                        if (Users.payAvailable) {
                            PayDialog payDialog = new PayDialog(WinTools.getActivity());
                            payDialog.setChannelList(list, start_at);
                            payDialog.setShowContent(true);
                            payDialog.show();

                            // When the payment dialog closes, the actions all_property_visible and
                            // focus_show are sent.
                            payDialog.setOnDismissListener(dialog -> {
                                action("all_property_visible", 1);
                                action("focus_show", 1);
                            });
                        }
                    }
                }
                new android.os.Handler().postDelayed(() -> isStarting = false, 500);
            });
        } else {
            new android.os.Handler().postDelayed(() -> isStarting = false, 500);
        }
    }

    /**
     * Uses currentContent when set. Otherwise it loads the item by the schedule entry's string id.
     * If neither exists nothing happens, and the guard is not touched.
     */
    protected void play_library(Library library) {
        if (currentContent == null) {
            if (currentScheduleContent != null && currentScheduleContent.content != null) {
                Content.one(currentScheduleContent.content.getStringId(), new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content content) {
                        play_library(library, content);

                    }

                    @Override
                    public void onError(int error, ag.a24h.api.Message message) {
                        GlobalVar.GlobalVars().error(message, error);
                    }
                });
            }
        } else {
            play_library(library, currentContent);
        }
    }

    /**
     * ok closes the dialog quickly and hides the controls. access opens a payment dialog for this
     * item and library.
     */
    protected void play_library(Library library, Content content) {
        if (isStarting) return;
        isStarting = true;
        if (library != null) {
            library.startPlayBack(content, true, (type) -> {
                switch (type) {
                    case ok -> {
                        PlayStartStatus.setStatus(PlayStartStatus.playlist);
                        playDismiss();
                        action("hide_controls", 0L);
                    }
                    case access -> {
                        PayDialog payDialog = new PayDialog(WinTools.getActivity());
                        payDialog.setContent(content);
                        payDialog.setShowContent(true);
                        payDialog.setLibrary(library);

                        // Android also calls the dismiss listener after a cancel, so the dismiss
                        // listener checks isCancel to tell a cancel from a completed payment.
                        payDialog.setOnCancelListener(dialog -> {
                            action("all_property_visible", 1);
                            action("focus_show", 1);
                        });
                        payDialog.setOnDismissListener(dialog -> {
                            if (payDialog.isCancel()) {
                                action("all_property_visible", 1);
                                action("focus_show", 1);
                            } else {
                                // After a completed payment, playback is retried through the same
                                // guard, which was released 500 ms after the first attempt's
                                // result.
                                play_library(library, content);
                            }
                        });
                        payDialog.show();
                    }
                }
                // Runs after any result type, so unhandled types also release the guard.
                new android.os.Handler().postDelayed(() -> isStarting = false, 500);
            });
        } else {
            new android.os.Handler().postDelayed(() -> isStarting = false, 500);
        }
    }

}
