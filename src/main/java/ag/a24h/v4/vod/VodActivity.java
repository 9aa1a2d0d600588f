/*
 * Hosts the VOD player and the episode list. It reloads the video, applies a deep-link position,
 * then drives both fragments through action events and reacts to their events in call. Playback
 * progress and duration feed the time bar; "finish", "next" and "prev" move through the season's
 * episodes. Keys go first to the visible list, then to the player, then to the D-pad handling
 * here. A Handler hides the controls and the list CONTROLS_TIME after the last showControls.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.History;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.PlayState;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Plays a VOD video or one of its episodes. Extras: "video" (Video), "episode_id" (long, 0 or
 * absent for the video itself), "position" (long, seconds, from the VIDEOPLAY deep link). The
 * video is loaded again for its current history; then "vodVideo" goes to VodPlayerEXOFragment,
 * which asks whether to continue and loads the stream (Video.stream / Episode.one), and to
 * VodVideoListFragment, which lists the episodes of the season. Back closes the screen, so the
 * caller (the video card, the episode list or the deep link) is shown again.
 */
public class VodActivity extends EventsActivity {
    private static final String TAG = VodActivity.class.getSimpleName();
    /**
     * The controls hide this long after the last key.
     */
    private static final long CONTROLS_TIME = 5000;

    /**
     * Starts as the intent's copy and is replaced by the server copy in load; episodes and history
     * are read from it.
     */
    private Video video;
    /**
     * Zero means the video itself. It is changed by play and by a "vodVideo" event from the list.
     */
    private long episodeId;
    private VodPlayerBase playerFragment;
    private VodVideoListFragment listFragment;
    private View listContainer;
    private View controls;
    private ProgressBar progress;
    private TextView timeView;
    /**
     * In milliseconds, taken from the "duration" event. It is reset to 0 for each new episode so
     * progress is not drawn against the old length.
     */
    private long duration = 0;
    private final Handler hideHandler = new Handler();
    private final Runnable hideControls = () -> {
        controls.setVisibility(View.GONE);
        listContainer.setVisibility(View.GONE);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v4_vod);

        video = (Video) getIntent().getSerializableExtra("video");
        episodeId = getIntent().getLongExtra("episode_id", 0);
        // Without a video there is nothing to play, so the screen closes before any views or
        // fragments are set up.
        if (video == null) {
            finish();
            return;
        }
        Metrics.page("video_player", video.id);

        listContainer = findViewById(R.id.vod_list);
        controls = findViewById(R.id.vod_controls);
        progress = findViewById(R.id.vodProgress);
        timeView = findViewById(R.id.vodTime);

        playerFragment = new VodPlayerEXOFragment();
        listFragment = new VodVideoListFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.vod_player, playerFragment)
                .replace(R.id.vod_list, listFragment)
                .commit();
        // The episode list stays hidden until Down is pressed.
        listContainer.setVisibility(View.GONE);

        load();
    }

    /**
     * The video again from the server, so the player sees the latest watched position.
     */
    private void load() {
        Video.one(video.getId(), new Video.LoaderOne() {
            @Override
            public void onLoad(Video loaded) {
                // A null result keeps the intent's copy. onError also starts playback, with the
                // data already held.
                if (loaded != null)
                    video = loaded;
                start();
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, Message.errorAPIConnect);
                start();
            }
        });
    }

    private void start() {
        // The server answer can arrive after the screen is closing; nothing is started then.
        if (isFinishing())
            return;
        // A deep-link position becomes the saved position, so the player offers to continue there.
        long position = getIntent().getLongExtra("position", 0);
        if (position > 0) {
            History history = new History();
            // Seconds are copied as an int. For example, a position of 754 becomes history.seconds
            // 754, so the player offers to continue at 12:34.
            history.seconds = (int) position;
            Video.Episode episode = video.get(episodeId);
            // An episode id that is not found in the video puts the position on the video's own
            // history.
            if (episodeId != 0 && episode != null)
                episode.history = history;
            else
                video.history = history;
            // Removing the extra makes the deep-link position apply only once.
            getIntent().removeExtra("position");
        }
        setTitle();
        play(episodeId);
    }

    private void play(long id) {
        episodeId = id;
        Log.i(TAG, "play video:" + video.id + " episode:" + id);
        duration = 0;
        // The fragments receive the episode id and the video with this event; duration is cleared
        // first so no stale bar is drawn.
        action("vodVideo", id, video);
    }

    private void setTitle() {
        String title = video.name;
        Video.Episode episode = video.get(episodeId);
        if (episodeId != 0 && episode != null && episode.title != null)
            title += ". " + episode.title;
        ((TextView) findViewById(R.id.vodTitle)).setText(title);
    }

    /**
     * The episode after (step 1) or before (step -1) the playing one in list order, or null.
     */
    private Video.Episode neighbour(int step) {
        if (video.episodes == null || episodeId == 0)
            return null;
        for (int i = 0; i < video.episodes.length; i++) {
            if (video.episodes[i].getId() == episodeId) {
                int n = i + step;
                // Example: with 3 episodes and the last one playing (index 2), step 1 gives n = 3,
                // which is out of range, so null is returned.
                return n >= 0 && n < video.episodes.length ? video.episodes[n] : null;
            }
        }
        return null;
    }

    private void playNeighbour(int step, boolean finishAtEnd) {
        Video.Episode episode = neighbour(step);
        if (episode == null) {
            if (finishAtEnd)
                finish();
            return;
        }
        Metrics.event(step > 0 ? "next" : "prev", episode.getId());
        // The current stream is stopped before the next "vodVideo" is sent.
        action("stop", 0);
        play(episode.getId());
        setTitle();
    }

    private void showControls() {
        controls.setVisibility(View.VISIBLE);
        // Removing before posting restarts the 5 second countdown on each call instead of stacking
        // hides.
        hideHandler.removeCallbacks(hideControls);
        hideHandler.postDelayed(hideControls, CONTROLS_TIME);
    }

    private boolean hasList() {
        // The list is offered only while an episode plays and the video has at least two episodes.
        return episodeId != 0 && video.episodes != null && video.episodes.length > 1;
    }

    private void showList() {
        if (!hasList())
            return;
        listContainer.setVisibility(View.VISIBLE);
        showControls();
        action("showList", 0);
    }

    private void hideList() {
        listContainer.setVisibility(View.GONE);
    }

    private static String time(long ms) {
        // Example: 3725000 ms is 3725 s, shown as "1:02:05"; 65000 ms is shown as "01:05".
        long s = ms / 1000;
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format("%02d:%02d", s / 60, s % 60);
    }

    @Override
    public void call(String event, long code, JObject obj) {
        super.call(event, code, obj);
        switch (event) {
            case "vodVideo":
                // A click in the episode list picks another episode.
                if (code != episodeId) {
                    episodeId = code;
                    duration = 0;
                    setTitle();
                }
                break;
            case "duration":
                duration = code;
                break;
            case "vodProgress":
                // Both values are in milliseconds; the bar works in whole seconds. Nothing is
                // drawn until a duration is known.
                if (duration > 0) {
                    progress.setMax((int) (duration / 1000));
                    progress.setProgress((int) (code / 1000));
                    timeView.setText(time(code) + " / " + time(duration));
                }
                break;
            case "playState":
                // A pause keeps the controls visible for another CONTROLS_TIME.
                if (PlayState.PAUSED.getText() == code)
                    showControls();
                break;
            case "hideList":
            case "showSeekLine":
                hideList();
                break;
            case "finish":
                // End of the video: the next episode, or back to the caller after the last one.
                playNeighbour(1, true);
                break;
            case "next":
                playNeighbour(1, false);
                break;
            case "prev":
                playNeighbour(-1, false);
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A visible list gets keys first, and each key it consumes restarts the hide timer.
        if (listContainer != null && listContainer.getVisibility() == View.VISIBLE && listFragment.dispatchKeyEvent(event)) {
            showControls();
            return true;
        }
        if (playerFragment != null && playerFragment.dispatchKeyEvent(event))
            return true;
        // Only key-down reaches the D-pad handling below; other actions go to the default
        // handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                action("togglePlay", 0);
                showControls();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                action("rewind", 0);
                showControls();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                action("forward", 0);
                showControls();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showList();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                showControls();
                return true;
        }
        // Back with the list open only closes the list. Otherwise default handling closes the
        // screen.
        if (GlobalVar.isBack(event) && listContainer.getVisibility() == View.VISIBLE) {
            hideList();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        // Drops a pending hide so it cannot run after the views are gone.
        hideHandler.removeCallbacks(hideControls);
        super.onDestroy();
    }
}
