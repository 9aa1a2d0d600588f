/*
 * Full-screen TV playback screen that keeps a small state machine over its overlays (player
 * controls, EPG, navigation panels) and routes remote-control keys and named actions between them.
 * Named actions travel as a string with a long value: action() hands them to GlobalVar under
 * "event" and "mainEvent", and a receiver registered for the "event" intent action switches on the
 * intent's "action" extra to show or hide panels. bVisible records which overlay is up and bItem
 * records which navigation panel showPopup should reopen. dispatchKeyEvent, the receiver and the
 * show/hide helpers all read and write these two fields. A 200 ms executor tick, passed through a
 * Handler, runs updateTimer, which fades the player controls after seven idle seconds, while
 * bTimerWork blocks keys and ticks during a fade. onCreate starts the last channel and opens the
 * menu, and onResume registers the receiver once and restarts the ticker.
 */
package ag.tv.a24h;

import ag.common.models.Channels;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Fragmets.BaseFragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Main2Activity extends AppCompatActivity {

    /**
     * Takes MainActivity's simple name, not this class's, so this activity logs under that tag.
     */
    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Overlay containers; epgControls is cast to Common when it is focused and navControls to
     * ViewGroup in hideAll, so the layout must supply views of those types.
     */
    protected View epgControls;
    protected View playControls;
    protected View navControls;

    /**
     * Drawer layout root; restoreView applies fullscreen flags to it as well as to the decor view,
     * and skips it when the layout has none.
     */
    protected View draw;

    /**
     * Panels shown one at a time by showCatalog and showPopup; onCreate hides the Amedia, archive
     * and search panels but leaves the menu.
     */
    protected View MenuFragment;
    protected View AmediaFragment;
    protected View SearchFragment;
    protected View catalogFragment;
    protected View ArchiveFragment;
    protected View searchingFragment;
    protected View ProductFragment;
    protected View ProductSmallFragment;

    /**
     * Idle time in milliseconds after which updateTimer fades the player controls, measured
     * against time.
     */
    private int AUTO_HIDE_DELAY_MILLIS    = 7000;
    private int UI_ANIMATION_DELAY        = 300;

    /**
     * Which overlay is up: 0 none, 1 player controls, 2 EPG or navigation popup, 3 archive, 4 menu
     * or search, 7 the Amedia panel. Back handling and the auto-hide timer branch on it.
     */
    private int bVisible = 1;

    /**
     * Applies each broadcast's "action" extra, with its "value" long defaulting to 0, to the panel
     * helpers. It is registered for the "event" intent action, the same name action() passes to
     * GlobalVar.
     */
    private BroadcastReceiver mAction = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String  sAction;
            long    value;
            sAction = intent.getStringExtra("action");
            value   = intent.getLongExtra("value",0);

            // An "event" intent without an "action" extra is ignored.
            if (sAction == null) return;
            switch (sAction){
                // Closes the activity at once, without the confirmation that "exit" asks for.
                case "quit":
                    finish();
                    break;


                case "exit":
                    // confirm exit
                    WinTools.confirm("Выход","Выйти из приложения?","да",
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // A button id of 0 keeps the activity and only re-applies the
                            // fullscreen flags; any other id finishes the activity.
                            if(id==0) {
                                restoreView();
                                return;
                            }
                            finish();
                        }
                    });
                    break;


                case "showPlayerControls":
                    // Marks the controls as up and sets bTimerWork for the one-second fade-in, so
                    // updateTimer skips and dispatchKeyEvent swallows keys until onAnimationEnd
                    // clears it. The value is ignored and time is not reset here, so the
                    // seven-second countdown still runs from the last key press or resume.
                    bVisible = 1;
                    bTimerWork = true;
                    playControls.animate().alpha(1f).setDuration(1000).setListener(new AnimatorListenerAdapter(){
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            playControls.setVisibility(View.VISIBLE);
                            bTimerWork = false;
                            action("showPlayerControlsSeek",0);
                        }
                    }).start();
                    break;


                case "showSettings":
                    // Pauses playback through the same action channel before the settings screen
                    // opens on top.
                    action("pause",0);
                    Intent myIntent = new Intent(getBaseContext(), SettingsActivity.class);
                    startActivity(myIntent);
                    break;


                case "showPlayer":
                    // Sends showCatalog with value 1 through GlobalVar instead of calling
                    // showCatalog directly.
                    GlobalVar.GlobalVars().runAction("event","showCatalog", 1);
                    break;


                case "hideCatalog":
                    hideCatalog();
                    break;


                case "clearCatalog":
                    // Value 0 matches none of showPopup's cases, so the next popup falls back to
                    // the menu.
                    bItem = 0;
                    break;


                case "showCatalog":
                    // The long is narrowed to int; showCatalog acts only on 1 to 5 and 7.
                    showCatalog((int)value);
                    break;

                case "showGenre":
                    showGenre(value);
                    break;
            }
        }
    };

    /**************************************** LOGIC ********************************************/
    ScheduledExecutorService myScheduledExecutorService;
    /**
     * Guards registration so repeated onResume calls register mAction only once.
     */
    private boolean mReceiverRegistered = false;

    /**
     * Navigation panel that showPopup reopens: 1 archive, 2 search, 3 Amedia. Any other value,
     * such as -1 at start or 0 after clearCatalog, reopens the menu.
     */
    protected int bItem = -1;
    /**
     * Keys handed straight to the framework before any other handling.
     */
    protected int[] aSys = new int[]{KeyEvent.KEYCODE_UNKNOWN, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_MENU};

    /**
     * Time of the last accepted key press or resume; updateTimer compares the elapsed time with
     * AUTO_HIDE_DELAY_MILLIS.
     */
    protected long time;
    protected long lastTime = 0;
    protected long lastKey = 0;
    protected int nShow = 0;


    /**
     * Created together with the activity, so handleMessage runs updateTimer on the activity's
     * thread rather than on the executor's worker thread, and it can safely touch views.
     */
    Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message mesg) {
            updateTimer();
        }
    };

    /*************************************** FUNCTIONS ********************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        draw = findViewById(R.id.drawer_layout);

        MainActivity.startMainThread();
        Log.i(TAG,"start");

        epgControls = findViewById(R.id.Epg);
        // All overlays start hidden; showCatalog(4) at the end of onCreate then opens the menu.
        if(epgControls!=null)  epgControls.setVisibility(View.GONE);

        playControls = findViewById(R.id.playControls);
        if(playControls!=null)  playControls.setVisibility(View.GONE);

        navControls = findViewById(R.id.navControls);
        if(navControls!=null)  navControls.setVisibility(View.GONE);

        MenuFragment = findViewById(R.id.MainMenuFragment);

        AmediaFragment = findViewById(R.id.Amedia_fragment);
        if(AmediaFragment!=null)  AmediaFragment.setVisibility(View.GONE);

        ArchiveFragment = findViewById(R.id.ArchiveFragment);
        if(ArchiveFragment!=null)  ArchiveFragment.setVisibility(View.GONE);

        searchingFragment = findViewById(R.id.Searchin_fragment);
        if(searchingFragment!=null)  searchingFragment.setVisibility(View.GONE);

        // Example: for a stored 12, channel 12 is looked up. If DataMain has no channel 12 or its
        // access() is false, channel 1 is used instead, and if that is missing too, nothing plays.
        int lastChannels  = GlobalVar.GlobalVars().getPrefInt("lastPlayChannel",1);
        Log.i(TAG,"Start channel:"+ lastChannels);

        Channels cnl = DataMain.instanse().get(lastChannels);

        if( cnl==null || !cnl.access()) cnl = DataMain.instanse().get(1);
        if(cnl != null)cnl.playBack(0,this);
        showCatalog(4);

    }

    /**
     * Re-enters immersive fullscreen; called on every resume and when the exit dialog returns id
     * 0.
     */
    protected void restoreView(){
        if(draw!=null) draw.setSystemUiVisibility(
                                         View.SYSTEM_UI_FLAG_FULLSCREEN
                                         | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                         | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        View decorView = getWindow().getDecorView();
        // Hide the status bar and the navigation bar.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "start");
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        if (!mReceiverRegistered) {
            // Android 13 and later take an explicit not-exported flag; older versions pass a
            // broadcast permission instead, so only senders holding it reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mAction, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mAction, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
            }
            mReceiverRegistered = true;
        }
        // Sends "restart" on the mainEvent channel only, not on "event".
        actionMain("restart", 0);

        restoreView();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(imm!=null) imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        // Restarts the auto-hide countdown from the moment of resume.
        time = System.currentTimeMillis();
        // Shuts down any earlier ticker so each resume leaves exactly one. The new one fires at
        // once and then every 200 ms, and each tick posts a message to monitorHandler.
        if(myScheduledExecutorService!=null) myScheduledExecutorService.shutdown();
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable(){
                @Override
                public void run() {
                    monitorHandler.sendMessage(monitorHandler.obtainMessage());
                }
        }, 0, 200, TimeUnit.MILLISECONDS);

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(mAction);
        // Stops further ticks so no more updateTimer messages are scheduled.
        myScheduledExecutorService.shutdown();
    }

    /**
     * Clears the screen for a new panel. navControls itself becomes visible but every child is
     * hidden, the EPG is hidden, and the player controls fade out, which also sets bVisible to 0;
     * callers then show one panel.
     */
    protected void hideAll(){
        navControls.setVisibility(View.VISIBLE);
        for(int i=0; i< ((ViewGroup) navControls).getChildCount(); i++){
            ((ViewGroup) navControls).getChildAt(i).setVisibility(View.GONE);
        }
        epgControls.setVisibility(View.GONE);
        hideControls();
    }

    /**
     * Opens the archive like showCatalog(3) but without requesting focus, then sends SelectGenre
     * with the genre id.
     */
    protected void showGenre(long id){
        hideAll();
        bVisible = 3;
        bItem = 1;
        ArchiveFragment.setVisibility(View.VISIBLE);
        action("SelectGenre",id);
    }

    /**
     * Shows one overlay chosen by val after hideAll; any other value, such as 0 or 6, leaves
     * everything hidden with bVisible 0. Case 1 only sends showPlayerControls, so bVisible stays 0
     * here and becomes 1 only when the receiver runs that action.
     */
    protected void showCatalog(int val){
        hideAll();
        bVisible = 0;
        switch (val){
            case 1:
                action("showPlayerControls",0);
                break;

            case 2:
                epgControls.setVisibility(View.VISIBLE);
                // Focus is delayed 100 ms so it comes after the view turns visible; the view must
                // implement Common for the cast.
                epgControls.postDelayed(new Runnable() {
                    public void run() {
                        ((Common)epgControls).focus();
                    }
                }, 100);
                bVisible = 2;
                break;


            case 3:
                bItem = 1;
                ArchiveFragment.setVisibility(View.VISIBLE);
                ArchiveFragment.requestFocus();
                bVisible = 3;
                break;


            case 4:
                // bItem is left unchanged, so showPopup keeps its earlier panel choice.
                MenuFragment.setVisibility(View.VISIBLE);
                MenuFragment.requestFocus();
                action("showMenu",0);
                bVisible = 4;
                break;


            case 5:
                bItem = 2;
                searchingFragment.setVisibility(View.VISIBLE);
                searchingFragment.requestFocus();
                ((BaseFragment)getSupportFragmentManager().findFragmentById(R.id.Searchin_fragment)).focus();
                bVisible = 4;
                action("showSearch",0);
                break;
            case 7:
                bItem = 3;
                AmediaFragment.setVisibility(View.VISIBLE);
                AmediaFragment.requestFocus();
                ((BaseFragment)getSupportFragmentManager().findFragmentById(R.id.Amedia_fragment)).focus();
                bVisible = 7;
                break;
        }
    }

    protected void hideCatalog(){
        // Only EPG and navigation states (2 and above) are closed; with nothing or only player
        // controls up, this does nothing.
        if(bVisible<2) return;
        epgControls.setVisibility(View.GONE);
        navControls.setVisibility(View.GONE);
        bVisible = 0;
    }

    /**
     * Passes the action to GlobalVar under "event" and then under "mainEvent" via actionMain.
     */
    protected void action(String sAction, long newVal){
        Log.i(TAG, "send:" + sAction + " val:" + newVal);
        GlobalVar.GlobalVars().runAction("event", sAction, newVal);
        actionMain(sAction,newVal);
    }

    protected void actionMain(String sAction, long newVal){
        Log.i(TAG, "send:" + sAction + " val:" + newVal);
        Log.i(TAG, "mainEvent:" + sAction + " val:" + newVal);
        GlobalVar.GlobalVars().runAction("mainEvent", sAction, newVal);
    }

    /**
     * Routes a key-down through, in order: system keys, fixed media-key actions, an F2 focus
     * probe, Common fragments, the Common ancestors of the focused view, back handling by
     * bVisible, and finally the idle-screen default. Key-up and other actions go straight to the
     * framework.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    boolean res = false;
        if(event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());

        lastTime    = System.currentTimeMillis();
        lastKey     = event.getKeyCode();
        int keyCode = event.getKeyCode();

        // System keys return before time is reset, so volume changes do not keep the controls on
        // screen.
        for(int sys: aSys) if( sys == keyCode) return super.dispatchKeyEvent(event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action("togglePlay",0);
                res = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                action("rewind",0);
                res = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                action("forward",0);
                res = true;
                break;

            case KeyEvent.KEYCODE_INFO:
                action("showCatalog", 2);
                res = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                action("exit", 0); res = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action("prevGuide", 0); res = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action("nextGuide", 0); res = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action("resume", 0); res = true;
                break;
        }
        if(res) return true;

        // F2 shows the class of the focused view in a toast and is consumed even when nothing has
        // focus.
        if(keyCode == KeyEvent.KEYCODE_F2){
            View cvw = getCurrentFocus();
            if(cvw!=null) Toast.makeText(getBaseContext(), "" + cvw.getClass() + " has focus ", Toast.LENGTH_SHORT).show();
            return true;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> list = fragmentManager.getFragments();
        // Each Common fragment that is not a BaseFragment gets the key until one returns true;
        // after that the || skips the rest.
        for(Fragment fragment: list ){
            if(fragment instanceof Common) {
                if(!(fragment instanceof BaseFragment)) {
                    if (res || ((Common) fragment).dispatchKeyEvent(event)) res = true;
                }
            }
        }

        // While a fade or a timer check holds bTimerWork, the key is consumed without handling and
        // time is not reset.
        if(bTimerWork) return true;
        time = System.currentTimeMillis();

        if(event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        View vw = getCurrentFocus();

        View parent;

        // walk up from the focused view and let the first visible Common container handle the key
        if(vw!=null)
        do{
                // The walk begins at the focused view's parent, so a focused view that itself
                // implements Common is not asked.
                vw = (View)vw.getParent();
                if (vw == null) break;

                if (vw instanceof Common) {
                    parent = vw;
                    Boolean bUse=true;
                    while (true) {
                        parent = (View)parent.getParent();
                        if(parent==null)break;
                        if (parent.getVisibility() == View.GONE) bUse = false;
                        // Stops at the root view, whose parent is the window's view root rather
                        // than a View.
                        if (!(parent.getParent() instanceof View)) break;
                    }
                    if(bUse) {
                        res = vw.dispatchKeyEvent(event);
                        if (res) break;
                    }
                }

        }while( vw.getParent() instanceof View);

        // Unhandled back on the bare player opens the navigation popup, and with player controls
        // up it fades them. From any panel it hides the EPG and navigation and resets bItem, so
        // the next popup opens the menu.
        if( !res && GlobalVar.isBack(event)) {
            switch(bVisible){
                case 0:
                    showPopup();
                    res = true;
                    break;

                case 1:
                    hideControls();
                    res = true;
                    break;

                default:
                    bItem = -1;
                    epgControls.setVisibility(View.GONE);
                    navControls.setVisibility(View.GONE);
                    res     = true;
                    bVisible = 0;
                    break;
            }
        }

        // On the idle player, up opens the EPG. Any other key shows the player controls with the
        // key code as value, and still falls through to the framework because res stays false.
        if( !res && bVisible == 0){
            if( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) { showCatalog(2); res = true;}
            else {
                action("showPlayerControls", event.getKeyCode());
                actionMain("showPlayerControls",event.getKeyCode());
            }
        }

        if( res ) return true;

        return super.dispatchKeyEvent(event);
    }

    /**
     * Reopens the last navigation panel recorded in bItem; archive, search and menu also send
     * their show actions, Amedia sends none.
     */
    protected void showPopup(){
        navControls.setVisibility(View.VISIBLE);
        bVisible = 2;
        switch(bItem){

            case 1:
                ArchiveFragment.setVisibility(View.VISIBLE);
                action("showArchive",0);
                break;

            case 2:
                searchingFragment.setVisibility(View.VISIBLE);
                action("showSearch",0);
                break;


            case 3:
                AmediaFragment.setVisibility(View.VISIBLE);
                break;

            default:
                MenuFragment.setVisibility(View.VISIBLE);
                action("showMenu",0);
                break;

        }
    }

    /**
     * Set during a controls fade and during each updateTimer check; cleared by the fade's
     * onAnimationEnd.
     */
    protected boolean  bTimerWork = false;

    /**
     * bVisible drops to 0 at once, while the view turns GONE only after the one-second fade.
     */
    protected void hideControls(){
        bVisible = 0;
        playControls.animate().alpha(0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                playControls.setVisibility(View.GONE);
                bTimerWork = false;
            }
        }).start();
    }


    /**
     * Runs on each 200 ms tick. Example: with time set at 10,000 ms, a tick at 17,200 finds 7,200
     * > 7,000. With bVisible 1 it starts the fade and leaves bTimerWork set until the fade ends,
     * so ticks during that second return at once; with any other bVisible the flag is cleared and
     * nothing changes.
     */
    protected void updateTimer(){
        if(bTimerWork) return;

        bTimerWork = true;
        if(System.currentTimeMillis() - time > AUTO_HIDE_DELAY_MILLIS){
            if( bVisible==1 ) hideControls();
            else bTimerWork = false;
        }
        else bTimerWork = false;
    }
}
