/*
 * Transparent full-screen dialog offering three choices: go to the main screen, exit, or cancel.
 * Going to the main screen dismisses the dialog and then sends the "show_main" action. Exit
 * finishes the activity held by the EventDialog base.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class MoreExitDialog extends EventDialog {

    private static final String TAG = ContinueDialog.class.getSimpleName();

    public MoreExitDialog(EventsActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_more_exit);
        init();
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            // Unlike the sibling dialogs, this one fills the whole screen instead of a scaled
            // 1280x720 box.
            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialogWindow.setBackgroundDrawableResource(R.color.transparent);
        }

        findViewById(R.id.all_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The action is sent after dismiss, through the dialog's own action method.
                MoreExitDialog.this.action("show_main", 0L);
            }
        });

        findViewById(R.id.exit_button).setOnClickListener(view -> {
            dismiss();
            activity.finish();
        });

        findViewById(R.id.cancel_button).setOnClickListener(view -> {
            // Uses cancel() rather than dismiss(), so any cancel listener also runs.
            cancel();
        });

    }
}
