/*
 * Full-screen main menu dialog that logs a metrics event each time it is shown. On dismissal it
 * first removes the MainMenuFragment2 fragment from the owning activity, then closes itself. The
 * window is sized to a scaled 1280x720 and gets the menu animation and background colour.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.common.EventsActivity;
import ag.common.tools.GlobalVar;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * main menu dialogues
 */
public class MainMenuDialog extends Dialog {

    private final EventsActivity eventsActivity;

    public MainMenuDialog(EventsActivity activity) {
        super(activity, R.style.full_screen_dialog);
        this.eventsActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView; Android throws if content is
        // already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.fragment_main_menu_dialog);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            window.getAttributes().windowAnimations = R.style.MenuDialogTheme;
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
    }
    @Override
    public void show() {
        Metrics.event("main_menu_dialog", 0L);
        super.show();
    }

    @Override
    public void dismiss() {
        // With no activity there is no fragment manager to clean up, so only the dialog itself
        // closes.
        if (eventsActivity != null) {
            FragmentManager fragmentManager = eventsActivity.getSupportFragmentManager();
            Fragment window = fragmentManager.findFragmentById(R.id.MainMenuFragment2);
            if(window != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(window);
                // commitAllowingStateLoss lets the removal run even after the activity has saved
                // its state, where commit() would throw; the removal may then be lost if that
                // state is restored.
                transaction.commitAllowingStateLoss();
            }
        }
        super.dismiss();
    }
}
