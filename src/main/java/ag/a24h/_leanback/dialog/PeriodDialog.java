/*
 * Builds one button per period from purchasesTypes, labelled with the readable period and the
 * amount; a click stores that period and closes the dialog. Callers read getPurchasePeriod() or
 * getCancel() after dismissal. Since only a click sets purchasePeriod, closing the dialog any
 * other way reads as cancel.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.tools.Constants;
import ag.common.models.JObject;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Choice of the period of a purchase (month, year...). getPurchasePeriod() is the chosen one,
 * getCancel() tells that none was chosen.
 */
public class PeriodDialog extends EventDialog {
    private static final String TAG = PeriodDialog.class.getSimpleName();

    /**
     * Empty by default, so onCreate adds no buttons when the setter was never called.
     */
    protected Purchase.PurchasePeriod[] purchasesTypes = new Purchase.PurchasePeriod[0];
    protected Purchase.PurchasePeriod purchasePeriod;

    public PeriodDialog(EventsHandler events) {
        super(events);
    }

    public void setPurchasesTypes(Purchase.PurchasePeriod[] purchasesTypes) {
        this.purchasesTypes = purchasesTypes;
    }

    /**
     * Returned as JObject, so a caller that needs the PurchasePeriod has to cast it.
     */
    public JObject getPurchasePeriod() {
        return purchasePeriod;
    }

    public boolean getCancel() {
        return purchasePeriod == null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_leanback_select);
        initWindow();
        init();
        ((TextView) findViewById(R.id.title)).setText(R.string.pay_period_title);
        LinearLayout items = findViewById(R.id.items);
        for (Purchase.PurchasePeriod period : purchasesTypes) {
            // Each period yields a PurchaseType that carries the amount and the readable period
            // used for the label.
            Purchase.PurchaseType type = period.get();
            Button button = new Button(getContext());
            // Without a readable period the label is an empty name, two spaces, then the amount.
            String name = type.periodHuman == null ? "" : type.periodHuman.timeString();
            button.setText(name + "  " + Constants.amount(type.amount));
            button.setOnClickListener(v -> {
                purchasePeriod = period;
                dismiss();
            });
            items.addView(button);
        }
        // The first period gets focus. With no periods nothing does, and only closing the dialog
        // is possible.
        if (items.getChildCount() > 0) items.getChildAt(0).requestFocus();
    }
}
