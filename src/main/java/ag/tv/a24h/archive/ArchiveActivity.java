/*
 * Full-screen archive screen that shows a catalog fragment beside a slide-in menu and is driven by
 * broadcasts. While resumed, it listens for archiveEvent intents and routes their action and value
 * through onEvent. That can close the screen, swap the catalog fragment, or slide the menu in or
 * out by animating its left margin. Key events go first to the nearest ancestor of the focused
 * view that implements Common, and only then to the default activity handling. onCreate must run
 * before the menu methods, since they read mMenu.
 */
package ag.tv.a24h.archive;

import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.tv.a24h.R;
import ag.tv.a24h.archive.fragment.ShelphFragment;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.Manifest;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public class ArchiveActivity extends AppCompatActivity{
    public static final String TAG = ArchiveActivity.class.getSimpleName();
    protected View mMenu;
    protected View draw;
    ValueAnimator va;
    /**
     * Unpacks the action string and the long value, 0 when absent, from each archiveEvent
     * broadcast.
     */
    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            long value = intent.getLongExtra("value", 0);
            onEvent(action, value, intent);
        }
    };
    protected int mMenuWidth=0;
    /**
     * Replaces the content of GenreContentView with a new ShelphFragment for the given id; commit
     * schedules the transaction rather than running it at once.
     */
    protected void showCatalog(long id){
        ShelphFragment itm=ShelphFragment.newInstance(id);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.GenreContentView, itm);

        fragmentTransaction.commit();

    }

    /**
     * The action must be non-null, because switching on a null String throws NullPointerException.
     * For "keyFunction", D-pad right opens the menu.
     */
    protected void onEvent(String action, long newVal, Intent intent) {
        switch (action) {
            case "exit" :
                finish();
                break;
            case "catalog" :
                Log.i(TAG, " catalog:"+newVal);
                showCatalog(newVal);
                break;
            case "keyFunction" :
                // Any other key code under keyFunction is ignored.
                switch ((int)newVal){
                    case KeyEvent.KEYCODE_DPAD_RIGHT :
                        showMenu();
                        break;
                }
                break;
            case "product_preview":
                hideMenu();
                break;

        }
    }

    /**
     * Runs only when the menu is fully shown (left margin 0). It animates a value from 0 to twice
     * mMenuWidth, 540 with the 270 set in onCreate, over 500 ms. It sets the left margin to minus
     * the scaled value, pushing the menu off to the left, and returns whether an animation
     * started.
     */
    protected boolean hideMenu(){
        boolean result=false;
        if(((ViewGroup.MarginLayoutParams)mMenu.getLayoutParams()).leftMargin==0 ){
            final int width=((ViewGroup.MarginLayoutParams)mMenu.getLayoutParams()).leftMargin;
            Log.i(TAG, "MenuWidth"+mMenuWidth);
            va=ValueAnimator.ofInt(width, mMenuWidth*2);
            va.setDuration(500);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    if(mMenu.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
                        ((ViewGroup.MarginLayoutParams)mMenu.getLayoutParams()).leftMargin =-GlobalVar.scaleVal(value);
                    }
                    mMenu.requestLayout();


                }
            });
            va.start();
            result=true;
        }
        return result;
    }
    /**
     * Runs only when the menu is off-screen (negative left margin). The value animates from
     * mMenuWidth, 270, down to 0, so the margin ends at 0; then focus moves into the menu and
     * selectMenu is sent. Returns false when the menu is already shown.
     */
    protected boolean showMenu(){
        boolean result=false;
        if(((ViewGroup.MarginLayoutParams)mMenu.getLayoutParams()).leftMargin<0 ){
            ValueAnimator va = ValueAnimator.ofInt(mMenuWidth, 0);
            va.setDuration(500);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    if(mMenu.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
                        ((ViewGroup.MarginLayoutParams)mMenu.getLayoutParams()).leftMargin =-GlobalVar.scaleVal(value);
                    }
                    mMenu.requestLayout();
                }
            });
            va.start();
            mMenu.requestFocus();
            action("selectMenu", 0);

            result= true;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        setContentView(R.layout.activity_arhive);
        mMenu=findViewById(R.id.arcGenre);
        mMenuWidth=270;
        draw=findViewById(R.id.ArchiveView);
        draw.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        findViewById(R.id.ArchiveView).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "focus:"+v.getId()+" hasFocus:"+hasFocus);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers this activity with the shared holders each time it comes back to the front.
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        draw.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        // Hide both the navigation bar and the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        // From Android 13 the RECEIVER_NOT_EXPORTED flag is passed; on earlier versions the
        // receiver is guarded by an app permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mEvents, new IntentFilter("archiveEvent"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mEvents, new IntentFilter("archiveEvent"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws, so the two calls must stay in matching lifecycle methods.
        unregisterReceiver(mEvents);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result=false;
        boolean res=false;
        int keyCode=event.getKeyCode();
        switch (keyCode){
            // BACK opens the hidden menu and consumes the key; if the menu is already shown, it
            // falls through to the default branch.
            case KeyEvent.KEYCODE_BACK:
                if (showMenu()){
                    result=true;
                    break;
                }
            default:
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.getFragments();
                // pass the key to the nearest parent of the focused view that handles keys itself
                View vw=getCurrentFocus();
                // Climbs from the focused view, and the first ancestor implementing Common gets
                // the event. Ancestors that don't are skipped while they have a View parent, and
                // the climb stops at the top view or after the first Common ancestor. Example:
                // with focus on a row inside the vertical list, the event reaches the list's
                // dispatchKeyEvent.
                while(vw!=null){
                    vw=(View)vw.getParent();
                    if(vw!=null){
                        if(vw instanceof Common){
                            res=vw.dispatchKeyEvent(event);
                        }else if(vw.getParent() instanceof View){
                            continue;
                        }
                    }
                    break;
                }
                // When no Common ancestor handled the key, the activity's default dispatch handles
                // it.
                result=res? res : super.dispatchKeyEvent(event);
                break;
        }
        return  result;
    }
    /**
     * Forwards the action and value to GlobalVar's actionArchive.
     */
    protected void action(String action, long newVal){
        GlobalVar.GlobalVars().actionArchive(action, newVal);
    }
}
