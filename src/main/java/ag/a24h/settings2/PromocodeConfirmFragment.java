/*
 * The promo result layout is reused as a confirmation page. The fragment hides the icon, shows the
 * HTML confirmation text from the activity's intent, relabels both buttons and focuses Activate.
 * Each button logs promo_code_confirm, with 1 for activate and 0 for cancel. Activation goes
 * through PromocodeFragment.activate with this fragment, so the result page opens from here.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.common.Base24hFragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Promo code confirmation page (401): the server's text about what the code does; "Activate"
 * activates the code and opens the result page, "Cancel" goes back to the code.
 */
public class PromocodeConfirmFragment extends Base24hFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_promocode_result, container, false);
        init();
        // Without an activity there is no intent to read, so the bare layout is returned.
        if (getActivity() == null) return mMainView;
        final String key = getActivity().getIntent().getStringExtra("key");
        String text = getActivity().getIntent().getStringExtra("confirmation_text");

        mMainView.findViewById(R.id.icon).setVisibility(View.GONE);
        ((TextView) mMainView.findViewById(R.id.message)).setText(text == null ? "" : Html.fromHtml(text));
        Button ok = mMainView.findViewById(R.id.btnOk);
        ok.setText(R.string.settings_promocode_activate);
        ok.setOnClickListener(v -> {
            Metrics.event("promo_code_confirm", 1);
            // With no key extra, Activate only logs the metric.
            if (key != null) PromocodeFragment.activate(this, key);
        });
        Button cancel = mMainView.findViewById(R.id.btnCancel);
        cancel.setText(R.string.dialog_cancel);
        cancel.setOnClickListener(v -> {
            Metrics.event("promo_code_confirm", 0);
            if (getActivity() != null) getActivity().finish();
        });
        // Activate gets focus first.
        ok.requestFocus();
        return mMainView;
    }
}
