/*
 * Hosts the video playback screen for one episode. The first resume sends "vodVideo" with the
 * intent's id through GlobalVar, and later resumes send "restart". "vodEvent" broadcasts carry an
 * action and a value that onEvent turns into scrolling, control hiding, next or previous episode,
 * settings or exit. A one-thread scheduler posts a message every 200 ms to the main-thread
 * handler, and that runs updateTimer, which fades the controls out once 7 s pass after the last
 * key. dispatchKeyEvent and updateTimer share time and bTimerWork, and while a fade is running,
 * keys and timer ticks are skipped.
 */
package ag.tv.a24h.amedia;

import ag.common.models.VodSeasons;
import ag.common.models.VodSerials;
import ag.common.models.VodVideo;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.tv.a24h.R;
import ag.tv.a24h.SettingsActivity;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.Manifest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VodActivity extends AppCompatActivity {
    public static final String TAG = VodActivity.class.getSimpleName();
    /**
     * False until the first onResume, so only that resume starts the intent's video.
     */
    public boolean bInit = false;

    protected View mControls;
    protected long videoId;
    protected ScrollView mScroll ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        setContentView(R.layout.activity_vod);

        mControls =  findViewById(R.id.playr_controls_fragment);

        Intent intent = getIntent();
        videoId = intent.getExtras().getLong("vodVideoId", 0);

        mScroll = (ScrollView) findViewById(R.id.VodScroll);
    }
    /**
     * Time in ms of the last key or resume; setting it 7000 ms back makes the next timer tick,
     * about 200 ms later, see more than 7000 ms and hide the controls.
     */
    protected long time;

    /**
     * The value extra defaults to 0 when absent.
     */
    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getStringExtra("action");
            long value = intent.getLongExtra("value", 0);
            onEvent( action, value, intent);
        }
    };

    /**
     * Set together by the "vodVideo" event; "next" and "prev" walk mVodSeason.list relative to
     * mVodVideo.
     */
    VodVideo mVodVideo;
    VodSeasons mVodSeason;
    VodSerials mVodSerials;

    protected void onEvent(final String action, long value, Intent intent ) {
        switch (action) {
            case "hideList":
                time = System.currentTimeMillis() - 7000;
                break;
            case "selectSeek":
                 mScroll.scrollTo(0, 0);
               break;
            case "selectList":
                 // Posted so the scroll runs after pending layout, when the bottom position is
                 // current.
                 mScroll.post(new Runnable() {
                    public void run() {
                        mScroll.scrollTo(0,mScroll.getBottom());
                    }
                });
                break;
            case "showList":
                mControls.setVisibility(View.GONE);
                break;
            case "settings":
                Intent myIntent = new Intent(this, SettingsActivity.class);
                startActivity(myIntent);
                break;
            case "finish":
                // End of playback is turned into a "next" action sent through GlobalVar rather
                // than closing the screen.
                action("next",0);

                break;
            case "vodVideo":
                mVodVideo = VodVideo.get(value);
                mVodSeason = VodSeasons.get(mVodVideo.vodSeason_id);
                mVodSerials = VodSerials.get(mVodSeason.vodSerials_id);
                break;
            // After the current video is matched, the following entry is sent as "stop" then
            // "vodVideo". Example: list [A, B, C] with current B plays C; with current C the loop
            // ends still searching and wraps to A, sending no "stop".
            case "next":
                if (mVodSeason!=null) {
                    boolean bSearch = false;
                    for (VodVideo iv : mVodSeason.list) {
                        if (bSearch) {
                            GlobalVar.GlobalVars().action("stop", 0);
                            GlobalVar.GlobalVars().action("vodVideo",iv.getId());
                            bSearch = false;
                            break;
                        }
                        if (iv.getId() == mVodVideo.id) {
                            bSearch = true;
                        } else {
                            bSearch = false;
                        }
                    }
                    // the current video was the last one: wrap to the first
                    if (bSearch) {
                        GlobalVar.GlobalVars().action("vodVideo",mVodSeason.list[0].getId());
                    }
                }
                break;
            // prev ends as the entry just before the current one. Example: [A, B, C] with current
            // B gives A, and with current A gives null, so it wraps to C; if the current id is not
            // in the list, C is sent as well.
            case "prev":
                if (mVodSeason!=null) {
                    VodVideo prev = null;
                    for (VodVideo iv : mVodSeason.list) {
                        if (iv.getId() == mVodVideo.id) {
                            break;
                        }
                        prev = iv;
                    }
                    if (prev == null) {
                        prev = mVodSeason.list[mVodSeason.list.length-1];
                    }
                    GlobalVar.GlobalVars().action("vodVideo",prev.getId());
                }
                break;
            case "exit":
                finish();
                break;
            default:
                break;
        }
    }
    /**
     * bTimerWork blocks reentry. When more than 7000 ms have passed and the controls show, they
     * fade out over 1 s and the flag clears only at the animation's end. In every other case it
     * clears at once.
     */
    protected void updateTimer() {
        if (!bTimerWork) {
            bTimerWork = true;
            if (System.currentTimeMillis() - time > 7000) {
                if (mControls.getVisibility() != View.GONE) {
                    mControls.animate().alpha(0.0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mControls.setVisibility(View.GONE);
                            bTimerWork = false;
                        }
                    }).start();
                } else {
                    bTimerWork = false;
                }
            } else {
                bTimerWork = false;
            }
        }
    }

    /**
     * Created with the activity, so it is bound to the thread that constructs it, and updateTimer
     * runs there rather than on the scheduler thread.
     */
    Handler monitorHandler = new Handler() {
        public void handleMessage(Message msg) {
            updateTimer();
        }
    };

    ScheduledExecutorService myScheduledExecutorService;

    protected boolean bTimerWork = false;

    private boolean mReceiverRegistered = false;

    // keys handed straight to the system
    int[] aSys = { KeyEvent.KEYCODE_UNKNOWN, KeyEvent.KEYCODE_VOLUME_DOWN ,KeyEvent.KEYCODE_VOLUME_UP ,KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_MENU };

    /**
     * System keys bypass all handling. Other keys are swallowed while bTimerWork is set, which
     * covers a fade and a timer tick in progress. Otherwise the flag is taken and time is reset,
     * which postpones hiding.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean res = false;
        for (int i: aSys) {
            if (i ==keyCode) {
                res = super.dispatchKeyEvent(event);
                return res;
            }
        }
        if (bTimerWork) {
            return true;
        }
        bTimerWork = true;
        time = System.currentTimeMillis();
        View vw = getCurrentFocus();
        if (vw !=null) {
            // offer the key to the nearest visible Common ancestor of the focused view
            while (true) {
                vw = (View)vw.getParent();
                if (vw == null) {
                    break;
                }
                if (vw instanceof Common) {
                    View parent = vw;
                    Boolean bUse = true;
                    // Climbs the Common view's ancestors until one is GONE, which blocks dispatch,
                    // or the top is reached; the Common view's own visibility is not checked.
                    while (true) {
                        parent = (View)parent.getParent();
                        if (parent!= null) {
                            if (parent.getVisibility() == View.GONE) {
                                bUse = false;
                            } else if (parent.getParent() instanceof View) {
                                continue;
                            }
                        }
                        if (bUse) {
                            res = vw.dispatchKeyEvent(event);
                        }
                        break;
                    }
                    // The first Common ancestor that handles the key ends the search.
                    if (res) {
                        break;
                    }
                }
                if (!(vw.getParent() instanceof View)) {
                    break;
                }
            }
        }
        if (res) {
            bTimerWork = false;
            res = true;
        } else {
            // With controls hidden, back or escape closes the screen. Any other key asks for the
            // controls and fades them in over 1 s, and the flag stays set until the fade ends, so
            // keys during it are swallowed.
            if (mControls.getVisibility() == View.GONE) {
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    finish();
                    res = super.dispatchKeyEvent(event);
                } else {
                    action("showPlayerControls", keyCode);
                    mControls.animate().alpha(1.0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mControls.setVisibility(View.VISIBLE);
                            bTimerWork = false;
                        }
                    }).start();
                    res = true;
                }
            } else {
                bTimerWork = false;
                // With controls visible, back or escape only backdates time so the next tick hides
                // the controls instead of leaving.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    time = System.currentTimeMillis() - 7000;
                    res = true;
                } else {
                    res = super.dispatchKeyEvent(event);
                }
            }
        }
        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
        time = System.currentTimeMillis();
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);

        View draw = findViewById(R.id.vod_play_fragment);
        draw.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
        View decorView = getWindow().getDecorView();
        // Hide the status and navigation bars.

        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        // Registered once per instance. From API 33 the receiver is marked not exported; earlier
        // versions require senders to hold the app-defined permission.
        if (!mReceiverRegistered) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mEvents, new IntentFilter("vodEvent"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mEvents, new IntentFilter("vodEvent"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
            }
            mReceiverRegistered = true;
        }
        if (bInit) {
            GlobalVar.GlobalVars().action("restart", 0);
        } else {
            bInit = true;
            GlobalVar.GlobalVars().action("vodVideo",videoId);
        }

        // The previous scheduler is shut down first so repeated resumes do not stack 200 ms
        // tickers.
        if (myScheduledExecutorService != null) {
            myScheduledExecutorService.shutdown();
        }
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(
                new Runnable() {
                    @Override
                    public void run() {
                        monitorHandler.sendMessage(monitorHandler.obtainMessage());
                    }
                }, 0, 200, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver and stops the ticker started in onResume.
        unregisterReceiver(mEvents);
        myScheduledExecutorService.shutdown();
    }

    /**
     * Logs and forwards the action and value to GlobalVar.
     */
    protected void action(final String name, long val) {
        Log.i(TAG,"send:"+ name +" val" + val);
        GlobalVar.GlobalVars().action(name, val);
    }
}
