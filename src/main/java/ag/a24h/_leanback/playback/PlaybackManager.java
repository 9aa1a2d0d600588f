/*
 * Starts playback of live channels, library content and content metadata, and turns each StartType
 * result into the next step. That step can be running onStart, showing a pay dialog, asking for a
 * parental PIN, re-authenticating, playing an ad, or showing an error alert that runs finish. Most
 * branches retry by calling the same method again once a dialog or login succeeds, so one request
 * can pass through several states before onStart runs. The constructor stores the newest instance
 * as a static singleton. setPlayerSelector must be called before any path that asks for parental
 * control, because that path uses playerSelector.
 */
package ag.a24h._leanback.playback;

import ag.a24h.Managers.AuthManager;
import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.dialog.LearningScreenDialog;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.advertising.AdStarter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public class PlaybackManager {
    protected static final String TAG = "PlaybackManager";
    /**
     * Holds the most recently constructed instance and stays null until one is created.
     */
    private static PlaybackManager playbackManager = null;
    public static PlaybackManager getPlaybackManager() {
        return playbackManager;
    }
    protected PlayerSelector playerSelector;

    public PlaybackManager() {
        playbackManager = this;
    }

    public void setPlayerSelector(PlayerSelector playerSelector) {
        this.playerSelector = playerSelector;
    }

    /**
     * Defaults to resume 0 and userState true; the channel retries after payment, guest login and
     * failed-auth fallback use this overload.
     */
    public void playbackChannel(ChannelList channel, Runnable onStart, Runnable finish) {
        playbackChannel(0, channel, onStart, finish);
    }

    public void playbackChannel(long resume, ChannelList channel, Runnable onStart, Runnable finish) {
        playbackChannel(true, resume, channel, onStart, finish);
    }

    public void playbackContentAge(boolean userState, long resume, Library library, Content content, Runnable onStart, Runnable finish) {
        // Age access is checked on the parent when the content has one, and otherwise on the
        // content itself.
        Content parent = content.getParent() == null ? content : content.getParent();

        if (parent.ageAccess()) {
            playbackContent(userState, resume, library, content, onStart, finish);
        } else {
            // On success playback is attempted without this age check. On cancel, key events are
            // blocked, finish runs after 10 ms and keys are unblocked after 100 ms.
            playerSelector.parentControl(
                    () -> playbackContent(userState, resume, library, content, onStart, finish),
                    () -> {
                        WinTools.blockKeyEvents(true);
                        new Handler().postDelayed(finish, 10);
                        new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 100);
                    });
        }
    }

    public void playbackContent(boolean userState, long resume, Library library, Content content, Runnable onStart, Runnable finish) {
        // When library is null nothing happens, and neither onStart nor finish runs.
        if (library != null) {
            library.startPlayBack(content, userState, resume, (State) -> {
                switch (State) {
                    // The pay dialog appears only when an activity exists and payment is
                    // available; otherwise no callback runs. Cancelling it runs finish, and any
                    // dismissal that is not skipped goes back through playbackContentAge, so the
                    // age check applies again.
                    case access:
                        WillPlay.set(false);
                        if (WinTools.getActivity() != null && Users.payAvailable) {
                            PayDialog payDialog = new PayDialog(WinTools.getActivity());
                            payDialog.setContent(content);
                            payDialog.setShowContent(true);
                            payDialog.setOnCancelListener(dialogInterface -> Log.i(TAG, "CancelPay"));
                            payDialog.setOnDismissListener(dialogInterface -> {
                                if (payDialog.isCancel()) {
                                    finish.run();
                                } else if (!payDialog.getSkip()) {
                                    playbackContentAge(userState, resume, library, content, onStart, finish);
                                }
                            });
                            payDialog.show();
                        }
                        break;
                    case ok:
                    case already:
                        // The access time is recorded before onStart runs, for both a fresh start
                        // and one already running.
                        AgeTime.setAccessTime();
                        onStart.run();
                        break;
                    case auth_error:
                        // Playback is retried with the same arguments only after a successful
                        // login; a failed login ends the flow silently. States not listed in this
                        // switch are ignored.
                        AuthManager.auth(success -> {
                            if (success)
                                playbackContent(userState, resume, library, content, onStart, finish);

                        });
                }
            });
        }
    }

    public void playbackChannel(boolean userState, long resume, ChannelList channel, Runnable onStart, Runnable finish) {
        // A null channel ends the request at once through finish.
        if (channel == null) {
            finish.run();
            return;
        }
        Log.i(TAG, "playbackChannel: " + resume + " channel: " + channel.getId());

        // This is the single handler for every channel start result, whether it comes from the
        // server or is forced locally below for age or guest cases. Any result unblocks key events
        // 10 ms later, which undoes the block set in playbackChannelInternal.
        Start resultStart = (startPlayBack) -> {

            Log.i(TAG, "startPlayback:" + channel.name + " id: " + channel.id + " startPlayBack: " + startPlayBack);
            new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 10);
            Log.i(TAG, ">>StartSate: " + startPlayBack + " payAvailable: " + Users.payAvailable);

            switch (startPlayBack) {
                case ok:
                case already:
                    ChannelList.setCurrent(channel);
                    WillPlay.set(true);
                    // Only a live start (resume 0) clears the current schedule entry; a resumed
                    // start keeps it. Current content is cleared in both cases.
                    if (resume == 0)
                        ScheduleContent.setScheduleContentCurrent(null);
                    Content.setCurrent(null);
                    GlobalVar.GlobalVars().action("focus_play", 0);
                    onStart.run();
                    break;
                // The dialog opens only when an activity exists and payment is available;
                // otherwise no callback runs.
                case access:
                    WillPlay.set(false);
                    if (WinTools.getActivity() != null && Users.payAvailable) {
                        PayDialog payDialog = new PayDialog(WinTools.getActivity());
                        payDialog.setChannelList(channel, resume);
                        payDialog.setShowContent(true);
                        payDialog.setOnCancelListener(dialogInterface -> Log.i(TAG, "CancelPay"));
                        payDialog.setOnDismissListener(dialogInterface -> {
                            if (payDialog.isCancel()) {
                                finish.run();
                            } else if (!payDialog.getSkip()) {
                                // The retry after payment goes through the three-argument
                                // overload, so it restarts with resume 0 and userState true
                                // whatever the original values were.
                                playbackChannel(channel, onStart, finish);
                            }
                        });
                        payDialog.show();
                    }
                    break;
                // The ad branch makes the channel current, hides the home view when an activity is
                // present, and hands the channel to AdStarter at position 0 with no completion
                // callback. onStart runs right away instead of after the ad.
                case ad:
                    ChannelList.setCurrent(channel);
                    GlobalVar.GlobalVars().action("focus_play", 0);
                    WillPlay.set(false);
                    ChannelList.setCurrent(channel);
                    Activity activity = WinTools.CurrentActivity();
                    if (activity != null) {
                        activity.findViewById(R.id.home).setVisibility(View.GONE);
                    }
                    AdStarter.instance(WinTools.getActivity()).play(channel, Stream.current, 0, null);
                    onStart.run();
                    break;
                case error:
                    // The message is the last error recorded by ChannelList, or the default
                    // playback-URL string when there is none.
                    String message = ChannelList.getLastErrorMessage() == null ? WinTools.getString(R.string.error_playback_url) : ChannelList.getLastErrorMessage();
                    // The alert and the metrics page are produced only when an activity exists,
                    // and both alert buttons run finish; with no activity, finish is never called.
                    if (WinTools.getActivity() != null) {
                        Metrics.page("playback_load_error", channel.getId());
                        BaseDialog.alert(WinTools.getContext().getString(R.string.error_playback_title),
                                                            message, WinTools.getString(R.string.button_close),
                                                            new BaseDialog.ConfirmAction() {
                                                                @Override
                                                                public void onAccept() {
                                                                    finish.run();
                                                                }

                                                                @Override
                                                                public void onCancel() {
                                                                    finish.run();
                                                                }
                                                            }).show();
                    }
                    break;
                case guest:
                    // Nothing happens unless payment is available. Guest login then retries
                    // through the three-argument overload, and a login failure broadcasts
                    // hide_playback_call.
                    if (Users.payAvailable) {
                        AuthManager.guestAuth("guest", () -> playbackChannel(channel, onStart, finish), this::hidePlayback);
                    }
                    break;
                case auth_error:
                    // A successful login retries with the original arguments. On failure, a guest
                    // user goes through skipRegister and retries only if it reports true; any
                    // other user gets a guest login that retries through the three-argument
                    // overload, or hides playback if that login fails.
                    AuthManager.auth(success -> {
                        if (success) {
                            playbackChannel(userState, resume, channel, onStart, finish);
                        } else {
                            if (Users.isGuest()) {
                                AuthManager.skipRegister(true,  (status) -> {
                                    if (status)
                                        playbackChannel(userState, resume, channel, onStart, finish);
                                });
                            } else {
                                AuthManager.guestAuth("guest", () -> {
                                    playbackChannel(channel, onStart, finish);
                                }, this::hidePlayback);
                            }
                        }
                    });
                    break;
                case age_schedule:
                    WillPlay.set(false);
                    // The schedule PIN dialog opens 100 ms later. On success the whole flow runs
                    // again from the start, including the schedule lookup.
                    new Handler().postDelayed(() -> {
                        playerSelector.parentControl("schedule_password_dialog",
                                () -> playbackChannel(userState, resume, channel, onStart, finish)
                                , () -> {
                                    WinTools.blockKeyEvents(true);
                                    new Handler().postDelayed(finish, 10);
                                    new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 100);
                                });
                    }, 100);
                    break;
                case age:
                    WillPlay.set(false);
                    // Same pattern as the content age check: a PIN success retries with the same
                    // arguments, and a cancel blocks keys, runs finish after 10 ms and unblocks
                    // after 100 ms.
                    playerSelector.parentControl(
                            () -> playbackChannel(userState, resume, channel, onStart, finish)
                            , () -> {
                                WinTools.blockKeyEvents(true);
                                new Handler().postDelayed(finish, 10);
                                new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 100);
                            });
                    break;
            }
        };

        // The channel-level age check comes first, and a channel that fails it goes straight to
        // the age state without loading the schedule.
        if (!channel.ageAccess()) {
            resultStart.result(StartType.age);
            return;
        }
        // The programme at the resume point is loaded. If it is rated 18 or higher, a guest gets
        // the guest state and a user whose parental settings check programs gets age_schedule. Any
        // other programme, and any load error, starts normally.
        channel.currentSchedule(resume, new ScheduleContent.LoaderOne() {
            @Override
            public void onLoad(ScheduleContent content) {
                if (content != null && content.content != null && content.content.age >= 18) {
                    Log.i(TAG, "schedule: " + content.content.name);
                    if (Users.isGuest()) {
                        resultStart.result(StartType.guest);
                        return;
                    }
                    if (ParentalSettings.checkProgramAccess()) {
                        resultStart.result(StartType.age_schedule);
                        return;
                    }
                }
                playbackChannelInternal(resume, userState, channel, resultStart);
            }

            @Override
            public void onError(int code, Message error) {
                playbackChannelInternal(resume, userState, channel, resultStart);
            }
        });
    }

    /**
     * Keys are blocked until resultStart unblocks them. WillPlay is set to true before the
     * request, and the current Content is passed along with the channel.
     */
    public void playbackChannelInternal(long resume, boolean userState, ChannelList channel, Start resultStart) {
        Log.i(TAG, "startPlayback:" + channel.name + " id: " + channel.id + " resume: " + resume + " isFullScreen: "+ ScreenState.isFullScreen());
        WinTools.blockKeyEvents(true);
        channel.setIsLoad(false);
        WillPlay.set(true);
        channel.startPlayBack(resume, userState, Content.getCurrent(), null, resultStart);
    }

    protected void hidePlayback() {
        hidePlayback(0);
    }

    /**
     * The request is broadcast as the hide_playback_call action, and timeout is passed as its
     * value.
     */
    protected void hidePlayback(long timeout) {
        GlobalVar.GlobalVars().action("hide_playback_call", timeout);
    }

    /**
     * metrics becomes the prefix of the error page name, so "trailer" is logged as
     * "trailer_error". Each retry below passes the same startTime again.
     */
    public void playbackMetadata(String metrics, long startTime, Content.Metadata metadata, Content contentTrailer, boolean userState, Runnable onStart, Runnable finish) {
        metadata.startPlayBack(startTime, (startPlayBack) -> {
            Log.i(TAG, "startPlayBack: " + startPlayBack);
            switch (startPlayBack) {
                case age:
                    // A PIN success records the access time and retries with the same arguments,
                    // and a cancel runs finish.
                    ParentControl.parentControlCheck(true, "content_password_dialog", WinTools.getContext().getString(R.string.age_access),
                            WinTools.getContext().getString(R.string.pincode_access_content_description), new ParentControlCallback() {
                                @Override
                                public void success() {
                                    AgeTime.setAccessTime();
                                    playbackMetadata(metrics, startTime, metadata, contentTrailer, userState, onStart, finish);
                                }

                                @Override
                                public void cancel() {
                                    finish.run();
                                }
                            });
                    break;
                case ok:
                    Profiles.setCurrentCategory(null);
                    // Clears the current profile category, posts LearningScreenDialog.start 10 ms
                    // later, and then runs onStart.
                    new Handler().postDelayed(LearningScreenDialog::start, 10);
                    onStart.run();
                    break;
                case ad:
                    // The ad plays full screen from startTime with the current channel cleared.
                    // When AdStarter calls back, the metadata is started again with userState
                    // false. onStart runs immediately rather than after the ad.
                    ScreenState.setFullScreen(true);
                    GlobalVar.GlobalVars().action("focus_play", 0);
                    WillPlay.set(false);
                    ChannelList.setCurrent(null);
                    Activity activity = WinTools.CurrentActivity();
                    if (activity != null) activity.findViewById(R.id.home).setVisibility(View.GONE);
                    AdStarter.instance(WinTools.getActivity())
                            .play(contentTrailer, Stream.current, startTime,
                                    (state) -> playbackMetadata(metrics, startTime, metadata, contentTrailer, false, onStart, finish));
                    onStart.run();
                    break;
                case access:
                    // The dismiss listener is attached after show. Cancelling runs finish, and any
                    // other dismissal retries with the same arguments, with no skip check as in
                    // the other pay flows.
                    if (Users.payAvailable && WinTools.getActivity() != null) {
                        PayDialog payDialog = new PayDialog(WinTools.getActivity());
                        payDialog.setContent(contentTrailer);
                        payDialog.setShowContent(true);
                        payDialog.show();
                        payDialog.setOnDismissListener(dialogInterface -> {
                            if (payDialog.isCancel()) {
                                finish.run();
                            } else playbackMetadata(metrics, startTime, metadata, contentTrailer, userState, onStart, finish);
                        });
                    }
                    break;
                case error:
                    // Both the metrics page and the global not-found error are produced only when
                    // a current activity exists. The alert uses the content's name as its title,
                    // and both of its buttons run finish.
                    if (WinTools.CurrentActivity() != null) {
                        Metrics.page(metrics + "_error", contentTrailer.getId());

                        if (WinTools.CurrentActivity() != null) {
                            String message = ChannelList.getLastErrorMessage() == null ? WinTools.getString(R.string.error_playback_url) : ChannelList.getLastErrorMessage();
                            BaseDialog.alert(contentTrailer.name,
                                    message, WinTools.getString(R.string.bt_close),
                                    new BaseDialog.ConfirmAction() {
                                        @Override
                                        public void onAccept() {
                                            finish.run();
                                        }

                                        @Override
                                        public void onCancel() {
                                            finish.run();
                                        }
                                    }).show();
                        }
                        GlobalVar.GlobalVars().error(new Message(new Message.Error(WinTools.getString(R.string.not_found))), 4);
                    }
                    break;
            }
        }, contentTrailer, userState);
    }
}
