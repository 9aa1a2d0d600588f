/*
 * Full-screen schedule for the current guide entry, opened through show, which reads the guide
 * from DataMain and does nothing when there is none. After showing, loadData sets the title and
 * tells the ScheduleFragment which program and entry to select. Events from the activity then hide
 * the loading spinner, close the dialog on a load error, or start playback of a chosen item.
 * Closing removes the fragment from the activity's fragment manager, both in dismiss and in the
 * dismiss listener.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v5.program.ScheduleFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ScheduleDialog extends EventDialog {
    private final EventsActivity eventsActivity;
    private ScheduleFragment scheduleFragment;
    private Schedule liveGuide;

    public ScheduleDialog(EventsActivity eventsActivity) {
        super(eventsActivity, R.style.full_screen_dialog);
        this.eventsActivity = eventsActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_schedule);
        findViewById(R.id.pbProductLoading).setVisibility(View.VISIBLE);

        if (getWindow() != null) {
            getWindow().setLayout(GlobalVar.scaleVal(1280),
                    GlobalVar.scaleVal(720));
            getWindow().getAttributes().windowAnimations = R.style.ScheduleTheme;
        }

        setOnDismissListener((dialogInterface) -> {
            if (scheduleFragment != null) {
                eventsActivity.getSupportFragmentManager().beginTransaction().remove(scheduleFragment).commitAllowingStateLoss();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The key reaches the dialog's content first; then back or up closes the dialog, and up
        // also asks for the EPG. The content's return value is what is returned.
        boolean res = super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                dismiss();
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    action("showEPG", 0);
                }
            }
        }
        return res;
    }

    @Override
    protected void onEvent(String what, long p, Intent intent) {
        super.onEvent(what, p, intent);
        switch (what) {
            case "loadDataError":
                findViewById(R.id.pbProductLoading).setVisibility(View.GONE);
                dismiss();
                break;
            case "loadData":
                findViewById(R.id.pbProductLoading).setVisibility(View.GONE);
                break;
            case "play_schedule":
            case "more_schedule_play":
                // Both play events carry the Schedule in the "obj" extra; a missing or unavailable
                // entry does nothing.
                Schedule e = (Schedule) intent.getSerializableExtra("obj");
                schedule_play(e);
                break;
        }
    }

    private void schedule_play(Schedule schedule) {
        if (schedule != null && schedule.isAvailable()) {
            // Shows loading, closes the dialog, restores the activity view, then starts playback.
            action("pbLoading", 1);
            dismiss();
            activity.restoreView();
            schedule.playBack();
        }
    }

    private void loadData() {
        ((TextView) findViewById(R.id.title)).setText(liveGuide.program.name);
        // Runs after super.show, whose onCreate has set the layout; with no fragment found, only
        // the title is set.
        scheduleFragment = (ScheduleFragment) eventsActivity.getSupportFragmentManager().findFragmentById(R.id.schedule_fragment);
        if (scheduleFragment != null) {
            scheduleFragment.select(liveGuide.program, liveGuide);
        }
    }

    public void dismiss() {
        if (scheduleFragment != null) {
            eventsActivity.getSupportFragmentManager().beginTransaction().remove(scheduleFragment).commitAllowingStateLoss();
        }
        super.dismiss();
    }

    @Override
    public void show() {
        // Without a guide entry nothing is shown and no metric is sent.
        liveGuide = DataMain.instance().getGuide();
        if (liveGuide == null) {
            return;
        }
        Metrics.event("schedule_dialog", liveGuide.program.getId());
        super.show();
        loadData();
        // The activity view is restored 100 ms after the dialog appears.
        new Handler().postDelayed(() -> {
            activity.restoreView();
        }, 100);

    }
}
