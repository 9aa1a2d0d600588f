/*
 * Full-screen dialog showing a title and a percentage bar. setTitle only stores the text, which
 * onCreate applies, so the title must be set before the first show. setProgress uses views found
 * in onCreate, so it needs the dialog to have been shown.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog extends EventDialog {
    private TextView progressNumber;
    private String title = "";
    private ProgressBar progressBar;

    public ProgressDialog(EventsActivity activity) {
        super(activity);
    }


    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.dialog_progress);
            init();
            Window window = getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }

            ((TextView) findViewById(R.id.title)).setText(title);
            progressNumber = (TextView) findViewById(R.id.progress_number);
            TextView progressText = findViewById(R.id.progress_percent);
            progressBar = findViewById(R.id.progress);
            // The label beside the bar is fixed at "100%"; the changing value goes to
            // progressNumber.
            progressText.setText("100%");

        } catch (IllegalArgumentException | OutOfMemoryError e) {
            // If the layout fails, the dialog is dismissed and the view fields stay null.
            e.printStackTrace();
            dismiss();
        }
    }

    /**
     * Sets the number text and the bar to the same value, so 40 shows "40%"; the 24-pixel vertical
     * padding is reapplied on each call.
     */
    public void setProgress(int progress) {
        progressNumber.setText(progress + "%");
        progressBar.setProgress(progress);
        progressBar.setPadding(0, 24, 0, 24);
    }

}
