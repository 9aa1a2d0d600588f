/*
 * Registration promo screen that shows when the free base subscription ends. It loads the user's
 * subscriptions asynchronously and fills promoTime from the callback, leaving the layout text if
 * the load fails. Next logs a metric and moves to auth, and Back asks the app to confirm exit.
 */
package ag.tv.a24h.welcome;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.counters.Metrics;
import ag.tv.a24h.R;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PromoFragment extends Base24hFragment {

    protected static final String TAG = PromoFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_promo, container, false);

        // Post-increment, so the page metric and the later Next event carry different counts.
        Metrics.page("promo_register", String.valueOf(init_count++));

        mMainView.findViewById(R.id.nextButton).requestFocus();

        Date immediately = new Date();
        // 7 * 86400000 is 604,800,000 ms, one week, which still fits in int before widening to
        // long.
        long oneWeekFromNow = immediately.getTime() + 7 * 86400000;
        immediately.setTime(oneWeekFromNow);

        Users.subscriptions(new Subscription.Loader(){
            @Override
            public void onLoad(Subscription[] subscriptions) {
                // A subscription qualifies when its packet has price 0 and is marked base. If
                // several qualify, each overwrites promoTime and the last one parsed stays.
                for (Subscription subscription: subscriptions) {
                    if(subscription.packet.price==0 && subscription.packet.base) {
                        try {
                            String date = subscription.endAt;
                            Log.i(TAG, "date: " +date);
                            SimpleDateFormat formatgd= TimeFunc.fullDate2();
                            // Without a formatter, or when parsing gives null, the text is left
                            // unchanged. A ParseException is only printed.
                            if(formatgd!=null) {
                                Date parseDate = formatgd.parse(date);
                                if (parseDate != null) {
                                    String end = TimeFunc.dayHumanFormat().format(parseDate);

                                    ((TextView) mMainView.findViewById(R.id.promoTime)).setText(end);

                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

            @Override
            public void onError(int result, Message error) {

            }
        });

        mMainView.findViewById(R.id.nextButton).setOnClickListener(view -> {
            // Sends the count as it stands after the page metric's increment.
            Metrics.event("next", init_count);
            action("auth", 0);
        });
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is always consumed here, whether or not an app object exists to show the exit
        // confirmation. Other keys go to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                if (GlobalVar.GlobalVars().app() != null)
                    GlobalVar.GlobalVars().app().exitConfirm();
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
