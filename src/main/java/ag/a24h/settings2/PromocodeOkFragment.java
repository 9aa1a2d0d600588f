/*
 * Builds a one-button result page from the "description" extra of the activity's intent and sets
 * the activity result before anything is clicked. It then starts a light reload of the shared
 * data; its stage texts go to the global alert action and its errors to the global error handler.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Promo code done page (411): what the code gave. The subscriptions are reloaded, and the pages
 * under this one close when it does (hide_dialog) so that the settings show the new state.
 */
public class PromocodeOkFragment extends Base24hFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_promocode_result, container, false);
        init();
        // Without an activity there is no intent to read and no result to set, so only the bare
        // inflated layout is returned.
        if (getActivity() == null) return mMainView;
        // The result is set at creation, so it is the same whether the page closes by OK or by
        // back.
        getActivity().setResult(ActivityResult.hide_dialog.index());

        String description = getActivity().getIntent().getStringExtra("description");
        ((ImageView) mMainView.findViewById(R.id.icon)).setImageResource(R.drawable.on);
        ((TextView) mMainView.findViewById(R.id.title)).setText(R.string.ok_promo_code);
        ((TextView) mMainView.findViewById(R.id.message)).setText(description == null ? "" : description);
        Button ok = mMainView.findViewById(R.id.btnOk);
        ok.setText(R.string.dialog_ok);
        ok.setOnClickListener(v -> {
            if (getActivity() != null) getActivity().finish();
        });
        // The shared result layout also has a cancel button; hiding it leaves OK as the only
        // control, and OK takes focus so the first confirm press hits it.
        mMainView.findViewById(R.id.btnCancel).setVisibility(View.GONE);
        ok.requestFocus();

        DataMain.instance().loadLightData(new DataMain.Loader() {
            // Empty: the page shows nothing more when the reload ends.
            @Override
            public void onLoad() {
            }

            @Override
            public void onInfo(String info) {
                GlobalVar.GlobalVars().action("showAlertInfo", 0, new Message(new Message.Error(info)));
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 2L);
            }
        });
        return mMainView;
    }
}
