/*
 * Shows a title bar–free alert with a title, a description and one button, and the button closes
 * the alert. setData must be called before the dialog is first shown, because onCreate copies the
 * three stored strings into the views only once. The window wraps its content, and focus is put on
 * the button right away.
 */
package ag.a24h.dialog;

import ag.a24h.R;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class AlertDialog extends Dialog {
    private String title;
    private String subTitle;
    private String button;


    /**
     * Changes made after the dialog is first created do not reach the views, since only onCreate
     * reads these fields.
     */
    public void setData(String p_title, String p_description, String p_button) {
        title = p_title;
        subTitle = p_description;
        button = p_button;
    }

    AlertDialog(Activity activity) {
        super(activity, R.style.AppDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_alert);

        ((TextView)findViewById(R.id.title)).setText(title);
        ((TextView)findViewById(R.id.description)).setText(subTitle);
        ((Button)findViewById(R.id.btnClose)).setText(button);
        findViewById(R.id.btnClose).setOnClickListener( v -> {
            dismiss();
        });

        // The size is set only when a window is attached, so a null window leaves the theme's
        // layout as it is.
        if (getWindow() != null){
            getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        findViewById(R.id.btnClose).requestFocus();
        // повторно запросить фокус после задержки
        new Handler().postDelayed(() ->
                findViewById(R.id.btnClose).requestFocus(), 1000);

    }
}
