/*
 * Shows a short-lived restart prompt over full-screen playback. It appears on a "start_history"
 * event whose schedule item has history, or on a "start_history_library" event. It fades in, takes
 * focus, and fades out about five seconds later unless it is shown again in the meantime. Back
 * dismisses it. Enter restarts the programme: vod and pack_shot replay the current content's
 * metadata through PlaybackManager, and live clears the schedule item's history and plays it
 * again. Events are ignored unless the screen is full.
 */
package ag.a24h._leanback.playback.controls;

import ag.a24h.R;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public class RestartPlaybackFragment extends Base24hFragment {
    protected static final String TAG = "RestartPlaybackFragment";

    /**
     * Live schedule item from the last "start_history" event; Enter restarts it.
     */
    protected ScheduleContent scheduleContent;
    protected long contentId;
    /**
     * Set while the prompt is showing, so the delayed teardown in hide, including the
     * "focus_playback" action, runs only once per showing.
     */
    protected boolean isShow = false;
    /**
     * Time of the latest showButton call, which the auto-hide timer compares against.
     */
    protected long startTime = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_restart_playback, container, false);
        init();
        return mMainView;
    }

    /**
     * Reports the prompt as active only while it is visible in full-screen mode.
     */
    public boolean isActive() {
        if (!ScreenState.isFullScreen()) {
            return false;
        }
        return mMainView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        if (ScreenState.isFullScreen()) {
            switch (event) {
                case "start_history": {
                    ScheduleContent scheduleContent = (ScheduleContent) intent.getSerializableExtra("obj");
                    this.scheduleContent = scheduleContent;
                    if (scheduleContent != null) {
                        Metrics.page("history", this.scheduleContent.getId());
                        Log.i(TAG, "current_schedule:" + Arrays.toString(this.scheduleContent.history));
                        showSchedule(this.scheduleContent);
                    }
                    break;
                }
                case "start_history_library": {
                    Metrics.page("history_library", this.contentId);
                    this.contentId = id;
                    showButton();
                    action("hide_controls", 0L);
                    break;
                }
            }
        }
    }

    /**
     * The prompt appears only when the schedule item has history.
     */
    protected void showSchedule(ScheduleContent scheduleContent) {
        if (scheduleContent.getHistory() != null) {
            showButton();
        }
    }

    protected void showButton() {
        isShow = true;
        Log.i(TAG, "restart visible");
        mMainView.setVisibility(View.VISIBLE);
        mMainView.requestFocus();
        mMainView.animate()
                .alpha(1f)
                .setDuration(500)
                .start();

        startTime = System.currentTimeMillis();
        // The auto-hide check fires about 5200 ms after showing and hides only if more than 4000
        // ms have passed since the latest show. For example, shown at 0 and again at 3000, the
        // first check at 5200 sees 2200 ms and skips, and the second check at 8200 sees 5200 ms
        // and hides.
        new Handler().postDelayed(() -> {
            mMainView.requestFocus();
            new Handler().postDelayed(() -> {
                if (System.currentTimeMillis() - startTime > 4000)
                    hide();
            }, 5000);
        }, 200);
        new Handler().postDelayed(() -> {
            mMainView.requestFocus();
            Log.i(TAG, "restart focus");
        }, 100);
    }

    /**
     * The fade-out runs for 500 ms, but the view is removed after 100 ms and its alpha is reset to
     * 1 for the next showing.
     */
    protected void hide() {
        mMainView.animate()
                .alpha(0f)
                .setDuration(500)
                .start();

        new Handler().postDelayed(() -> {
            if (isShow) {
                isShow = false;
                // Returns the metrics page to "play" if the prompt changed it.
                if (!"play".equals(Metrics.getCurrentPage())) {
                    Metrics.back("play");
                }
                Log.i(TAG, "hide");
                mMainView.setVisibility(View.GONE);
                mMainView.setAlpha(1f);
                action("focus_playback", 0L);
            }
        }, 100);
    }

    /**
     * Back logs a skip and hides the prompt. Enter logs a restart, restarts according to the
     * playback type, and hides the prompt. Both keys are consumed; any other key goes to the base
     * class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean processed = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            Log.i(TAG, "keyCode: " + keyCode);
            if (GlobalVar.isBack(event)) {
                Metrics.event("skip");
                hide();
                processed = true;
            }
            if (GlobalVar.isEnter(event)){
                Metrics.event("restart");
                switch (PlaybackObjectType.getPlaybackObjectType()) {
                    case pack_shot:
                    case vod: {
                        Content mPackShot = Content.getCurrent();
                        // Metadata is loaded asynchronously and passed to PlaybackManager with the
                        // "restart" reason; a load error leaves playback unchanged.
                        mPackShot.metadata(new Content.Metadata.Loader() {
                            @Override
                            public void onLoad(Content.Metadata data) {

                                PlaybackManager.getPlaybackManager().playbackMetadata("restart", 0L, data, mPackShot, true, () -> {}, () -> {});
                            }

                            @Override
                            public void onError(int state, Message message) {

                            }
                        });
                        hide();
                        break;
                    }
                    case live: {
                        if (scheduleContent != null) {
                            scheduleContent.history = null;
                            scheduleContent.playBackInternal(type -> {
                            });
                        }
                        break;
                    }
                }
                hide();
                processed = true;
            }
        }

        if (processed) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
