/*
 * Shows a two-step welcome screen whose single Next button first swaps the main panel for welcome
 * text and then moves on with the "backCode" action. The bFirst flag holds the current step and is
 * shared by the click handler and the back key. On the first step back asks to confirm leaving the
 * app, and on the second step it sends "startEnter". The caption and text come from the network
 * provider's landing login texts, parsed as HTML, or from the default login texts when there is no
 * provider.
 */
package ag.a24h.v4.login;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class WelcomeFragment extends Base24hFragment {
    private static final boolean mainWait = true;
    private TextView welcomeText, welcomeCaption;
    /**
     * True until the first press of Next; nothing in this class sets it back to true.
     */
    private boolean bFirst = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mMainView = inflater.inflate(R.layout.fragment_welcome, container, false);
            init();
            Metrics.page("welcome",String.valueOf(init_count++));

            welcomeText = (TextView) mMainView.findViewById(R.id.welcomeText);
            welcomeCaption = (TextView) mMainView.findViewById(R.id.welcomeCaption);

            // The first press fills in and reveals the welcome text; any later press reports
            // "next" with 1 and sends backCode.
            mMainView.findViewById(R.id.btnNext).setOnClickListener(view -> {
                if (bFirst) {
                    Metrics.event("next",0L);
                    bFirst = false;
                    welcomeText.setVisibility(View.VISIBLE);
                    mMainView.findViewById(R.id.welcomeMain).setVisibility(View.GONE);
                    // With no provider the default texts are set as plain text; with a provider
                    // but no landing or no landing login, both views keep whatever the layout gave
                    // them.
                    if (Users.network.provider == null) {
                        welcomeCaption.setText(Users.network.default1.login.title);
                        welcomeText.setText(Users.network.default1.login.description);
                    } else {
                        if (Users.network.provider.landing != null) {
                            if (Users.network.provider.landing.login != null) {
                                // Null texts become empty strings first, because they are passed
                                // straight to Html.fromHtml.
                                if (Users.network.provider.landing.login.title == null)
                                    Users.network.provider.landing.login.title="";
                                if (Users.network.provider.landing.login.description == null)
                                    Users.network.provider.landing.login.description="";
                                Spanned text = Html.fromHtml(Users.network.provider.landing.login.title);
                                welcomeCaption.setText(text);
                                // CRLF pairs become <br/> because HTML parsing would otherwise
                                // fold the line breaks into spaces.
                                text = Html.fromHtml(Users.network.provider.landing.login.description.replace("\r\n","<br/>"));
                                welcomeText.setText(text);
                            }
                        }
                    }
                } else {
                    Metrics.event("next",1L);
                    action("backCode", 0L);
                }
            });
            mMainView.findViewById(R.id.btnNext).requestFocus();
        } catch (NoSuchFieldError ex) {
            if(getActivity()!=null)
            getActivity().finish();
        }
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is handled, so one press of back acts once.
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            if (bFirst)
                GlobalVar.GlobalVars().app().exitConfirm();
            else
                action("startEnter", 0L);
            return true;
        }
        return false;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Focus returns to Next when the fragment is attached again after its view was already
        // built.
        if (mMainView != null)
            mMainView.findViewById(R.id.btnNext).requestFocus();
    }
}
