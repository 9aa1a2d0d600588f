/*
 * Lists the pay forms that accept() lets through, one button each; a click stores that form in
 * select and closes the dialog. Callers read getSelect() after dismissal.
 */
package ag.a24h._leanback.dialog.billing;

import ag.a24h.R;
import ag.a24h.api.billing.PayForms;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Choice of the way to pay (the account's pay forms); getSelect() is the chosen one, null when
 * the dialog was closed without a choice.
 */
public class PaySystemDialog extends EventDialog {
    private static final String TAG = PaySystemDialog.class.getSimpleName();

    /**
     * Empty by default, so onCreate adds no buttons when setPayForms() was never called.
     */
    protected PayForms[] payForms = new PayForms[0];
    protected PayForms select;

    public PaySystemDialog(EventsHandler events) {
        super(events);
    }

    public void setPayForms(PayForms[] payForms) {
        this.payForms = payForms;
    }

    public PayForms getSelect() {
        return select;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_leanback_select);
        initWindow();
        init();
        ((TextView) findViewById(R.id.title)).setText(R.string.pay_system_title);
        LinearLayout items = findViewById(R.id.items);
        for (PayForms form : payForms) {
            // Forms that accept() rejects are left out, so the list can be shorter than payForms
            // or empty, with nothing focused.
            if (!form.accept()) continue;
            Button button = new Button(getContext());
            button.setText(form.title);
            button.setOnClickListener(v -> {
                select = form;
                dismiss();
            });
            items.addView(button);
        }
        // Focus goes to the first form that was kept, not to the first element of payForms.
        if (items.getChildCount() > 0) items.getChildAt(0).requestFocus();
    }
}
