/*
 * First welcome screen that shows how long the free period lasts and leads into login. The static
 * FirstCreate flag tells the first creation apart from later ones, which are logged as returns.
 * The free-period text is recomputed when a network event arrives. A skip button is shown only
 * when anonymous use and guest access are both allowed.
 */
package ag.tv.a24h.welcome;

import ag.a24h.a24hApplication;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;
import ag.tv.a24h.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class WelcomeFragment extends Base24hFragment {

    /**
     * Static, so it is shared by every instance in the process. Only the very first creation logs
     * a page visit.
     */
    static boolean FirstCreate = true;
    private TextView freeTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mMainView = inflater.inflate(R.layout.fragment_welcome, container, false);

            init();
            freeTime = mMainView.findViewById(R.id.freeTime);
            mMainView.findViewById(R.id.btnNext).setOnClickListener(view -> {
                Metrics.event("next", 1);
                action("backCode", 0);
            });
            // If the network is not loaded yet, the text is filled later by onEvent on the network
            // event.
            if(Users.network!=null)
                initWelcomePrice();


            // Hidden by default and made visible only when the resource and the network both allow
            // guests.
            if (mMainView.findViewById(R.id.skipButton) != null) {
                mMainView.findViewById(R.id.skipButton).setVisibility(View.GONE);
                if (getResources().getBoolean(R.bool.allow_anonymous)) {
                    if (Users.network != null && Users.network.is_guest_allowed) {
                        mMainView.findViewById(R.id.skipButton).setVisibility(View.VISIBLE);
                        mMainView.findViewById(R.id.skipButton).setOnClickListener(view -> skipButton());
                    }
                    // This listener is attached whenever allow_anonymous is true, even when the
                    // button stays hidden.
                    mMainView.findViewById(R.id.skipButton).setOnClickListener(view -> skipButton());
                }
            }

        }catch (RuntimeException e){
            if(getActivity()!=null)
                getActivity().finish();
        }

        if(FirstCreate) {
            Metrics.page("welcome", String.valueOf(init_count++));
            FirstCreate = false;
        } else
            Metrics.back("welcome", String.valueOf(init_count--));

        return mMainView;
    }

    private void skipButton() {

        Metrics.event("skip_register", 0);

        action("skip_register", 0);
    }

    /**
     * Steps overwrite one another in order. First comes the promo-days text, then region 1 or 2
     * gives one month and region 3 gives two months, and WildRed wins over all.
     */
    private void initWelcomePrice() {

        if (Users.network != null) {
            freeTime.setText(getString(R.string.welcome_days_free,
                    GlobalVar.decline(Users.network.promo_days, "days")));
        }else if(Users.network!=null && Users.network.provider!=null && Users.network.provider.id==1){
            freeTime.setText(R.string.welcome_7_days_free);
        }
        int region = GlobalVar.GlobalVars().app().isXiaomi();
        if(region==1 || region==2){
            freeTime.setText(R.string.welcome_1_month_free);
        } else if(region==3){
            freeTime.setText(R.string.welcome_2_month_free);
        }
        if(a24hApplication.isWildRed())
            ((TextView) mMainView.findViewById(R.id.freeTime)).setText(R.string.welcome_30_days_free);
    }

    @Override
    protected void onEvent(String eventName, long count, Intent data) {
        super.onEvent(eventName, count, data);
        // Recomputes the free-period text once the network data arrives.
        if("network".equals(eventName))
            initWelcomePrice();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key-down asks for exit confirmation and is consumed. Other keys return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            GlobalVar.GlobalVars().app().exitConfirm();
            return true;
        }
        return false;
    }

}
