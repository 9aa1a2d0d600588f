/*
 * Adds two app-specific touches to the base phone-login screen. It swaps in a WildRed background,
 * and it can wire a skip button that records a metric and sends the skip_register action.
 */
package ag.tv.a24h.welcome;

import ag.a24h.a24hApplication;
import ag.a24h.api.AbTest;
import ag.a24h.api.Users;
import ag.counters.Metrics;
import ag.tv.a24h.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class LoginPhoneFragment extends ag.a24h.v4.login.LoginPhoneFragment {

    protected Button skipButton;

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = super.onCreateView(inflater, container, savedInstanceState);

        if(a24hApplication.isWildRed()){
            mMainView.setBackground(getResources().getDrawable(R.drawable.signin_bg_wildred));
        }

        // The skip button is wired only under this A/B flag. It also needs the button to exist,
        // the allow_anonymous resource to be true, and the loaded network to allow guests.
        // Otherwise it keeps its layout text and has no listener.
        if(AbTest.useFuture("no_welcome_screen")){
            skipButton = mMainView.findViewById(R.id.skipButton);

            if(skipButton!=null && getResources().getBoolean(R.bool.allow_anonymous)){
                if(Users.network!=null && Users.network.is_guest_allowed) {
                    skipButton.setText(R.string.bt_skip);
                    skipButton.setOnClickListener(view -> skipButtonCall());
                }
            }
        }


        return mMainView;
    }

    private void skipButtonCall() {

        // The metric goes out before the action, so it is recorded even if the action moves to
        // another screen.
        Metrics.event("skip_register", 0);

        action("skip_register", 0);
    }


}
