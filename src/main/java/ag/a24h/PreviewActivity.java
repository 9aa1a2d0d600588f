/*
 * Reads a programme id from the data uri, loads the programme, and shows its title, description
 * and picture. It then loads the channel data of DataMain. On error it goes on anyway. After that
 * it asks for the programme's airings, picks the one that started last among those the archive
 * still holds, makes it the guide point and plays it back through the VideoEXO fragment. pbLoading
 * stays visible from the first request until the schedule answers, and it also follows the
 * "pbLoading" actions. Both the back key and "open the app" send "stop" to the player before the
 * activity finishes.
 */
package ag.a24h;

import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.player.VideoEXO;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.system.ImageShow;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A programme picked in the launcher's recommendation row (PREVIEW action, data
 * content://&lt;package&gt;/program/&lt;id&gt;, see UpdateRecommendationsService). Shows the programme's
 * card, plays its latest airing that the archive still holds, and offers to open the app through
 * ActivityLogin.
 */
public class PreviewActivity extends EventsActivity {
    private static final String TAG = PreviewActivity.class.getSimpleName();

    /**
     * The start screen of the app that "open the app" launches; each build sets its own
     * (ag.tv.a24h.a24hApplication sets TvLoginActivity).
     */
    public static Class<?> ActivityLogin = Login2Activity.class;

    private ProgressBar pbLoading;
    /**
     * Set when the programme loads; loadSchedule uses it, and openApp reports 0 while it is still
     * null.
     */
    private Program program;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        pbLoading = findViewById(R.id.pbLoading);
        Button openApp = findViewById(R.id.open_app);
        openApp.setOnClickListener(v -> openApp());

        // The player fragment receives the "createPlayer"/"playUrl" actions that
        // Schedule.playBack sends.
        getSupportFragmentManager().beginTransaction().replace(R.id.videoHolder, new VideoEXO()).commit();

        long id = programId(getIntent());
        Metrics.page("preview", id);
        load(id);
        openApp.requestFocus();
    }

    /**
     * The last path segment of the data uri, 0 when it is missing or not a number.
     */
    private long programId(Intent intent) {
        Uri data = intent.getData();
        if (data == null || data.getLastPathSegment() == null)
            return 0;
        try {
            return Long.parseLong(data.getLastPathSegment());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void load(long id) {
        pbLoading.setVisibility(View.VISIBLE);
        Program.one(id, new Program.LoaderOne() {
            @Override
            public void onLoad(Program loaded) {
                // Kept for loadSchedule, which runs after DataMain answers and needs the
                // programme.
                program = loaded;
                show(loaded);
                // The airings need the channels: the guide point and the archive depth come from
                // DataMain.
                DataMain.instance().load(new DataMain.Loader() {
                    @Override
                    public void onLoad() {
                        loadSchedule();
                    }

                    @Override
                    public void onInfo(String info) {
                        Log.i(TAG, "load:" + info);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        // A failure to load the channels does not stop the airings from loading;
                        // loadSchedule runs either way.
                        loadSchedule();
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                // On success pbLoading stays visible here and is hidden only when the schedule
                // answers.
                pbLoading.setVisibility(View.GONE);
                GlobalVar.GlobalVars().error(message, Message.errorAPIConnect);
            }
        });
    }

    private void show(Program item) {
        ((TextView) findViewById(R.id.title)).setText(item.name);
        ((TextView) findViewById(R.id.description)).setText(item.description == null ? item.shortDescription : item.description);
        // The cover is preferred; without one the 16:9 poster is used, and with neither no picture
        // is loaded.
        String img = item.cover != null ? item.cover : item.getImageTypeAr("poster", "16:9");
        // The url asks for the picture at 1280x720 scaled by GlobalVar.scaleVal.
        if (img != null && !img.isEmpty())
            ImageShow.load(img + "?w=" + GlobalVar.scaleVal(1280) + "&h=" + GlobalVar.scaleVal(720))
                    .into((ImageView) findViewById(R.id.cover));
    }

    private void loadSchedule() {
        program.schedule(new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] schedules) {
                pbLoading.setVisibility(View.GONE);
                Schedule airing = latestAvailable(schedules);
                // No airing started and still available: only a message is shown, and nothing
                // plays.
                if (airing == null) {
                    ((TextView) findViewById(R.id.info)).setText(getString(R.string.schedule_no_archive, program.name));
                    return;
                }
                ((TextView) findViewById(R.id.info)).setText(getString(R.string.preview_airing,
                        airing.channel != null ? airing.channel.name : "", airing.date == null ? "" : airing.date, airing.time()));
                Log.i(TAG, "play schedule:" + airing.getStrId());
                // The guide point is set before playBack, which sends the player actions for this
                // airing.
                DataMain.instance().setGuide(airing);
                airing.playBack();
            }

            @Override
            public void onError(int code, Message message) {
                pbLoading.setVisibility(View.GONE);
                GlobalVar.GlobalVars().error(message, Message.errorAPIConnect);
            }
        });
    }

    /**
     * The airing that started last among those the archive still holds.
     */
    private static Schedule latestAvailable(Schedule[] schedules) {
        Schedule result = null;
        if (schedules == null)
            return null;
        // Timestamps are in seconds, so the current time is divided by 1000 to match them.
        long now = System.currentTimeMillis() / 1000;
        for (Schedule schedule : schedules) {
            // Airings that have not started yet, or that the archive no longer holds, are skipped.
            // Example: now-7200 available, now-3600 not available, now+600 future gives the one at
            // now-7200.
            if (schedule.timestamp > now || !schedule.isAvailable())
                continue;
            if (result == null || schedule.timestamp > result.timestamp)
                result = schedule;
        }
        return result;
    }

    private void openApp() {
        Metrics.event("preview_open_app", program == null ? 0 : program.getId());
        // Stops the preview player before the start screen opens.
        action("stop", 0);
        Intent intent = new Intent(this, ActivityLogin);
        // The start screen opens in a fresh task, so the preview does not stay under it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void call(String event, long code, JObject obj) {
        super.call(event, code, obj);
        if ("pbLoading".equals(event))
            pbLoading.setVisibility(code == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key down only: the player is stopped and the activity finishes. Other
        // keys, and key up, go on to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            action("stop", 0);
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
