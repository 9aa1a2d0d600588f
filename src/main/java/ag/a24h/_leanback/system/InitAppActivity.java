package ag.a24h._leanback.system;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.Managers.UpdateManager;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.DataMain;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * Start screen of the leanback build: the splash with a line of load info while the data of the
 * profile loads, then the main activity (ActivityManager.getMainActivity()) with the intent's
 * action and deep link. Old-style intent actions (CHANNEL, VIDEO, HOME, PROFILE_TYPE...) are
 * handled by DeepLinkManger.handleIntentResOlds.
 */
public class InitAppActivity extends EventsActivity {
    protected static final String TAG = InitAppActivity.class.getSimpleName();

    protected View splash;
    protected TextView loadInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leanback_init);
        splash = findViewById(R.id.splash);
        loadInfo = findViewById(R.id.loadInfo);
        if (!DeepLinkManger.handleIntentResOlds(getIntent(), this))
            startWithProfile();
    }

    public TextView getLoadInfo() {
        return loadInfo;
    }

    public View getSplash() {
        return splash;
    }

    /**
     * Loads the data of the current profile and starts; without a profile the profile screen
     * opens.
     */
    public void startWithProfile() {
        Log.i(TAG, "startWithProfile: " + (Profiles.current != null));
        if (Profiles.current == null) {
            startActivity(new Intent(this, ActivityManager.profileActivity));
            finish();
            return;
        }
        loadInfo.setVisibility(View.VISIBLE);
        loadInfo.setText(R.string.loading_start);
        DataMain.instance().load(new DataMain.Loader() {
            @Override
            public void onLoad() {
                start();
            }

            @Override
            public void onInfo(String info) {
                loadInfo.setText(info);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4);
            }
        });
    }

    /**
     * Makes the profile current, loads its data and starts.
     */
    public void profile(Profiles profile) {
        Log.i(TAG, "profile: " + profile.id);
        profile.setProfile(new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles item) {
                Profiles.current = item;
                GlobalDataLoader.getInstance().start(DataLoader.TaskType.none, new DataLoader.Loader() {
                    @Override
                    public void onLoad() {
                        start();
                    }

                    @Override
                    public void onInfo(String info) {
                        loadInfo.setVisibility(View.VISIBLE);
                        loadInfo.setText(info);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        GlobalVar.GlobalVars().error(message, 2);
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4);
            }
        });
    }

    /**
     * Opens the main activity with this intent's action and deep link.
     */
    public void start() {
        Intent intent = new Intent(this, ActivityManager.getMainActivity());
        intent.setAction(getIntent().getAction());
        intent.setData(getIntent().getData());
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();
    }

    /**
     * Looks for a new version of the app (force 1: asked by the UPDATE intent) and starts when
     * there is none or it is declined.
     */
    public void checkUpdate(int force) {
        Log.i(TAG, "checkUpdate: " + force);
        UpdateManager.check("need_update", this, force != 0, this::startWithProfile);
    }
}
