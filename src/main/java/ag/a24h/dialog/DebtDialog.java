package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.settings2.Settings2Activity;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Tells at start that the renewing subscriptions are not covered by the balance: how much has to
 * be paid and by when. "Pay" opens the payment settings page with the sum (the subscriptions page
 * when nothing is to be paid); "Later" cancels the dialog, and the caller goes on.
 */
public class DebtDialog extends Dialog {
    private static final String TAG = DebtDialog.class.getSimpleName();
    /**
     * Shows in this process; the page metric of each show carries it.
     */
    private static long debt_count = 0;
    private final Activity activity;
    private Users.Debt debt;

    public DebtDialog(Activity activity) {
        super(activity, R.style.AppDialogTheme);
        this.activity = activity;
    }

    public static long getDebt_count() {
        return debt_count;
    }

    /**
     * Must be called before show(), because onCreate writes the texts from it.
     */
    public void setDebt(Users.Debt debt) {
        this.debt = debt;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_debt);
        if (getWindow() != null)
            getWindow().setLayout(GlobalVar.scaleVal(900), GlobalVar.scaleVal(420));

        // The same wording as the home-screen widget: under 36 hours the time is in hours, under
        // one hour in minutes, otherwise in days; a fractional sum is rounded up.
        String time = (debt.time / 3_600_000) < 36 ? GlobalVar.decline(Math.round(debt.time / 3_600_000f), "hour") :
                GlobalVar.decline(Math.round(debt.time / 86_400_000f), "days");
        if (debt.time / 3_600_000f < 1)
            time = GlobalVar.decline(Math.round(debt.time * 60f / 3_600_000f), "min4");
        float sum = Math.round(debt.sum) != debt.sum ? (float) Math.ceil(debt.sum) : debt.sum;
        String sumText = GlobalVar.decline(Math.round(sum), "rub");
        Log.i(TAG, "debt sum:" + debt.sum + " time:" + debt.time);

        TextView description = findViewById(R.id.description);
        Button pay = findViewById(R.id.btnPay);
        if (debt.time == 0) {
            description.setText(R.string.dept_empty_description_light);
            pay.setText(R.string.debt_action_empty);
        } else if (debt.sum == 0) {
            description.setText(activity.getString(R.string.dept_promo_description_lite, time));
            pay.setText(R.string.debt_action_empty);
        } else {
            description.setText(activity.getString(R.string.dept_description_lite, time, sumText));
            pay.setText(activity.getString(R.string.dept_submit, sumText));
        }

        pay.setOnClickListener(v -> {
            Metrics.event("debt_pay", debt_count);
            Intent intent = new Intent(activity, Settings2Activity.class);
            // Nothing to pay: the subscriptions page (2); otherwise the payment page (3) with the
            // sum as its price.
            intent.putExtra("page", debt.sum == 0 ? 2 : 3);
            if (debt.sum != 0)
                intent.putExtra("price", sum);
            activity.startActivityForResult(intent, 1);
            cancel();
        });
        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            Metrics.event("debt_later", debt_count);
            cancel();
        });
        pay.requestFocus();
    }

    @Override
    public void show() {
        Metrics.page("debt", ++debt_count);
        super.show();
    }
}
