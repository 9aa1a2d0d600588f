package ag.a24h._leanback.system;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.Managers.UpdateManager;
import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.system.ActivityManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Start screen of the leanback build: the splash with a line of load info while the data of the
 * profile loads, then the main activity (ActivityManager.getMainActivity()) with the intent's
 * action and deep link. Old-style intent actions (CHANNEL, VIDEO, HOME, PROFILE_TYPE...) are
 * handled by DeepLinkManger.handleIntentResOlds. In a new process the launcher's start signs the
 * stored device in first.
 */
public class InitAppActivity extends EventsActivity {
    protected static final String TAG = InitAppActivity.class.getSimpleName();

    /**
     * The DeepLinkManger task that each launch action of the manifest stands for; the link's last
     * number is its id (UPDATE, PROFILE_TYPE and PREVIEW are handled here, VIDEOPLAY carries its
     * content link).
     */
    protected static final Map<String, String> TASKS = new HashMap<>();

    static {
        String[] pairs = {"CATALOG", "catalog", "SEARCH", "search", "PACKET", "packet", "SETTINGS", "settings", "SCHEDULE", "epg",
                "CONTENT", "content", "VIDEO", "video", "CHANNEL", "channels", "HOME", "home", "NOTIFICATION", "notification"};
        for (int i = 0; i < pairs.length; i += 2)
            TASKS.put(pairs[i], pairs[i + 1]);
    }

    protected View splash;
    protected TextView loadInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leanback_init);
        splash = findViewById(R.id.splash);
        loadInfo = findViewById(R.id.loadInfo);
        if (!Auth.isAuth()) {
            // a new process: the launcher's start signs the stored device in (or asks the login), then goes on with this start
            startActivity(new Intent(this, ActivityManager.startActivity).putExtra("next", new Intent(getIntent())));
            finish();
            return;
        }
        restoreProfile(() -> {
            // with no profile current, the start goes through the profile choice (PROFILE_TYPE makes its own)
            if (Profiles.current == null && !"PROFILE_TYPE".equals(getIntent().getAction()) || !DeepLinkManger.handleIntentResOlds(getIntent(), this))
                startWithProfile();
        });
    }

    /**
     * Loads the profiles (PROFILE_TYPE looks its type up in them) and, with none current, makes
     * the saved last_profile current, as the HOME action does.
     */
    protected void restoreProfile(Runnable next) {
        String profileId = GlobalVar.GlobalVars().getPrefStr("last_profile", "");
        if (Profiles.current != null && !"PROFILE_TYPE".equals(getIntent().getAction())) {
            next.run();
            return;
        }
        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] result) {
                for (Profiles profile : result)
                    if (Profiles.current == null && profile.id.equals(profileId))
                        Profiles.current = profile;
                next.run();
            }

            @Override
            public void onError(int code, Message message) {
                new Handler().postDelayed(() -> restoreProfile(next), 1000);
            }
        });
    }

    @Override
    public void call(String action, long item, JObject object) {
        super.call(action, item, object);
        if ("check_update".equals(action))
            checkUpdate((int) item);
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
            // once a profile is chosen, this start goes on with the link it was given
            Intent next = new Intent(getIntent()).setClass(this, InitAppActivity.class);
            startActivity(new Intent(this, ActivityManager.profileActivity).putExtra("next", next));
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
        String task = TASKS.get(getIntent().getAction());
        Uri data = getIntent().getData();
        // Android's search appends a row's id encoded (content%2F1): the link goes on with its path decoded
        if (data != null)
            data = data.buildUpon().encodedPath(data.getPath()).build();
        intent.setData(data);
        List<String> path = data == null ? Collections.emptyList() : data.getPathSegments();
        if (task != null && (path.isEmpty() || !task.equals(path.get(0)))) {
            String last = data == null ? null : data.getLastPathSegment();
            intent.setData(Uri.parse("content://" + getPackageName() + "/" + task + "/" + (last != null && last.matches("\\d+") ? last : "0")));
        }
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == UpdateManager.UPDATE_CODE)
            UpdateManager.onRequestPermissionsResult(permissions, grantResults, this, this::startWithProfile);
    }

    /**
     * Looks for a new version of the app (force 1: asked by the UPDATE intent) and starts when
     * there is none or it is declined.
     */
    public void checkUpdate(int force) {
        Log.i(TAG, "checkUpdate: " + force);
        UpdateManager.check("need_update", this, force == 0, this::startWithProfile);
    }
}
