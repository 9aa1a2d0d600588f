/*
 * Full-screen "more" menu offering continue, settings, main page, exit and audio language buttons.
 * Each button logs a metrics event and closes the dialog. Settings and main page are requested
 * through GlobalVar actions instead of direct navigation. Every dismissal, whether from a button
 * or elsewhere, broadcasts "more_dialog_hide" through the overridden dismiss.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.v4.player.VideoBase;
import ag.common.tools.GlobalVar;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

public class MoreDialog extends Dialog {
    private final Activity activity;

    public MoreDialog(final Activity mainActivity) {
        super(mainActivity, R.style.full_screen_dialog);
        this.activity = mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature is requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_more_dialog);
        Metrics.page("more_dialog", 0L);
        if(getWindow() != null)
            getWindow().setLayout(GlobalVar.scaleVal( 1280), GlobalVar.scaleVal( 720));

        findViewById(R.id.main).setVisibility(View.VISIBLE);
        findViewById(R.id.continue_button).setOnClickListener(view -> {
            Metrics.event("continue_play", 0L);
            dismiss();
        });

        findViewById(R.id.settings_button).setOnClickListener(view -> {
            Metrics.event("settings", 0L);
            GlobalVar.GlobalVars().action("showSettings", 0L);
            dismiss();
        });

        findViewById(R.id.all_button).setOnClickListener(view -> {
            Metrics.event("main_page", 0L);
            GlobalVar.GlobalVars().action("showMain", 0L);
            dismiss();
        });

        // The exit button is wired only when the launching intent has FirstStart set to true. If
        // the extra is absent it defaults to false and the button is hidden.
        if (activity.getIntent().getBooleanExtra("FirstStart", false)) {
            findViewById(R.id.exit_button).setOnClickListener(view -> {
                Metrics.event("exit_app", 0L);
                dismiss();
                // Hands the exit_app index back as the activity result before finishing.
                activity.setResult(ActivityResult.exit_app.index());
                activity.finish();
            });
        } else
            findViewById(R.id.exit_button).setVisibility(View.GONE);
        // The audio button shows only with two or more tracks; with zero or one there is nothing
        // to switch to.
        if (VideoBase.audioTracks.size() > 1) {
            findViewById(R.id.audio_button).setVisibility(View.VISIBLE);
            findViewById(R.id.audio_button).setOnClickListener(view -> {
                Metrics.event("audio", 0L);
                dismiss();
                // The cast requires the host activity to be an EventsActivity; any other Activity
                // would throw ClassCastException here.
                new LanguageFragment((EventsActivity) activity).show();
            });
        }
        else
            findViewById(R.id.audio_button).setVisibility(View.GONE);
    }

    @Override
    public void dismiss() {
		// Runs on every dismiss call, including those from the buttons above, so listeners hear
		// about each close.
		GlobalVar.GlobalVars().action("more_dialog_hide", 0L, null);
        super.dismiss();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
