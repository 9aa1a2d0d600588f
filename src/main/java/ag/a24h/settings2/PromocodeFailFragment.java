/*
 * The shared promo result layout is filled from the activity's intent: a warning icon, the error
 * title, the message, and one retry button that closes the page. Cancel is hidden.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Promo code failed page (412): the server's reason (or a guest's need to sign in). "Try again"
 * goes back to the code.
 */
public class PromocodeFailFragment extends Base24hFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_promocode_result, container, false);
        init();
        if (getActivity() == null) return mMainView;

        String message = getActivity().getIntent().getStringExtra("message");
        // The guest flag set by PromocodeFragment.fail takes precedence, replacing any server
        // message with the fixed sign-in text.
        if (getActivity().getIntent().getBooleanExtra("guest", false))
            message = getString(R.string.enter_message_promo_key_guest);
        ((ImageView) mMainView.findViewById(R.id.icon)).setImageResource(R.drawable.warning);
        ((TextView) mMainView.findViewById(R.id.title)).setText(R.string.error_promo_code);
        ((TextView) mMainView.findViewById(R.id.message)).setText(message == null ? "" : message);
        Button ok = mMainView.findViewById(R.id.btnOk);
        ok.setText(R.string.settings_promocode_retry);
        ok.setOnClickListener(v -> {
            if (getActivity() != null) getActivity().finish();
        });
        // This page has only one action, so Cancel is hidden and the retry button takes focus.
        mMainView.findViewById(R.id.btnCancel).setVisibility(View.GONE);
        ok.requestFocus();
        return mMainView;
    }
}
