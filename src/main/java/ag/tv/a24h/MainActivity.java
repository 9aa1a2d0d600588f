/*
 * Hosts the TV player screen and switches between its overlay panels (catalog, product lists,
 * category, main menu, search, a small product panel, a media panel and the player controls) by
 * showing and hiding views. The int bVisible holds the active panel. show() and hide() set it and
 * post hideAll and showInner on one Handler, which read it later. Panels and the activity talk
 * through the "event" broadcast: action() sends it, and mAction receives it while the activity is
 * resumed, so the activity also gets its own commands back. dispatchKeyEvent routes remote keys to
 * the focused Common views, to this activity's shortcuts, and then to the fragments of the visible
 * panel.
 */
package ag.tv.a24h;

import ag.common.models.Access;
import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.tv.a24h.frame.CatalogFragment;
import ag.tv.a24h.frame.ChannelNumber;
import ag.tv.a24h.frame.ProductFragment;
import ag.tv.a24h.frame.ProductSmallFragment;
import ag.tv.a24h.frame.SearchFragment;
import ag.tv.a24h.frame.SeekFragment;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Fragmets.BaseFragment;
import ag.tv.a24h.v3.Fragmets.TvArchivesFragment;
import ag.tv.a24h.v3.MenuFragment;
import ag.tv.a24h.v3.amedia.AmediaFragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.Serializable;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    public static final String TAG = MainActivity.class.getSimpleName();

    static {
        // Runs once when the class loads, before onCreate calls the native startMainThread from
        // this library.
        System.loadLibrary("receive");
    }

    /**
     * The number of milliseconds to wait after user interaction
     * before hiding the player controls.
     */
    private  int AUTO_HIDE_DELAY_MILLIS = 7000;

    /**
     * Delay between hiding the panels and showing the requested one.
     */
    private  int UI_ANIMATION_DELAY = 300;

    boolean bUse = false;
    /**
     * Views of the player overlay. showInner makes all of them visible in state 1, and hideAll
     * hides all but drawer_layout in every other state.
     */
    protected  static int[]    aControls = {
            R.id.Timer_fragment,
            R.id.drawer_layout,
            R.id.progress,
            R.id.buttons,
            R.id.timerViewFrag,
            R.id.seekBars,
            R.id.Channel_fragment,
            R.id.Guide_fragment
    };

    /**
     * Subset of the overlay that showInner also shows for the small product panel (state 7), so
     * the timer, channel and guide stay on screen beside it.
     */
    protected  static int[]    aControls2 = {
            R.id.Timer_fragment,
            R.id.timerViewFrag,
            R.id.Channel_fragment,
            R.id.Guide_fragment
    };


    protected View draw;
    /**
     * Looked up and set to GONE once in onCreate. hideAll calls methods on the panel views with no
     * null check, so the layout must contain each of these ids.
     */
    protected View  catalogFragment,SearchFragment,MainSelect,CategoryFragment,seekBars,ProductFragment,
            AmediaFragment,ProductSmallFragment;


    /**
     * Panel state: 0 nothing, 1 player controls, 2 catalog, 3 product, 4 category, 5 main select,
     * 6 search, 7 small product, 8 Amedia panel. show(n) sets n+1 for n from 1 to 7, and show(0)
     * sets 1.
     */
    private int bVisible = 1;



    /**
     * All three runnables post to this one Handler. hideAll and showInner read bVisible when they
     * run, not when posted, so the last show or hide before they fire decides what appears.
     */
    private final Handler mHideHandler = new Handler();
    /**
     * Auto-hide target. delayedHide schedules it, and show cancels it before switching panels.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Posted UI_ANIMATION_DELAY (300 ms) after hideAll, so the old panel is gone before the new
     * one animates in. hide() cancels it.
     */
    private final Runnable mShowMainRunnable = new Runnable() {
        @Override
        public void run() {
            showInner();
        }
    };

    /**
     * Posted with zero delay, so it still runs after the current key or broadcast has been
     * handled.
     */
    private final Runnable mHideMainRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            hideAll();
        }
    };


    /**
     * Filters on "event", the same action that action() sends, so commands from this activity come
     * back here too. For example, action("showCatalog", 2) ends in show(2).
     */
    private BroadcastReceiver mAction = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if (action == null) return;
            // A missing value reads as 0, so "showCatalog" without a value opens the player
            // controls.
            long value = intent.getLongExtra("value",0);
            switch(action){

                case "backState":
                    // onKeyDown reads this. Value 1 makes Back reopen the category panel instead
                    // of closing the current one.
                    backState = (int)value;break;

                case "hideCatalog":hide(); break;
                case "showCatalog":
                    // The value is a show() type: 0 controls, 1 catalog, 2 product, 3 category,
                    // and so on.
                    show((int)value);
                    break;
                case "showSettings":  {
                    // Broadcasts "pause" to the other "event" listeners before the settings screen
                    // opens.
                    action( "pause",0);
                    Intent myIntent = new Intent(MainActivity.this, SettingsActivity.class);
                    MainActivity.this.startActivity(myIntent);
                } break;

                case "hideControl":hide(); break;

                case "ClickVideo":  show(0); break;
                case "FocusVideo":
                    break;


                case "showPlayer":  show(0); break;
                case "showCurrentProduct": {
                    Log.i(TAG,"action:"+action+"  value:"+value);
                    // Redraws the current state first. If the product panel (3) is already active,
                    // show(2) is then skipped by its guard, so only the redraw happens.
                    showInner();
                    show( 2);
                }  break;
                case "restoreView":{
                    Log.i(TAG,  action+" value:"+value);
                     // The value is a restoreView state from 3 to 5.
                     restoreView(value);
                }
                break;

                // With ProductState empty, Back from the hidden state opens main select instead of
                // the product panel.
                case "clearProductPanel": ProductState = "";   break;
                case "showTopProduct":
                case "showArchiveProduct":
                case "showSearchProduct":
                    { ProductState ="showSearchProduct";

                    bVisible = 3;
                    showInner();

                } break;
            }
        }
    };



    static public native void startMainThread();



    /**
     * Set only through the "backState" broadcast, and read by onKeyDown.
     */
    protected int backState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        setContentView(R.layout.activity_main);

        // The native thread is started before the saved channel is looked up and played.
        startMainThread();
        // Last channel number from preferences, default 1. If DataMain has no channel for it,
        // nothing starts playing.
        int lastChannels = GlobalVar.GlobalVars().getPrefInt("channel",1);

        Channels cnl = DataMain.instanse().get(lastChannels);

        seekBars = findViewById(R.id.seekBars);

        if(cnl!=null) {
            cnl.playBack(0, this);
        }

        View decorView = getWindow().getDecorView();
        // Hide the status bar and the navigation bar.

        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        decorView.setSystemUiVisibility(uiOptions);
        draw= findViewById(R.id.drawer_layout);
        if(draw!=null){
            draw.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // Every panel starts GONE. The first one becomes visible through show(4) at the end of
        // onCreate.
        catalogFragment = findViewById(R.id.Catalog_fragment);
        if(catalogFragment !=null) catalogFragment.setVisibility(View.GONE);
        SearchFragment = findViewById(R.id.Search_fragment);
        if(SearchFragment !=null) SearchFragment.setVisibility(View.GONE);
        MainSelect = findViewById(R.id.MainSelect_fragment);
        if(MainSelect !=null) MainSelect.setVisibility(View.GONE);
        CategoryFragment = findViewById(R.id.Category_fragment);
        if(CategoryFragment !=null) CategoryFragment.setVisibility(View.GONE);

        ProductFragment = findViewById(R.id.Product_fragment);
        if(ProductFragment !=null) ProductFragment.setVisibility(View.GONE);

        AmediaFragment = findViewById(R.id.Amedia_fragment);
        if(AmediaFragment !=null) AmediaFragment.setVisibility(View.GONE);

        ProductSmallFragment = findViewById(R.id.Product_small_fragment);
        if(ProductSmallFragment !=null) ProductSmallFragment.setVisibility(View.GONE);

        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if(inputMethodManager!=null) inputMethodManager.hideSoftInputFromInputMethod(null,
                InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS );



        // show(4) sets bVisible to 5, posts hideAll, and animates main select in 300 ms later.
        show(4);

    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id){



            case R.id.action_settings: {
                Intent myIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(myIntent);
           }   break;

            case R.id.action_logout: {
                // Logout runs asynchronously, and the activity finishes only when its callback
                // returns.
                Access.logout(new JObject.LoaderOne() {
                    @Override
                    public void onLoad(Serializable result) {
                        finish();
                    }
                });
            }   break;

            case R.id.action_exit: {

                finish();
                return true;
           }
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Cancels any pending showInner so a panel requested just before does not reappear, then hides
     * everything including the overlay, because bVisible is 0 when hideAll runs.
     */
    private void hide() {
        bVisible=0;

        mHideHandler.removeCallbacks(mShowMainRunnable);
        // Schedule hiding of all panels
        mHideHandler.postDelayed(mHideMainRunnable, 0);
    }

    /**
     * Restarts the auto-hide timer. Each key pressed while the controls are shown moves the
     * deadline 7000 ms later.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Shows a panel directly, with no hideAll, delay or animation, and asks it to restore its
     * contents. States 3, 4 and 5 map to panels 4, 5 and 6, the same numbering as show(). Other
     * values are ignored.
     */
    protected void restoreView(long state) {
        Log.i(TAG,   "_restore:"+state);
        switch ((int)state)   {
            case 3:bVisible = 4;  CategoryFragment.setVisibility(View.VISIBLE);action("restoreCategory", 0); break;
            case 4:bVisible = 5; MainSelect.setVisibility(View.VISIBLE);action("restoreMain", 0); break;
            case 5:bVisible = 6; SearchFragment.setVisibility(View.VISIBLE);action("restoreSearch", 0); break;
        }


    }
    @SuppressLint("InlinedApi")
    private void show(int type) {
            // Hide the current panels, then show the requested one after a delay
            mHideHandler.removeCallbacks(mHideRunnable);
            switch (type)   {
                case 0:
                    bVisible=1;
                    mHideHandler.postDelayed(mHideMainRunnable, 0);
                    mHideHandler.postDelayed(mShowMainRunnable, UI_ANIMATION_DELAY);
                    delayedHide(AUTO_HIDE_DELAY_MILLIS); break;

                // Each guard makes a repeated request do nothing. For example, show(2) while
                // bVisible is 3 posts nothing and sends no second "RestoreProductList".
                case 1:if(bVisible!=2) { bVisible=2;mHideHandler.postDelayed(mHideMainRunnable, 0); mHideHandler.postDelayed(mShowMainRunnable, UI_ANIMATION_DELAY);}  break;
                case 2:if(bVisible!=3) { bVisible=3; mHideHandler.postDelayed(mHideMainRunnable, 0); mHideHandler.postDelayed(mShowMainRunnable, UI_ANIMATION_DELAY);}break;
                case 3:if(bVisible!=4) { bVisible=4; mHideHandler.postDelayed(mHideMainRunnable, 0);  mHideHandler.postDelayed(mShowMainRunnable, UI_ANIMATION_DELAY);}  break;
                case 4:if(bVisible!=5) { bVisible=5; mHideHandler.postDelayed(mHideMainRunnable, 0);  mHideHandler.postDelayed(mShowMainRunnable, UI_ANIMATION_DELAY);}  break;
                case 5:if(bVisible!=6) { bVisible=6; mHideHandler.postDelayed(mHideMainRunnable, 0);    mHideHandler.postDelayed(mShowMainRunnable, UI_ANIMATION_DELAY);}break;
                case 6:if(bVisible!=7) { bVisible=7; mHideHandler.postDelayed(mHideMainRunnable, 0);  mHideHandler.postDelayed(mShowMainRunnable, UI_ANIMATION_DELAY);}  break;
                case 7:if(bVisible!=8) { bVisible=8; mHideHandler.postDelayed(mHideMainRunnable, 0);   mHideHandler.postDelayed(mShowMainRunnable, UI_ANIMATION_DELAY);} break;
            }



    }

    /**
     * Set by the three "show...Product" broadcasts and cleared by "clearProductPanel". Back uses
     * it to choose a panel when nothing is shown.
     */
    protected String ProductState = "";

    /**
     * Makes the panel for bVisible visible with the enter animation, or shows the whole overlay
     * for state 1 and focuses the seek bar. It then broadcasts the panel's refresh command. For
     * state 0 it changes no visibility.
     */
    protected void showInner() {
        View v=null;

        if (bVisible == 2) {
            v = catalogFragment;

        }

        if (bVisible == 3) {
            v = ProductFragment;
        }

        if (bVisible == 4) {
            v =  CategoryFragment;
        }

        if (bVisible == 5) {
            v = MainSelect;
        }

        if (bVisible == 6) {
            v = SearchFragment;
        }
        if (bVisible == 7) {
            v = ProductSmallFragment;
        }

        if (bVisible == 8) {
            v = AmediaFragment;
        }

        if(bVisible!=1){
             if(v!=null) {
                 v.setVisibility(View.VISIBLE);
                 Animation anim = AnimationUtils.loadAnimation(this, R.anim.enter);
                 v.startAnimation(anim);
             }


        }else {
            for (int id : aControls)  {
                View view =  findViewById(id);
                if(view!=null) view.setVisibility(View.VISIBLE);

            }
            if(seekBars!=null) {

                seekBars.requestFocus();
            }
        }

        // State 7 adds the timer, channel and guide views on top of the small product panel.
        if(bVisible==7){
            for (int id : aControls2)  {
                View view =  findViewById(id);
                if(view!=null) view.setVisibility(View.VISIBLE);

            }
        }




        // For states 3 and 7, the value is the fragment container id, so listeners know which
        // product list to restore.
        switch (bVisible)   {
            case 2:  action( "updatePanel",0); break;
            case 3:  action("RestoreProductList",R.id.Product_fragment); break;
            case 4:  action( "showCategory",0); break;
            case 5:  action( "showMain",0); break;
            case 6:  action( "showSearch",0); break;
            case 7:action("RestoreProductList",R.id.Product_small_fragment);break;
            case 8:{
                // The cast requires the Amedia_fragment view to implement Common.
                Common fragment =((Common)AmediaFragment);fragment.focus();
            }break;
        }
    }

    /**
     * Hides every panel except the one for bVisible. For states 0 and 2 to 8 it also hides the
     * overlay, except drawer_layout. For state 1 it leaves the overlay as it is.
     */
    protected void hideAll() {

        if (bVisible != 2) {
            catalogFragment.setVisibility(View.GONE);
        }


        if (bVisible != 3) {
            // "hideProduct" is broadcast only if the panel was actually visible, so repeated
            // hideAll calls do not send it again.
            boolean b = ProductFragment.getVisibility() == View.VISIBLE;
            ProductFragment.setVisibility(View.GONE);
            if(b){
                action("hideProduct", 0);
            }
        }

        if (bVisible != 4  ) {
            CategoryFragment.setVisibility(View.GONE);
        }


        if (bVisible != 5  ) {
            MainSelect.setVisibility(View.GONE);
        }

        if (bVisible != 6  ) {
            SearchFragment.setVisibility(View.GONE);
        }
        if (bVisible != 7 ) {
            boolean b = ProductSmallFragment.getVisibility()==View.VISIBLE;
            ProductSmallFragment.setVisibility(View.GONE);
            if(b){
                action( "hideProduct",0);
             }
        }

        if (bVisible != 8  ) {
            AmediaFragment.setVisibility(View.GONE);
        }

        Log.i(TAG,"mHideMainRunnable "+bVisible);

        if(bVisible!=1){
            for (int id : aControls)  {
                View view =  findViewById(id);
                if(view!=null&&id!=R.id.drawer_layout) view.setVisibility(View.GONE);

            }

        }



    }


    /**
     * Sends the "event" broadcast that panels and mAction listen for. A negative value leaves out
     * the extra, so receivers read their default.
     */
    protected void action(String action, long newVal){
        Log.i(TAG,"send:"+action+" val:"+newVal);
        Intent intent = new Intent("event");
        intent.putExtra("action", action);
        if(newVal>=0)
            intent.putExtra("value", newVal);
        sendBroadcast(intent);
    }
    /**
     * Same as action but on "mainEvent", which this class does not register for.
     */
    protected void actionMain(String action, long newVal){
        Log.i(TAG,"send:"+action+" val:"+newVal);
        Intent intent = new Intent("mainEvent");
        intent.putExtra("action", action);
        if(newVal>=0)
            intent.putExtra("value", newVal);
        sendBroadcast(intent);
    }

    /**
     * Routes a key in this order: system keys and key-up events go to the default handling; then
     * focused Common ancestors; then this activity's shortcuts; then fragments of the visible
     * panel; then hidden-state defaults; and last super, which calls onKeyDown.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){

        boolean res = false;
        Log.i(TAG, "dispatchKeyEvent keyCode: "+event.getKeyCode());

        int[] aSys = {KeyEvent.KEYCODE_UNKNOWN, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_MENU};
        int keyCode = event.getKeyCode();

        if(draw!=null){
            // Full-screen flags are reapplied on every key if anything has changed them.
            if(draw.getWindowSystemUiVisibility() !=1540) {
                draw.setSystemUiVisibility(1540);
            }
        }


        // Volume, mute, menu and unknown keys skip all custom routing.
        for( int sysKey:aSys){
            if(sysKey==keyCode){
                res = super.dispatchKeyEvent(event);
                return res;
            }
        }
        // Only key-down events are routed, so a key press is not handled twice.
        if(event.getAction() !=KeyEvent.ACTION_DOWN){
            res = super.dispatchKeyEvent(event);
            return res;
        }

        // Let the enclosing Common views of the focused view handle the key first
        View view = getCurrentFocus();
        // Offers the key to each Common ancestor of the focused view, nearest first, and stops at
        // the first one that consumes it.
        if(view!=null) {
            do {
                view = (View) view.getParent();
                if (view == null) break;
                if (view instanceof Common) {
                    res = view.dispatchKeyEvent(event);
                    if (res) break;
                }
                // Stops at the top of the hierarchy, where the parent is no longer a View.
                if (!(view.getParent() instanceof View)) break;
            } while (true);
        }
        if(!res) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_INFO:
                    // Goes through the broadcast loop: mAction receives "showCatalog" 2 and calls
                    // show(2), which opens the product panel.
                    action("showCatalog", 2);
                    res = true;
                    break;

                case KeyEvent.KEYCODE_GUIDE:
                    // hide() posts hideAll, and show(1) then sets bVisible to 2 before any
                    // runnable runs. Both queued hideAll calls therefore keep the catalog, and
                    // showInner animates it in.
                    hide();
                    show( 1);
                    res = true;
                    break;

                case 84: {
                    res = true;
                    // show(5) opens the search panel (state 6).
                    show(5);
                }
                break;



                case 85: {
                    res = true;
                    action("togglePlay", 0);
                }
                break;

                case KeyEvent.KEYCODE_DPAD_UP: {
                    // Up opens the catalog only when nothing is shown. Otherwise it falls through
                    // to the panel's fragments.
                    if (bVisible == 0) {
                       action("showCatalog", 1);
                       res = true;
                    }
                }
                break;

                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    if (bVisible == 0) {
                        res = true;
                        // show(6) opens the small product panel (state 7).
                        show(6);
                    }
                }
                break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    System.exit(0);

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND: {
                    res = true;
                    action("prevGuide", 0);
                }
                break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                    res = true;
                    action("nextGuide", 0);
                }
                break;
            }
            View focusView = getCurrentFocus();



            // An unhandled key on a plain VideoView moves focus to the seek bar, so the next key
            // reaches the controls. The check compares the exact class name, so subclasses do not
            // match.
            if((!res)&&(focusView!=null)&&(String.valueOf(focusView.getClass()).equals("class android.widget.VideoView"))){
                seekBars.requestFocus();
            }


            // Any key-down while the controls are shown restarts the 7000 ms auto-hide.
            if (bVisible == 1)
                delayedHide(AUTO_HIDE_DELAY_MILLIS);


            if (!res) {
                // Offers the key to the Common fragments that are not BaseFragment. Panel-specific
                // fragments get it only while their panel is active: CatalogFragment in 2,
                // SearchFragment in 6, TvArchivesFragment in 4, ProductFragment in 3, MenuFragment
                // in 5, ProductSmallFragment in 7, SeekFragment in 1. ChannelNumber gets it only
                // while bVisible is 2 or less, and AmediaFragment never. In states 3, 4, 5 and 7,
                // only the panel's own class passes.
                FragmentManager fragmentManager = getSupportFragmentManager();
                List<Fragment> fragList = fragmentManager.getFragments();
                if (!res) {
                    // Pass the key to the fragments that belong to the visible panel
                    for (Fragment fragment : fragList) {
                        if (fragment instanceof Common &&
                                !(fragment instanceof BaseFragment)
                                && !(bVisible!=2&&fragment.getClass()==CatalogFragment.class)
                                && !(bVisible!=6&&fragment.getClass()==SearchFragment.class)
                                &&!( bVisible==4&&fragment.getClass()!=TvArchivesFragment.class)
                                &&!( bVisible!=4&&fragment.getClass()==TvArchivesFragment.class)
                                &&!(bVisible>2 &&fragment.getClass()==ChannelNumber.class)
                                &&!(bVisible!=1 &&fragment.getClass()==SeekFragment.class)
                                &&!(bVisible==3 &&fragment.getClass()!=ProductFragment.class)
                                &&!(bVisible!=3 &&fragment.getClass()==ProductFragment.class)
                                &&!(bVisible==5 &&fragment.getClass()!=MenuFragment.class)
                                &&!(bVisible!=5 &&fragment.getClass()==MenuFragment.class)
                                &&!(bVisible==7&&fragment.getClass()!=ProductSmallFragment.class)
                                &&!(bVisible!=7&&fragment.getClass()==ProductSmallFragment.class)
                                &&!(fragment.getClass()==AmediaFragment.class)
                        ) {
                            res = ((Common) fragment).dispatchKeyEvent(event);

                            if (res) break;
                        }
                    }
                }
            }



            if (!res) {
                // Enter or center from the hidden state opens the controls through the
                // "showCatalog" 0 broadcast.
                if (66 == keyCode||23==keyCode) {
                    if(bVisible==0){
                        action("showCatalog", 0 );
                        return true;
                    }
                }
                Log.i(TAG, "SHOW:"+bVisible);
                // Any other key from the hidden state opens the controls and is consumed. Codes 4
                // and 111 are left out so they reach super and then onKeyDown.
                if ((4 != keyCode&&111 != keyCode)&&bVisible ==0) {
                    if (!bUse) {

                        bUse = true;
                    }
                    show (0);
                    return true;
                }

                if (bVisible == 1)
                    delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }

            if (!res) {
                // Unhandled key-downs reach onKeyDown through the default dispatch.
                res = super.dispatchKeyEvent(event);
            }
        }
        return res;

    }
    @Override
    public void onResume() {
        super.onResume();

        // Shared helpers are pointed at this activity again on every resume, not only on create.
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported, so only this app's own broadcasts reach mAction.
            registerReceiver(mAction, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mAction, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }

        // Sent after registration, so the panels are told the screen is active again.
        action("restart",0);

        if(draw!=null)
            draw.setSystemUiVisibility(    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);

        View decorView = getWindow().getDecorView();
        // Hide the status bar and the navigation bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Broadcasts sent while paused are not handled
        // here.
        unregisterReceiver(mAction);

    }

    /**
     * Reached only for keys that dispatchKeyEvent passes to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.i(TAG,"keyCode: " + keyCode +" Visible:"+bVisible);
        boolean res = false;
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                res = true;
                switch (backState){
                    case  1:
                        action("showCatalog", 3);
                        // Along with reopening the category panel, broadcasts "restore" on
                        // "mainEvent" with value 1.
                        actionMain("restore",backState);
                        break;

                    default:{
                        Log.i(TAG,"BACK!!"+bVisible);

                        // When nothing is shown, Back reopens a panel: the product panel if
                        // ProductState is set, otherwise main select.
                        if(bVisible==0){
                            Log.i(TAG,"BACK!!"+bVisible+" ProductState:"+ProductState);
                            if(ProductState.equals("")) {
                                show(4);
                            }
                            else {
                                show(2);
                            }


                            break;

                        }
                        Log.i(TAG,"HIDE:"+bVisible+" ProductState:");
                        if(bVisible==4||bVisible==6){

                            // hideAll runs now with the old state, and show(4) then moves to main
                            // select. For example, from search (6) the queued hideAll, which runs
                            // with bVisible 5, removes search, and main select animates in after
                            // 300 ms.
                            hideAll();
                            show(4);

                        }else{
                            // bVisible is saved because hide() sets it to 0.
                            int tmp = bVisible;
                            hide();
                            if(tmp==2){
                                // After the catalog closes, the current guide's id is broadcast as
                                // "search_view_guides".
                                Guide mGuide = DataMain.instanse().getGuide();
                                if(mGuide!=null){
                                    Log.i(TAG, "view_guides:" + mGuide.getId() + "  ");
                                    action("search_view_guides", mGuide.getId());
                                }
                            }
                        }
                        break;
                    }
                }

                break;

            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_PROG_RED:
                // Menu and the red key show the focused view's class name in a toast and are
                // always consumed.
                View vw = getCurrentFocus();
                if (vw != null)
                    Toast.makeText(getBaseContext(), "" + String.valueOf(vw.getClass()) + " has focus ", Toast.LENGTH_SHORT).show();
                res = true;
                break;


        }

        return res;

    }

}
