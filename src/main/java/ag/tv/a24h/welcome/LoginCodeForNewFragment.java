/*
 * Extends the login-code screen with a promo-information text that the remote control pages
 * through. Focus shows one page. Right or Down moves to a second page, and Left or Up moves back.
 * Enter opens the settings activity at a page that depends on which text page is showing, tracked
 * in welcome_new_infoState.
 */
package ag.tv.a24h.welcome;

import ag.a24h.settings2.Settings2Activity;
import ag.a24h.v4.login.LoginCodeFragment;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LoginCodeForNewFragment extends LoginCodeFragment {
    private TextView welcome_new_info;
    /**
     * 1 means the info2 page, 2 means the info3 page. It picks the settings page that Enter opens.
     */
    private int welcome_new_infoState = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds mMainView first, and setupAgreement looks up its child view in it.
        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        setupAgreement();
        return mMainView;
    }

    private void setupAgreement() {

        welcome_new_info = mMainView.findViewById(R.id.welcome_new_info);
        // Kept as result so the focus listener can restore this initial text when focus leaves.
        Spanned result = Html.fromHtml(getString(R.string.welcome_new_info));
        welcome_new_info.setText(result);
        // Gaining focus shows info2, losing it restores the initial text. The state value is not
        // touched here.
        welcome_new_info.setOnFocusChangeListener((view, b) -> {
            try {
                if (b) {
                    Spanned result1 = Html.fromHtml(getString(R.string.welcome_new_info2));
                    welcome_new_info.setText(result1);
                } else {
                    welcome_new_info.setText(result);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        });

        welcome_new_info.setOnKeyListener((view, keyCode, event) -> {
            // Only key-down is handled. Key-up returns false so others see it.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return false;
            if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                Spanned result1 = Html.fromHtml(getString(R.string.welcome_new_info3));
                welcome_new_info.setText(result1);
                welcome_new_infoState = 2;
                return true;
            } else if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                Spanned result1 = Html.fromHtml(getString(R.string.welcome_new_info3));
                welcome_new_info.setText(result1);
                welcome_new_infoState = 2;
                return true;
            } else if (KeyEvent.KEYCODE_DPAD_UP == keyCode && welcome_new_infoState == 2) {
                Spanned result1 = Html.fromHtml(getString(R.string.welcome_new_info2));
                welcome_new_info.setText(result1);
                welcome_new_infoState = 1;
                return true;
            } else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
                Spanned result1 = Html.fromHtml(getString(R.string.welcome_new_info2));
                welcome_new_info.setText(result1);
                welcome_new_infoState = 1;
                return true;
            } else if (getActivity() != null && GlobalVar.isEnter(event)) {
                if (welcome_new_infoState == 1) {
                    Intent intent = new Intent(getActivity(), Settings2Activity.class);
                    intent.putExtra("prefix", "promo_for_new");
                    intent.putExtra("page", 601);
                    startActivityForResult(intent, 1);
                    return true;
                }
                Intent intent = new Intent(getActivity(), Settings2Activity.class);
                intent.putExtra("prefix", "promo_for_new");
                intent.putExtra("page", 603);
                startActivityForResult(intent, 1);
                return true;
            }
            return false;
        });
    }

}
