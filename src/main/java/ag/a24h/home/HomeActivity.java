package ag.a24h.home;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

/**
 * The main screen after login and profile choice (InitAppActivity starts it, PlayActivity goes
 * back to it with the "start" action). It hosts the home rows of ScrollFragment (HomeAdapter with
 * the wraper rows: promos, channels, history, videos, programmes), whose cards open what they
 * name through BaseFragment. The channels (DataMain) are loaded first, since the channel rows and
 * playback look channels up there. A "video" extra (the deep-link id InitAppActivity passes with
 * "start") opens that video once the rows are up.
 */
public class HomeActivity extends EventsActivity {
    private static final String TAG = HomeActivity.class.getSimpleName();

    private ProgressBar pbLoading;
    private ScrollFragment homeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        pbLoading = findViewById(R.id.pbLoading);

        Metrics.page("home", String.valueOf(init_count++));
        // A filter card (BaseFragment.showFilter) finds its browser by the programme and video filter trees.
        Program.filters25(null);
        Video.filters(null);

        if (DataMain.instance().getLoadMetaData()) {
            showHome();
        } else {
            pbLoading.setVisibility(View.VISIBLE);
            DataMain.instance().load(new DataMain.Loader() {
                @Override
                public void onLoad() {
                    showHome();
                }

                @Override
                public void onInfo(String info) {
                    Log.i(TAG, "load:" + info);
                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().error(message, Message.errorAPIConnect);
                    showHome();
                }
            });
        }
    }

    private void showHome() {
        if (isFinishing() || isDestroyed())
            return;
        pbLoading.setVisibility(View.GONE);
        if (homeFragment == null) {
            homeFragment = new ScrollFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.home_rows, homeFragment).commitAllowingStateLoss();
        }

        long video = getIntent().getLongExtra("video", 0);
        if ("start".equals(getIntent().getAction()) && video != 0) {
            // Only once: a later return to this screen must not open it again.
            getIntent().removeExtra("video");
            Log.i(TAG, "start video:" + video);
            new Handler().post(() -> homeFragment.showVideo(video));
        }
    }

    @Override
    public void call(String event, long code, JObject obj) {
        super.call(event, code, obj);
        switch (event) {
            case "pbLoading":
                pbLoading.setVisibility(code == 1 ? View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Metrics.back("home", String.valueOf(init_count++));
        super.onActivityResult(requestCode, resultCode, data);
        // Watching may have changed the history and recommendation rows.
        action("partUpdate", 0);
    }
}
