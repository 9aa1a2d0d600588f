/*
 * Full-screen dialog for picking an episode of a video. It passes selections to an EpisodeFragment
 * looked up in the host activity's fragment manager. It cancels itself when the "hide_mode_video"
 * event arrives.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.a24h.v5.archive.EpisodeFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;

/**
 * select episode for video
 */
public class MoreVideoDialog extends EventDialog {
    private EpisodeFragment atvFragment;

    public MoreVideoDialog(final EventsActivity activity) {
        super(activity, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_fragment_more_video);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            window.getAttributes().windowAnimations = R.style.ScheduleTheme;
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // The lookup runs once, after the layout is set, and the result is cast to EpisodeFragment
        // and kept for select().
        atvFragment = (EpisodeFragment) fm.findFragmentById(R.id.productList);
    }

    /**
     * Must be called after onCreate; before that atvFragment is null and this call throws
     * NullPointerException.
     */
    public void select(Video.Episode episode) {
        atvFragment.select(episode);
    }

    @Override
    protected void onEvent(String key, long position, Intent data) {
        super.onEvent(key, position, data);
        // Cancels rather than dismisses, so cancel listeners run as well.
        if("hide_mode_video".equals(key))
            cancel();
    }

}
