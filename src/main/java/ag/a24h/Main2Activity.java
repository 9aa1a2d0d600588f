/*
 * Runs the main playback screen. It builds the video player fragment, shows and hides overlay
 * panels (player controls, EPG, archive, search, main menu and a sliding extra list), and routes
 * remote-control keys and string events between them. Panels talk through action(), which
 * broadcasts a tagged event through GlobalVar, and call(), which receives events and switches on
 * their tag. The int bVisible records which overlay is up and decides what keys, back and the
 * timers do, while bItem records which section showPopup reopens. A 200 ms tick started on resume
 * drives updateTimer for auto-hiding controls and the sleep timeout; a Handler repeats the
 * user-message check every 15 minutes and the network check every 30 seconds or 5 minutes.
 */
package ag.a24h;

import ag.a24h.api.Metrics;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.UserMessage;
import ag.a24h.api.models.system.TimeOut;
import ag.a24h.common.BaseFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.frame.ChannelNumber;
import ag.a24h.tools.Common;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.login.ProfileFragment;
import ag.a24h.v4.player.VideoEXO;
import ag.a24h.v4.player.VideoIJK;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.views.PasswordDialog;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.dmoral.toasty.Toasty;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Overrides call() from EventsActivity to receive the events that action() broadcasts.
 */
public class Main2Activity extends EventsActivity {
    public static final String TAG = Main2Activity.class.getSimpleName();
    /**
     * Set to true only when the user confirms exit in the "exit" dialog; being static, it outlives
     * this instance and is logged on each resume.
     */
    protected static boolean isFinish = false;
    /**
     * Idle time in ms after the last key event or resume before updateTimer hides the player
     * controls: 7 * 1000 = 7000.
     */
    private int AUTO_HIDE_DELAY_MILLIS = 7 * 1000;
    private int UI_ANIMATION_DELAY = 300;
    /**
     * Which overlay is showing: 0 none (plain playback), 1 player controls, 2 EPG or nav popup, 3
     * archive, 4 main menu or search; backMain, dispatchKeyEvent and updateTimer all branch on it.
     */
    private int bVisible = 1;
    protected View navControls;
    protected View epgControls;
    protected View playControls;
    protected View MenuFragment;
    protected View ArchiveFragment;
    protected View draw;
    protected View searchingFragment;
    protected TextView currentTimeView;
    protected LinearLayout mMoreListContainer;

    /**
     * Runs the 200 ms tick; it is replaced in initActiveVal and shut down in onPause and
     * onDestroy.
     */
    ScheduledExecutorService myScheduledExecutorService;
    protected ScheduledExecutorService myScheduledMessage;

    /**
     * The player fragment in R.id.videoHolder, or null after showPopup removes it or ProductPlay
     * drops the reference; createPlayer compares its class so the same player is not rebuilt.
     */
    BaseFragment nVideoHolder;
    /**
     * True from the start of a message load until the shown message is dismissed or the load ends
     * empty or failed; it blocks overlapping checks.
     */
    boolean checkingMessage = false;
    /**
     * Main-thread handler that holds the delayed message and network checks; onDestroy clears all
     * of its callbacks.
     */
    private final Handler repostHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        ((a24hApplication)getApplication()).memory("main onCreate");
        Log.i(TAG, "start onCreate");
        // Clears Login2Activity.bFirstStart; the exit dialog sets it back to true.
        Login2Activity.bFirstStart = false;
        Channel.bPlayd = false;

// pages
        currentTimeView = (TextView) findViewById(R.id.currentTimeView);
        // Every overlay starts GONE so that showCatalog(4) at the end of onCreate decides what
        // appears first.
        epgControls = findViewById(R.id.Epg);
        if (epgControls != null) epgControls.setVisibility(View.GONE);
        playControls = findViewById(R.id.playControls);
        if (playControls != null) playControls.setVisibility(View.GONE);
        navControls = findViewById(R.id.navControls);
        if (navControls != null) navControls.setVisibility(View.GONE);
        MenuFragment = findViewById(R.id.MainMenuFragment);
        mMoreListContainer = (LinearLayout) findViewById(R.id.MoreListContainer);
        // The extra list starts parked 720 scaled units down, the same spot its hide animation
        // returns it to.
        mMoreListContainer.setTranslationY(GlobalVar.scaleVal(720));
        mMoreListContainer.setVisibility(View.GONE);
        ArchiveFragment = findViewById(R.id.ArchiveFragment);
        if (ArchiveFragment != null) ArchiveFragment.setVisibility(View.GONE);
        searchingFragment = findViewById(R.id.Searchin_fragment);
        if (searchingFragment != null) searchingFragment.setVisibility(View.GONE);

        // The last channel is stored per profile under "channel" plus the profile id, for example
        // "channel7" for profile 7, with 1 as the default.
        int ChannelId = GlobalVar.GlobalVars().getPrefInt("channel" + Profiles.current.getId(), 1);
        Log.i(TAG, "Start channel:" + ChannelId);

        Channel channel = DataMain.instanse().get(ChannelId);
        // When the saved channel is unknown or not accessible, channel 1 is fetched and started
        // instead; a valid saved channel is not started here, and if channel 1 is also missing
        // nothing plays.
        if (channel == null || !channel.access()) {
            channel = DataMain.instanse().get(1L);
            if (channel != null)
                channel.playBack(0, false, true);
        }

        // Opens the main menu (case 4) as the first screen, which also sends pause.
        showCatalog(4);

    }

    /**
     * Loads pending user messages and shows only the first one in an alert; the next check is
     * scheduled 15 minutes after that alert is closed, so with three messages the third appears at
     * least 30 minutes after the first is closed.
     */
    protected void checkMessage() {
        if (checkingMessage) return;
        checkingMessage = true;
        UserMessage.loadAll(new UserMessage.Loader() {
            @Override
            public void onLoad(UserMessage[] uMessages) {
                // checkingMessage stays true while the alert is open, so no other check starts
                // until the user confirms it.
                if (uMessages.length > 0) {
                    UserMessage msg = uMessages[0];
                    WinTools.alert2(msg.title, msg.text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            msg.delete(null);
                            checkingMessage = false;
                            checkMessageStart();
                        }
                    });
                }
                if (uMessages.length == 0) {
                    checkingMessage = false;
                    checkMessageStart();
                }
            }

            @Override
            public void onError(int nError, ag.a24h.api.Message err) {
                checkingMessage = false;
                checkMessageStart();
            }
        });
    }

    /**
     * Schedules one checkMessage call 1000 * 60 * 15 = 900000 ms later on repostHandler; each
     * check ends by calling this again, which forms the repeating cycle.
     */
    protected void checkMessageStart() {
        repostHandler.postDelayed(
                new Runnable() {
                    public void run() {
                        checkMessage();
                    }
                }, 1000 * 60 * 15);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Both cycles start after onCreate: the first message check therefore runs 15 minutes
        // after start, while the network check runs at once.
        super.onPostCreate(savedInstanceState);

// start check message
        checkMessageStart();
// check connect
        recheckInternet();

    }

    /**
     * Last known connection state; it starts true so the first successful check sends no restart.
     */
    boolean bIsConnected = true;

    /**
     * Polls connectivity every 300000 ms (5 minutes) while online and every 30000 ms (30 s) while
     * offline. Only the offline-to-online change sends "restart", so playback restarts once when
     * the network comes back.
     */
    protected void recheckInternet() {
        long nNext = 300000;
        if (isOnline()) {
// was disconnected
            if (!bIsConnected) // do reaconect
                action("restart", 0);
            bIsConnected = true;
        } else {
            nNext = 30000;
            bIsConnected = false;
        }
        repostHandler.postDelayed(
                new Runnable() {
                    public void run() {
                        recheckInternet();
                    }
                }, nNext
        );
    }

    /**
     * Picks the player fragment from the stream type and the "player_type" preference. Type 1 uses
     * VideoEXO when the preference is set, otherwise v4 Video; other types use VideoIJK below
     * Android M or VideoEXO from M on when it is set, and v4 Video otherwise. If the current
     * fragment is already of the chosen class the method returns early, so no transaction runs and
     * no showFirstView is sent.
     */
    protected void createPlayer() {
        Log.i(TAG, "createPlayer()");
        FragmentTransaction fragmentTransaction;
        if (Channel.Stream.streamType().getId() == 1) {
            Log.i(TAG, "createPlayer:Video");

            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                if (nVideoHolder instanceof VideoEXO)
                    return;
                nVideoHolder = new VideoEXO();
            } else {
                if (nVideoHolder instanceof ag.a24h.v4.player.Video)
                    return;
                nVideoHolder = new ag.a24h.v4.player.Video();
            }
        } else {
            Log.i(TAG, "createPlayer:VideoIJK");
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    if (nVideoHolder instanceof VideoIJK)
                        return;
                    nVideoHolder = new VideoIJK();
                } else {
                    if (nVideoHolder instanceof VideoEXO)
                        return;
                    nVideoHolder = new VideoEXO();
                }
            } else {
                if (nVideoHolder instanceof ag.a24h.v4.player.Video)
                    return;
                nVideoHolder = new ag.a24h.v4.player.Video();
            }
        }

        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.videoHolder, nVideoHolder);
        // commitAllowingStateLoss lets the replace go through even after the activity state has
        // been saved, where commit would throw.
        fragmentTransaction.commitAllowingStateLoss();

        action("showFirstView", 0);
    }

    @Override
    public void onStart() {
        super.onStart();


        Log.i(TAG, "updateTimer: Start");
    }

    /**
     * Time in ms of the last key event or resume; updateTimer measures idle time from it for
     * auto-hide and the sleep timeout.
     */
    protected long time;

    @Override
    public void onResume() {
        super.onResume();
        // A sleep-timeout pause is cancelled on resume: the flag is cleared and its alert is
        // dismissed if it is still showing.
        if (timeoutPouse) {
            timeoutPouse = false;
            if (WinTools.getAlertDialog() != null && WinTools.getAlertDialog().isShowing())
                WinTools.getAlertDialog().dismiss();
        }
        time = System.currentTimeMillis();
        Intent intent = getIntent();
        String action = intent.getAction();
        Log.i(TAG, "start action:" + action);
        // Clears the shared active adapter and registers this activity with GlobalVar and
        // WinTools, so their global dialogs and actions target it.
        ApiViewAdapter.activeAdapter = null;
        Log.i(TAG, "start:" + isFinish);
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        restoreView();
        initActiveVal();

        // Keeps the screen awake while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The launch intent is handled on the first resume, then its action is cleared so later
        // resumes do not handle it again.
        this.onNewIntent(intent);
        intent.setAction(null);
    }

    /**
     * True when the active network is connected or connecting; false when there is no active
     * network.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Resume-time setup: hides the soft keyboard, resets the idle clock, starts the 200 ms tick,
     * makes sure a player exists, and sends resumeActively, plus restart when no overlay is up. It
     * then shuts down the first executor and starts a second one with the same schedule; periodic
     * tasks of a ScheduledThreadPoolExecutor stop on shutdown by default, so only the second keeps
     * ticking, and that is the one onPause stops.
     */
    protected void initActiveVal() {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null)
            im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
        Log.i(TAG, "updateTimer: onResume");
        time = System.currentTimeMillis();
        myScheduledExecutorService = Executors
                .newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                                                              @Override
                                                              public void run() {
                                                                  // The tick runs on a pool thread, so it only posts a
                                                                  // message; monitorHandler then runs updateTimer on
                                                                  // the main thread, where views may be touched.
                                                                  monitorHandler.sendMessage(monitorHandler.obtainMessage());
                                                              }
                                                          }, 0, 200,
                TimeUnit.MILLISECONDS);
        createPlayer();
        action("resumeActively", 0);
        // With bVisible 0 the video is in front, so playback is restarted on resume.
        if (bVisible == 0) {
            action("restart", 0);
        }
        myScheduledExecutorService.shutdown();
        myScheduledExecutorService = Executors
                .newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                                                              @Override
                                                              public void run() {
                                                                  monitorHandler.sendMessage(monitorHandler.obtainMessage());
                                                              }
                                                          }, 0, 200,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        // Stops the tick so updateTimer does not run while paused; onResume starts a new one.
        myScheduledExecutorService.shutdown();
        action("pause", 0);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        myScheduledExecutorService.shutdown();
        // Drops pending message and network checks so they cannot run after destroy.
        repostHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Last text written to currentTimeView; showDate skips setText while the formatted value is
     * unchanged.
     */
    String LastStr = "";

    /**
     * Shows the wall-clock time when playing live in seek mode 0; otherwise it shows the playback
     * position. In seek mode 0 that is nProgress in milliseconds; in any other mode it is
     * nProgressSeek in seconds, times 1000, so 3600 becomes 3600000 ms before formatting.
     */
    protected void showDate() {
        if (currentTimeView != null) {
            String sTime = "";
            if (Channel.bPlaybackLive && DataMain.instanse().getSeekMode() == 0)
                sTime = TimeFunc.timeShort().format(System.currentTimeMillis());
            else {
                long nTime;
                if (DataMain.instanse().getSeekMode() == 0)
                    nTime = nProgress;
                else
                    nTime = nProgressSeek * 1000;
                sTime = TimeFunc.timeShort().format(nTime);
            }
            if (!LastStr.equals(sTime)) {
                currentTimeView.setText(sTime);
                LastStr = sTime;
            }
        }
    }

    /**
     * Time of the last shown network error; it starts at 0, so the first error always passes the
     * 5-second check.
     */
    long networkErrorTime = 0;

    protected void networkError() {
        // show the network error at most once per 5 seconds
        if ((System.currentTimeMillis() - networkErrorTime) >= 5000) {
            networkErrorTime = System.currentTimeMillis();
            GlobalVar.GlobalVars().error(new ag.a24h.api.Message(getResources().getString(R.string.error_network)), ag.a24h.api.Message.errorNetworkSate);
        }
    }

    /**
     * nProgress holds the playback position in ms from "progress" events; nProgressSeek holds the
     * seek position in seconds from "seekChanged" events.
     */
    protected long nProgress, nProgressSeek;

    /**
     * Receives broadcast events after the superclass has handled them and dispatches on the tag;
     * nVal carries the event's number, and unknown tags are ignored.
     */
    @Override
    public void call(String event, long nVal, JObject JData) {
        super.call(event, nVal, JData);
        switch (event) {
            case "quit":
                finish();
                break;
            case "exit":
                WinTools.confirm3(this, getString(R.string.exit_title),
                        getString(R.string.exit_message), getString(R.string.dialog_ok), getString(R.string.dialog_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i(TAG, "exit:" + which);
                                // Only the negative button quits: it sets isFinish, stops
                                // playback, sets bFirstStart back to true and finishes. Any other
                                // button restores the view.
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    Main2Activity.isFinish = true;
                                    action("stop", 0);
                                    Login2Activity.bFirstStart = true;
                                    finish();
                                    Log.i(TAG, "finish:" + which);
                                } else {
                                    restoreView();
                                }
                            }
                        });
                break;
            case "networkError":
                networkError();
                break;
            case "seekChanged":
                // A zero seek value is ignored and the previous position is kept.
                if (nVal == 0)
                    break;
                nProgressSeek = nVal;
                // The clock follows the seek position only in a non-zero seek mode; in mode 0 it
                // follows "progress".
                if (DataMain.instanse().getSeekMode() != 0)
                    showDate();
                break;
            case "progress":
                nProgress = nVal;
                showDate();
                break;
            case "showSettings":
                action("pause", 0);
                // With the settingsAccess preference set, settings open only after the password
                // dialog grants access; a wrong password shows an error and playback stays paused.
                if (GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {
                    SettingsActivity.accessPassword(getString(R.string.settings_access_password), new PasswordDialog.PasswordDialogAccess() {
                        @Override
                        public void onAccessDialog(String val, boolean access) {
                            if (access) {
                                Intent intent = new Intent(getBaseContext(), ag.a24h.SettingsActivity.class);
                                startActivityForResult(intent, 0);
                            } else {
                                GlobalVar.GlobalVars().error(new ag.a24h.api.Message(getString(R.string.settings_password_error)), ag.a24h.api.Message.errorInfo);
                            }
                        }
                    });
                } else
                    startActivityForResult(new Intent(getBaseContext(), SettingsActivity.class), 0);
                break;
            case "createPlayer":
                createPlayer();
                break;
            case "showGenre":
                action("pause", 0);
                showGenre(nVal);
                break;
            case "removePlayer": {
                if (nVideoHolder != null) {
                }
            }
            break;
            case "ProductPlay":
                // For stream type 1 the player reference is dropped without a fragment
                // transaction, so the next createPlayer builds and attaches a new one.
                if (Channel.Stream.streamType().getId() == 1) {
                    nVideoHolder = null;
                }
                break;
            case "showPlayer":
                // Re-broadcast as showCatalog with value 1, whose case sends showPlayerControls.
                GlobalVar.GlobalVars().runAction("event", "showCatalog", 1);
                break;
            case "video":
                video(nVal);
                break;
            case "menuVideo":
                menuVideo(nVal);
                break;
            case "showPopup":
                showPopup();
                break;
            case "hideControls":
                hideControls();
                break;
            case "backMain":
                backMain();
                break;
            case "clearCatalog":
                // Setting bItem to 0 makes the next showPopup take its default branch and open the
                // main menu.
                bItem = 0;
                break;
            case "hideCatalog":
                hideCatalog();
                break;
            case "showCatalog":
                showCatalog((int) nVal);
                break;
            case "showPlayerControls":
                // bTimerWork is held true while the controls are being shown, which makes
                // dispatchKeyEvent swallow keys and updateTimer skip ticks. For nVal 20 the
                // controls appear 50 ms later and the flag is released then; for other values they
                // appear at once and showPlayerControlsSeek follows.
                findViewById(R.id.drawer_layout).invalidate();
                bVisible = 1;
                bTimerWork = true;
                if (nVal == 20) {
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    playControls.setVisibility(View.VISIBLE);
                                    bTimerWork = false;
                                }
                            }, 50);
                } else {
                    if (playControls != null) playControls.setVisibility(View.VISIBLE);
                    bTimerWork = false;
                    action("showPlayerControlsSeek", 0);
                }
                break;
            case "restartPlay":
                Log.i(TAG, "restartPlay");
                // Restarts only while no EPG, popup, archive, menu or search is up, that is while
                // bVisible is 0 or 1.
                if (bVisible < 2)
                    action("restart", 0);
                break;
            case "mooreGuide": {
                // nVal 0 slides the extra list down off screen. hideMore is set for the 500 ms
                // animation, and meanwhile dispatchKeyEvent swallows every key and a second hide
                // request is ignored; when the animation ends the list is GONE, the seek controls
                // are sent again and keys are accepted.
                if(nVal==0){
                    if(hideMore) {
                        break;
                    }
                    hideMore = true;
                    bVisible = 1;
                    playControls.setVisibility(View.VISIBLE);
                    findViewById(R.id.playControlsContainer).setVisibility(View.VISIBLE);
                    mMoreListContainer.setVisibility(View.VISIBLE);
                    mMoreListContainer.animate()
                            .translationY(GlobalVar.scaleVal(720))
                            .setDuration(500)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mMoreListContainer.setVisibility(View.GONE);
                                    action("showPlayerControlsSeek", 0);
                                    hideMore = false;
                                }
                            });
                    break;
                }
                // Any other nVal opens the list, but only while bVisible is not 0;
                // dispatchKeyEvent sets bVisible to 1 before it sends mooreGuide 1, so this check
                // passes.
                if (bVisible == 0)
                    break;

                Log.i(TAG, event + ": " + nVal);
                Log.i(TAG, "MoreFragment" );
                // The normal controls container is hidden and the list slides from scaleVal(720),
                // where onCreate parked it, up to 0; mooreGuideShow 1 is sent once it arrives.
                findViewById(R.id.playControlsContainer).setVisibility(View.GONE);
                playControls.setVisibility(View.VISIBLE);
                mMoreListContainer.setVisibility(View.VISIBLE);
                mMoreListContainer.animate()
                        .translationY(GlobalVar.scaleVal(0))
                        .setDuration(500)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                action("mooreGuideShow", 1);
                            }
                        });
                break;
            }
            case "playUrl":
                restoreView();
                break;
            case "selectProfile":
                // Clears the remembered and the current profile, then opens the login screen's
                // class and closes this activity.
                GlobalVar.GlobalVars().setPrefInt(ProfileFragment.lastProfileId, 0);
                Profiles.current = null;
                Intent intent = new Intent(this, Login2Activity.self.getClass());
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * True while the extra list is animating out; dispatchKeyEvent drops every key in that time.
     */
    protected boolean hideMore=false;

    /**
     * Opens the archive browser with val as both the filter and the parent extra; request code 0
     * is shared with video() and settings.
     */
    protected void menuVideo(long val) {
        Intent intent = new Intent(getBaseContext(), ag.a24h.v5.archive.BrowserActivity.class);
        intent.putExtra("filter", val);
        intent.putExtra("parent", val);
        startActivityForResult(intent, 0);
    }

    protected void video(long filter) {
        Intent intent = new Intent(getBaseContext(), VodActivity.class);
        intent.putExtra("filter", filter);
        startActivityForResult(intent, 0);
    }

    /**
     * Section that showPopup reopens: 1 archive, 2 search, any other value (initially -1) the main
     * menu; backMain resets it to -1.
     */
    protected int bItem = -1;

    /**
     * Clears the screen before a section is shown: navControls stays visible as a container but
     * every child is hidden, the EPG is hidden, and hideControls sets bVisible to 0.
     */
    protected void hideAll() {
        if (navControls != null) {
            navControls.setVisibility(View.VISIBLE);
            for (int i = 0; i < ((ViewGroup) navControls).getChildCount(); i++) {
                ((ViewGroup) navControls).getChildAt(i).setVisibility(View.GONE);
            }
        }
        if (epgControls != null) epgControls.setVisibility(View.GONE);
        hideControls();
    }

    /**
     * Shows the archive and sends SelectGenre with the genre id 100 ms later, after the archive
     * view has been made visible; bItem 1 lets a later popup reopen the archive.
     */
    protected void showGenre(final long genre_id) {
        hideAll();
        bVisible = 3;
        bItem = 1;
        ArchiveFragment.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                action("SelectGenre", genre_id);
            }
        }, 100);

    }

    /**
     * Hides everything, then shows one section by id: 1 player controls through an event, 2 EPG, 3
     * archive, 4 main menu, 5 search. bVisible ends as 0, 2, 3, 4 and 4 respectively, reaching 1
     * for id 1 once showPlayerControls is handled; any other id leaves only the cleared screen
     * with bVisible 0.
     */
    protected void showCatalog(final int id) {
        hideAll();

        bVisible = 0;
        switch (id) {
            case 1:
                action("showPlayerControls", 0);
                break;
            case 2:
                // The EPG is shown only if not already visible, with focus and showEpg posted to
                // run 10 ms later on the EPG view; bVisible becomes 2 either way.
                if (epgControls != null && epgControls.getVisibility() != View.VISIBLE) {
                    epgControls.setVisibility(View.VISIBLE);
                    epgControls.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    ((Common) epgControls).focus();
                                    action("showEpg", 0);
                                }
                            }, 10);
                }
                bVisible = 2;

                break;
            case 3:
                bItem = 1;
                action("pause", 0);
                ArchiveFragment.setVisibility(View.VISIBLE);
                ArchiveFragment.requestFocus();
                bVisible = 3;
                break;
            case 4:
                action("pause", 0);
                MenuFragment.setVisibility(View.VISIBLE);
                action("showMenu", 0);
                action("showFirstView", 0);
                action("mainMenu", 0);
                bVisible = 4;
                break;
            case 5:
                action("pause", 0);
                bItem = 2;
                // Search is shown, focused and recorded in bItem 2 so the popup returns to it;
                // bVisible 4 makes back move focus to the main menu.
                searchingFragment.setVisibility(View.VISIBLE);
                searchingFragment.requestFocus();
                ((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.Searchin_fragment)).focus();
                bVisible = 4;
                action("showSearch", 0);
                break;
        }
    }

    /**
     * Hides the EPG and nav panels and returns to state 0 only when bVisible is 2 or more; the
     * active adapter is cleared in every case.
     */
    protected void hideCatalog() {
        ApiViewAdapter.activeAdapter = null;
        if (bVisible >= 2) {
            if (epgControls != null) epgControls.setVisibility(View.GONE);
            if (navControls != null) navControls.setVisibility(View.GONE);
            bVisible = 0;
        }
    }

    /**
     * Every UI change in this class is requested through here: the tag and value are logged, then
     * broadcast as an "event" action through GlobalVar.
     */
    @Override
    protected void action(String tag, long val) {
        Log.i(TAG, "send:" + tag + " val:" + val);
        GlobalVar.GlobalVars().runAction("event", tag, val);
    }

    /**
     * Created on the main thread with the activity, so each tick message runs updateTimer there;
     * the message content is not read.
     */
    Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimer();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Keys that dispatchKeyEvent hands straight to the default handler.
     */
    protected int aSys[] = {KeyEvent.KEYCODE_UNKNOWN, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_MUTE};
    protected long lastTime = 0;
    protected long lastKey = 0;

    protected int nShow = 0;

    /**
     * Routes keys in this order: all keys are swallowed while the extra list hides; key-up and
     * system keys go to the default handler; media, info, search and F12 keys become events; keys
     * are swallowed while bTimerWork is set; channelNumber and then each visible Common view on
     * the focus path get a chance; back calls backMain; finally bVisible decides between the EPG,
     * the extra list, the player controls or the default handler. Every key event outside the hide
     * animation resets the idle clock.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(hideMore) return true;
        time = System.currentTimeMillis();
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
        lastTime = System.currentTimeMillis();
        lastKey = event.getKeyCode();

        boolean result = false;

        int kCode = event.getKeyCode();
        // Keys in aSys go to the system untouched: unknown, volume down/up
        // and mute.
        for (int a : aSys) {
            if (a == kCode)
                return super.dispatchKeyEvent(event);
        }

        switch (event.getKeyCode()) {
            // KEYCODE_INFO opens the EPG.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action("resume", 0);
                result = true;
                break;
            case KeyEvent.KEYCODE_INFO:
                action("showCatalog", 2);
                result = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // Stop asks for exit confirmation and also moves to the next guide item.
                action("exit", 0);
                action("nextGuide", 0);
                result = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action("nextGuide", 0);
                result = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action("prevGuide", 0);
                result = true;
                break;
            case KeyEvent.KEYCODE_SEARCH:
                action("showCatalog", 5);
                result = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Play/pause does nothing on a channel with zero archive days, but the key is
                // still consumed.
                Channel channel = DataMain.instanse().getChannel();
                if (channel != null && channel.archived_days == 0) {
                    result = true;
                    break;
                }
                action("togglePlay",0);
                result = true;
                break;
            case KeyEvent.KEYCODE_F12: //Settings
                action("showSettings",0);
                result = true;
                break;
        }
        if (result) return true;

        // bTimerWork stays set only while a delayed showPlayerControls waits for its controls to
        // appear, and keys are swallowed in that time.
        if (bTimerWork) {
            return true;
        }
        time = System.currentTimeMillis();
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        // When channelNumber is set, it sees every remaining key before any focused view.
        if (channelNumber != null) {
            result = channelNumber.dispatchKeyEvent(event);
            if (result) return true;
        }

        // Walks from the focused view up through its parents; each Common view with no GONE
        // ancestor receives the key, and the first one that handles it ends the walk. A Common
        // view inside a GONE parent is skipped even if it still has focus; only GONE, not
        // INVISIBLE, causes the skip.
        View v = getCurrentFocus();
        if (v != null) {
            do {
                if (v instanceof Common) {
// check all parrents visible
                    boolean bShow = true;
                    View tv = v;
                    // Climbs parents until one is GONE or the next parent is no longer a View,
                    // which happens at the root.
                    while (true) {
                        tv = (View) tv.getParent();
                        if (tv != null) {
                            if (tv.getVisibility() == View.GONE)
                                bShow = false;
                            else {
                                if (tv.getParent() instanceof View) continue;
                            }
                        }
                        break;
                    }
                    if (bShow) {
                        result = v.dispatchKeyEvent(event);
                        if (result) break;
                    }
                }
                if (v.getParent() instanceof View)
                    v = (View) v.getParent();
                else
                    v = null;
            } while (v != null);
        }

        // backMain returns true in every case, so back never reaches the default handler from
        // here.
        if (!result && GlobalVar.isBack(event))
            result = backMain();

        // With player controls visible, TV or Menu opens the EPG.
        if (!result && bVisible == 1 && (event.getKeyCode() == KeyEvent.KEYCODE_TV
                || event.getKeyCode() == KeyEvent.KEYCODE_MENU
        )) {
            showCatalog(2);
            result = true;
        }

        // With nothing shown, every unhandled key is consumed: up, TV or Menu open the EPG, down
        // sets bVisible to 1 and opens the extra list, and any other key shows the player controls
        // with its key code as the value.
        if (!result && bVisible == 0) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                    || event.getKeyCode() == KeyEvent.KEYCODE_TV
                    || event.getKeyCode() == KeyEvent.KEYCODE_MENU
            ) {
                showCatalog(2);
            } else {
                if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN){
                        bVisible=1;
                        Log.i(TAG, "MoreFragment" + " mooreGuide");
                        action("mooreGuide",1);
                }else
                    action("showPlayerControls", event.getKeyCode());
            }
            result = true;
        }
        // Otherwise the default handler decides, and result is true only if it handled the key.
        if (!result && !super.dispatchKeyEvent(event))
            result = false;
        else
            result = true;

        return result;
    }

    /**
     * Public and static; when non-null it receives keys before any focused view.
     */
    public static ChannelNumber channelNumber;

    /**
     * Handles back by state: 0 opens the popup, 1 hides the player controls, 2 and 4 send focus to
     * the main menu, and any other state (3, the archive) hides the EPG and nav panels, resets
     * bItem to -1 and returns to state 0.
     */
    protected boolean backMain() {
        boolean result = true;
        switch (bVisible) {
            case 0:
                showPopup();
                break;
            case 1:
                hideControls();
                break;
            case 2:
                action("focusMainMenu", 0);
                break;
            case 4:
                action("focusMainMenu", 0);
                break;
            default:
                bItem = -1;
                if (epgControls != null) epgControls.setVisibility(View.GONE);
                navControls.setVisibility(View.GONE);
                bVisible = 0;
                break;
        }
        return result;
    }

    /**
     * Switches from playback to the nav popup: sets state 2, pauses and stops playback, and
     * removes and releases the player fragment so createPlayer builds a new one later. The section
     * that opens depends on bItem: 1 archive, 2 search, anything else the main menu.
     */
    protected void showPopup() {
        findViewById(R.id.drawer_layout).invalidate();
        navControls.setVisibility(View.VISIBLE);
        bVisible = 2;
        ((a24hApplication)getApplication()).memory("showPopup:"+bItem);
        action("pause", 0);
        action("stopVideoPlayback", 0);

        if (nVideoHolder != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(nVideoHolder);
            fragmentTransaction.commit();
            nVideoHolder=null;
        }

        switch (bItem) {
            case 1:
                ArchiveFragment.setVisibility(View.VISIBLE);
                action("showArchive", 0);
                break;
            case 2:
                searchingFragment.setVisibility(View.VISIBLE);
                action("showSearch", 0);
                break;
            default:

                Log.i(TAG,"Hide video");

                nVideoHolder = null;

                MenuFragment.setVisibility(View.VISIBLE);
                action("showFirstView", 0);
                action("menuHide", -1);
                break;
        }
        initActively();
    }

    public int getVisible() {
        return bVisible;
    }

    /**
     * Resets to state 0 and clears bTimerWork, which also releases the key block set by a delayed
     * showPlayerControls.
     */
    protected void hideControls() {
        bVisible = 0;
        if (playControls != null) playControls.setVisibility(View.GONE);
        action("hideViewControls", 0);
        bTimerWork = false;
    }

    /**
     * New intents and the launch intent passed in from onResume both go through handleIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * CHANNEL opens PlayActivity with the intent's data and request code 1. PREVIEW opens
     * PreviewActivity and closes this activity. VIDEO loads the video whose id is the last path
     * segment of the data URI, for example 42 for a path ending in /42, and opens it. Other
     * actions, including null after onResume clears it, do nothing.
     */
    private void handleIntent(Intent intent) {
        if ("CHANNEL".equals(intent.getAction())) {

            Intent iUrl = new Intent(this, PlayActivity.class);

            Uri data = intent.getData();
            iUrl.setAction(intent.getAction());
            iUrl.setData(data);
            startActivityForResult(iUrl, 1);
        } else if ("PREVIEW".equals(intent.getAction())) {
            Log.i(TAG, "previewStart");

            Intent iUrl = new Intent(this, PreviewActivity.class);

            iUrl.setAction(intent.getAction());
            iUrl.setData(intent.getData());
            startActivityForResult(iUrl, 1);
            finish();
        } else if ("VIDEO".equals(intent.getAction())) {
            // A last segment that is not a number makes Long.parseLong throw NumberFormatException
            // before any load starts.
            ag.a24h.api.models.Video.one(Long.parseLong(intent.getData().getLastPathSegment()), new ag.a24h.api.models.Video.LoaderOne() {
                @Override
                public void onLoad(ag.a24h.api.models.Video Item) {
                    Intent intent = new Intent(getBaseContext(), MultiActivity.class);

                    // A video with one episode or none opens in SingleActivity, any other in
                    // MultiActivity; request code 1001 identifies the result.
                    if (Item.episodes.length <= 1) {
                        intent = new Intent(WinTools.getActivity(), SingleActivity.class);
                    }
                    intent.putExtra("exec", true);
                    intent.putExtra("video", Item);
                    intent.putExtra("episode_id", 0);
                    startActivityForResult(intent, 1001);
                }

                @Override
                public void onError(int nError, ag.a24h.api.Message err) {
                    GlobalVar.GlobalVars().error(err, ag.a24h.api.Message.errorInfo);
                }
            });

        }
    }

    /**
     * timeoutPouse is true from the sleep-timeout pause until its alert is confirmed or the
     * activity resumes; timeoutPouseMessage records that the countdown message was shown, so it
     * can be hidden.
     */
    protected boolean timeoutPouse = false;
    protected boolean timeoutPouseMessage = false;

    /**
     * Guard flag, set while updateTimer runs and while player controls wait to appear after a
     * delay; while it is set, dispatchKeyEvent swallows keys and updateTimer skips ticks.
     */
    protected boolean bTimerWork = false;

    /**
     * Runs every 200 ms on the main thread. In state 0 with a sleep timeout set (TimeOut.current()
     * in hours, since it is multiplied by 3600000), it shows a countdown for the last 3 minutes;
     * once the idle time passes the timeout, it pauses and shows an alert whose button resumes and
     * resets the idle clock. In any state, after 7 s idle it hides the player controls if they are
     * shown.
     */
    protected void updateTimer() {
        if (bTimerWork) return;
        bTimerWork = true;
// check sleep mode
        if (bVisible == 0) {
            if (ag.a24h.api.models.system.TimeOut.current() > 0 && !timeoutPouse) {
                // For a 2-hour timeout nOldTimeout is 7200000 ms, so the countdown starts after
                // 7020000 ms idle; at 7080000 ms idle nSec = 180 - 60 = 120 seconds left. The
                // product is an int, so it fits only while current() is at most 596.
                int nOldTimeout = ag.a24h.api.models.system.TimeOut.current() * 1000 * 60 * 60;
                if (System.currentTimeMillis() - time > (nOldTimeout - 1000 * 60 * 3)) {
                    timeoutPouseMessage = true;
                    int nSec = 180 - Math.round((System.currentTimeMillis() - time - (nOldTimeout - 1000 * 60 * 3)) / 1000);
                    String message = getResources().getString(R.string.settings_video_timeout_message_lost,
                            GlobalVar.GlobalVars().decline(nSec, "sec"));
                    GlobalVar.GlobalVars().info(new ag.a24h.api.Message(message), ag.a24h.api.Message.errorInfo);
                }
                // Once idle time passes the full timeout, the countdown is cleared, playback is
                // paused and timeoutPouse is set, which stops this branch from repeating until the
                // alert is confirmed.
                if (System.currentTimeMillis() - time > nOldTimeout) {
                    if (timeoutPouseMessage)
                        GlobalVar.GlobalVars().hideError(ag.a24h.api.Message.errorInfo);
                    action("pause", 0);
                    timeoutPouse = true;
                    WinTools.alert2("", getString(R.string.settings_video_timeout_message), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            timeoutPouse = false;
                            time = System.currentTimeMillis();
                            action("resume", 0);
                        }
                    });
                    // The alert's negative button is relabelled with the timeout button text.
                    WinTools.getAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.settings_video_timeout_button);
                }
            } else {
                // With no timeout, or one that already fired, any countdown message is hidden; an
                // overlay in front suspends the countdown in the same way.
                if (timeoutPouseMessage)
                    GlobalVar.GlobalVars().hideError(ag.a24h.api.Message.errorInfo);
            }
        } else {
            if (timeoutPouseMessage)
                GlobalVar.GlobalVars().hideError(ag.a24h.api.Message.errorInfo);
        }
        // Auto-hide: 7200 ms after the last key with bVisible 1, for example, the controls are
        // hidden. bTimerWork ends false on every path, either through hideControls or directly.
        if (System.currentTimeMillis() - time > AUTO_HIDE_DELAY_MILLIS) {
            if (bVisible == 1) {
                Log.i(TAG, "timer: hide" + (System.currentTimeMillis() - time));
                hideControls();
            } else
                bTimerWork = false;
        } else
            bTimerWork = false;
    }

    /**
     * Handles results of the activities started here, and request 1000 first sends restoreProduct.
     * The first switch handles special results from ActivityResult and sets resultCode to 100, so
     * the second switch does nothing more. The second switch maps plain codes: 2 and 50 finish
     * with result 1, 3 selects a profile, 4 sends returnProduct, 5 sends returnPacket with the
     * request code (for example 1001 for a video), and any other code focuses the main menu.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Reports a metric with the running init_count, which is incremented on each result.
        Metrics.back("login", String.valueOf(init_count++));

        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Main onActivityResult:" + resultCode);

        if (requestCode == 1000) action("restoreProduct", 0);
        switch (ActivityResult.getValue(resultCode)) {
            case no_action:
                resultCode = 100;
                break;
            case hide_dialog:
                // pay_state 2 shows an error toast, 1 an info toast, and other values none; the
                // dialog is hidden only when data is present.
                if (data != null) {
                    int pay_state = data.getIntExtra("pay_state", 0);
                    if (pay_state == 2) Toasty.error(this, "Платеж не прошел").show();
                    if (pay_state == 1) Toasty.info(this, "Платеж успешен").show();
                    hideDialog();
                }
                resultCode = 100;
                break;
            case start_payment:
                hideDialog();
                // The payment starts 1 s after the dialog is hidden, using the returned intent.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        quick_payment(data);
                    }
                }, 1000);
                resultCode = 100;
                break;
        }
        switch (resultCode) {
            case 2:
            case 50:
                setResult(1);
                finish();
                Log.i(TAG, "Main onActivityResult:finish()");
                break;
            case 100:
                break;
            case 3:  // return profile
                action("selectProfile", 0);
                break;
            case 4:  // return product
                action("returnProduct", 0);
                break;
            case 5:  // return packet
                action("returnPacket", requestCode);
                break;
            default:
                action("focusMainMenu", 0);
                break;
        }
    }

    /**
     * Logs every finish, whether it comes from exit, quit, selectProfile, PREVIEW or result codes
     * 2 and 50.
     */
    @Override
    public void finish() {
        Log.i(TAG, "FINISH");
        super.finish();
    }
}
