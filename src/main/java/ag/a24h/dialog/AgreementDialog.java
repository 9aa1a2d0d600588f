package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows an agreement (offer, terms of a subscription) before a purchase. With setAccepted the
 * user has to accept it: Accept closes the dialog (dismiss), Back or Cancel refuse it (isCancel()).
 */
public class AgreementDialog extends EventDialog {
    private static final String TAG = AgreementDialog.class.getSimpleName();

    protected boolean accepted = false;
    protected String url;
    protected String page;
    protected CharSequence title;

    public AgreementDialog(EventsActivity activity) {
        super(activity);
    }

    /**
     * The dialog asks for acceptance (Accept and Cancel buttons) instead of only showing the text.
     */
    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    /**
     * The agreement's address and the page it is shown from (for the metrics).
     */
    public void setUrl(String url, String page) {
        this.url = url;
        this.page = page;
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        super.setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_leanback_agreement);
        initWindow();
        init();
        ((TextView) findViewById(R.id.title)).setText(title);
        WebView view = findViewById(R.id.agreement_view);
        if (url != null) view.loadUrl(url);
        Button ok = findViewById(R.id.button_ok);
        Button cancel = findViewById(R.id.button_cancel);
        cancel.setVisibility(accepted ? View.VISIBLE : View.GONE);
        ok.setOnClickListener(v -> {
            Metrics.event("agreement_accept");
            dismiss();
        });
        cancel.setOnClickListener(v -> cancel());
        ok.requestFocus();
    }

    @Override
    public void show() {
        Metrics.pageIndex(page + "_agreement");
        super.show();
    }
}
