/*
 * Builds the support page: the provider's contact line, a block of account and device details, and
 * buttons that open agreement pages or check for an app update. onCreateView picks the provider
 * from the user, else from the network, fills both HTML texts from string resources and wires the
 * buttons. selfUpdate asks App.checkUpdate for the latest version. If that version is newer than
 * R.integer.ver, it offers to open SelfUpdateActivity through selfUpdateStart. userName supplies
 * the account line: a contract number for login auth, otherwise a masked phone.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.SelfUpdateActivity;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.App;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.dialog.DialogTools;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaredrummler.android.device.DeviceName;

public class SettingsSupportFragment extends Base24hFragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstance) {
        mMainView = inflater.inflate(R.layout.fragment_settings_support, container, false);

        // The user's provider wins, and the network's provider is the fallback.
        Users.Provider provider = Users.user == null ? null : Users.user.provider;
        if (provider == null) provider = Users.network == null ? null : Users.network.provider;

        // With no provider at all, the host activity is finished and no view is returned, so
        // nothing below runs.
        if (provider == null) {
            if (getActivity() != null) getActivity().finish();
            return null;
        }

        // Each contact falls back to the network's default1 support value when the provider's
        // landing value is null.
        String email = (provider.landing.support.email == null)
                ? Users.network.default1.support.email
                : provider.landing.support.email;

        String phone = (provider.landing.support.phone == null)
                ? Users.network.default1.support.phone
                : provider.landing.support.phone;


        Spanned text_info = Html.fromHtml(
                getResources().getString(R.string.settings_provider_info,
                        provider.name,
                        email,
                        (!email.equals("") && !phone.equals("")) ? getString(R.string.settings_provider_info_or) : "",
                        (provider.landing.support.phone == null) ? Users.network.default1.support.phone : provider.landing.support.phone
                )
        );
        ((TextView) mMainView.findViewById(R.id.support_provide_info)).setText(text_info);

        String text=getResources().getString(R.string.settings_info,
                userName(),
                DeviceName.getDeviceName(),
                Channel.Stream.streamType().name,
                getString( provider.proxy != null && !provider.proxy.isEmpty()
                        ?R.string.proxy_yes
                        :R.string.proxy_no),
                Users.network.remote,
                String.format("%.3f",getResources().getInteger(R.integer.ver)/1000f).replace(",",".")
                ,DataMain.instance().getBase()==null
                        ?getString(R.string.settings_tarif_no)
                        :DataMain.instance().getBase().packet.name+"</b><br/>\n"
                        +getString(R.string.settings_packages_on_to, TimeFunc.dayHumanFormat().format(TimeFunc.parse(DataMain.instance().getBase().endAt))
                )
        );

        Log.i(TAG, text);
        Spanned text_info2 = Html.fromHtml(text);
        ((TextView) mMainView.findViewById(R.id.support_info)).setText(text_info2);


        init();

        // The three page buttons open Settings2Activity with page codes 601, 602 and 603. They use
        // the activity's startActivityForResult, so any result goes to the activity, not to this
        // fragment.
        mMainView.findViewById(R.id.agreement_button).setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), Settings2Activity.class);
            i.putExtra("page", 601);
            if (getActivity() != null) getActivity().startActivityForResult(i, 1);
        });

        mMainView.findViewById(R.id.regulation_button).setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), Settings2Activity.class);
            i.putExtra("page", 602);
            if (getActivity() != null) getActivity().startActivityForResult(i, 1);
        });

        mMainView.findViewById(R.id.privacy).setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), Settings2Activity.class);
            i.putExtra("page", 603);
            if (getActivity() != null) getActivity().startActivityForResult(i, 1);
        });

        mMainView.findViewById(R.id.update_button).setOnClickListener(v -> {
            selfUpdate();
        });


        mMainView.findViewById(R.id.agreement_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.regulation_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.privacy).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.update_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        return mMainView;
    }

    /**
     * This uses the fragment's own startActivityForResult, so the request-code-1 result comes back
     * to this fragment rather than to the activity.
     */
    private void selfUpdateStart() {
        Intent i = new Intent(getActivity(), SelfUpdateActivity.class);
        startActivityForResult(i, 1);
    }

    private void selfUpdate() {

        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App app) {
                // getResources needs an attached fragment, so a late answer after leaving the page
                // shows nothing.
                if (getActivity() == null) return;

                // The remote version must be strictly greater. A remote 1235 against a local 1234
                // asks to update, while 1234 or lower shows the no-update alert.
                if (app.version > getResources().getInteger(R.integer.ver)) {

                    WinTools.confirm3(WinTools.getActivity(),
                            getString(R.string.app_update_title),
                            getString(R.string.app_update_message,
                                    app.version, getResources().getInteger(R.integer.ver)),
                            getString(R.string.app_update),
                            getString(R.string.NO),
                            (dialog, which) -> {
                                // Only a BUTTON_NEGATIVE result starts the update; any other
                                // button does nothing here.
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    Log.i(TAG, "Start Update");
                                    selfUpdateStart();
                                }
                            }
                    );
                } else {
                    DialogTools.alert(getString(R.string.updateApp), getString(R.string.updateAppNo), null);
                }
            }

            @Override
            public void onError(int code, Message message) {
                // This is the same attachment check as in onLoad, since getString needs an
                // attached fragment.
                if (getActivity() != null)
                    DialogTools.alert(getString(R.string.updateApp), getString(R.string.error_update), null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The buttons container gets focus each time the page resumes, so D-pad navigation starts
        // there.
        mMainView.findViewById(R.id.buttons).requestFocus();
    }


    /**
     * Returns an HTML label, bold value included, for the settings_info text, or an empty string
     * when there is no user.
     */
    private String userName() {
        if (Users.user == null) return "";
        // The account line shows this masked phone; the login branch overwrites it with the
        // contract number.
        String viewPhone = GlobalVar.maskedText( getString(R.string.phone_mask_text), Users.user.phone);
        String info;

        if (GlobalVar.GlobalVars().getAuthType() == GlobalVar.AuthType.login) {

            String pref = WinTools.getActivity().getString(R.string.app_pref);
            Log.i(TAG, "pref:" + pref);
            Log.i(TAG, "username:" + Users.user.username);
            if (Users.network.provider != null){
                // The {prv} placeholder in app_pref becomes the network provider's id, or is
                // dropped when there is no provider.
                pref = pref.replace("{prv}", String.valueOf(Users.network.provider.id));
                Log.i(TAG, "pref :" + Users.network.provider.id);
            }else {
                Log.i(TAG, "pref :null" );
                pref = pref.replace("{prv}", "");
            }
            // Strips from the username both the provider-specific prefix and the prefix with an
            // empty {prv}, so either form leaves only the contract part.
            String login = Users.user.username.replace(pref, "").replace(WinTools.getActivity().getString(R.string.app_pref).replace("{prv}", ""), "");
            viewPhone=login;
            info = WinTools.getString(R.string.settings_contract) + ": <b>" + viewPhone + "</b>";
        }else {
            info = WinTools.getString(R.string.settings_account) + ": <b>" + viewPhone + "</b>";
        }
        return info;
    }
}
