/*
 * Shows the profile selection screen: onCreate inflates the layout, hides the splash view, places
 * a ProfileFragment in MainView and fills the top text with the app version, network address and
 * provider name. Named events arriving through call switch between the profile list and the
 * profile-type fragment, start the app or finish the activity. Keys go first to visible focused
 * Common views, then to attached Base24hFragment instances, then to default handling.
 */
package ag.a24h.pages;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.login.ProfileFragment;
import ag.a24h.v4.login.ProfileTypeFragment;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class ProfileActivity extends InitAppActivity {
    /**
     * Set once the superclass onCreate has run, so the delayed retry after a memory or inflate
     * failure does not call it a second time.
     */
    private boolean isCreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            if (!isCreate)
                super.onCreate(savedInstanceState);
            isCreate = true;
            // Reports the current init_count and then increments it; onActivityResult reports and
            // then decrements, so starting at 0 this sends 0 and leaves 1, and a later result
            // sends 1 and returns to 0.
            Metrics.page("profile", String.valueOf(init_count++));

            setContentView(R.layout.activity_profile);

            splash = findViewById(R.id.splash);
            splash.setVisibility(View.GONE);

            startProfile();

            mVersion = findViewById(R.id.versionTop);
            mVersion.setText(getString(R.string.login_app_info, a24hApplication.version(), getString(R.string.emptyIP), ""));
            if (Users.network != null) {
                mVersion.setText(getString(R.string.login_app_info, a24hApplication.version(), Users.network.remote, (Users.network.provider != null ? Users.network.provider.name : "")));
            } else
                mVersion.setText(getString(R.string.login_app_info, a24hApplication.version(), getString(R.string.emptyIP), ""));
        }catch (OutOfMemoryError | InflateException e) {
            // Retry creation after releasing memory
            freeMemory();
            // Retries the whole creation one second later; each new failure schedules another
            // retry.
            new Handler().postDelayed(() -> onCreate(savedInstanceState), 1000);
        }

    }

    private void startProfile() {
        try {
            ProfileFragment loginFragment = new ProfileFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.MainView, loginFragment).commitAllowingStateLoss();
            // The replace is only queued, so loadMain is called before the transaction has
            // necessarily executed.
            loginFragment.loadMain();
        }catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter keys skip the custom routing and reach the default dispatch, even while loading.
        if (GlobalVar.isEnter(event))
                return super.dispatchKeyEvent(event);

        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
        // While data is loading, every other key is consumed and dropped.
        if (DataMain.isLoading() )
            return true;
        boolean keyHandlered = false, exists;

        View currentFocused = getCurrentFocus();
        if (currentFocused != null)
            do {
                // A Common view is offered the key only if no ancestor up to the root is GONE; a
                // focused view inside a hidden panel is skipped and the walk goes on to its
                // parents.
                if (currentFocused instanceof Common) {
                    exists = true;
                    View view_vis = currentFocused;
                    do {
                        view_vis = (View) view_vis.getParent();
                        if (view_vis != null) {
                            if (view_vis.getVisibility() == View.GONE) {
                                exists = false;
                                break;
                            }
                            if (!(view_vis.getParent() instanceof View))
                                break;
                        } else
                            break;
                    } while (true);

                    if (exists) {
                        keyHandlered = currentFocused.dispatchKeyEvent(event);
                        if (keyHandlered)
                            break;
                    }
                }
                // Climbs one parent per pass, stopping at the first Common view that handles the
                // key or when the parent is not a View.
                if (currentFocused.getParent() instanceof View)
                    currentFocused = (View) currentFocused.getParent();
                else
                    break;
            } while (currentFocused != null);

        // Fragments are tried in manager order until one handles the key; each Base24hFragment is
        // cast to Common, so one that is not a Common throws here.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            if (fragment instanceof Base24hFragment) {
                if (!keyHandlered)
                    keyHandlered = ((Common) fragment).dispatchKeyEvent(event);
            }

        if (!keyHandlered)
            return super.dispatchKeyEvent(event);
        else
            return true;
    }

    @Override
    public void call(String method, long id, JObject obj) {
        super.call(method, id, obj);
        switch (method) {
            case "start":
                if (splash!= null)
                    splash.setVisibility(View.VISIBLE);
                start();
                break;
            case "exitApp":
                finish();
                break;
            case "addNewProfile":
                createProfile();
                break;
            case "startApplication":
                startApplication();
                break;
            case "ExitCreateProfile":
                // Clears the error shown under code 4 before the profile list replaces the
                // profile-type screen.
                GlobalVar.GlobalVars().hideError(4);
                startProfile();
                break;
        }
    }

    private void createProfile() {
        ProfileTypeFragment loginFragment = new ProfileTypeFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Uses commit rather than commitAllowingStateLoss, so this throws if the activity state is
        // already saved.
        ft.replace(R.id.MainView, loginFragment).commit();
        View mView = findViewById(R.id.MainView);
        // MainView margins are zeroed for the profile-type screen and are not restored when
        // startProfile returns to the list.
        if (mView.getLayoutParams() instanceof  ViewGroup.MarginLayoutParams){
            ((ViewGroup.MarginLayoutParams)mView.getLayoutParams()).setMargins(0, 0, 0, 0);
            mView.requestLayout();
        }
        loginFragment.load();
    }

    @Override
    protected void startApplication() {
        // Refreshes application data before the superclass starts the app.
        GlobalVar.GlobalVars().app().updateApplication();
        super.startApplication();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Metrics.back("profile", String.valueOf(init_count--));
        super.onActivityResult(requestCode, resultCode, data);
    }


}
