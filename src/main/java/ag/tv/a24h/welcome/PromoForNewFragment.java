/*
 * Promo screen for a new user that shows the entered phone and the free-period text, then leads on
 * to the next login step. The phone arrives through the arguments bundle and is masked for
 * display. The free-period line is chosen by a chain of overrides. Like the login-code variant, an
 * info text pages between two texts on the D-pad and opens settings pages 601 or 603 on Enter.
 */
package ag.tv.a24h.welcome;

import ag.a24h.a24hApplication;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.Settings2Activity;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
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

public class PromoForNewFragment extends Base24hFragment {
    /**
     * Bundle key shared by newInstance and onCreate.
     */
    private static final String PHONE_ARG = "PHONE";
    private String phone;
    private TextView welcome_new_info;
    private int welcome_new_infoState = 1;

    /**
     * Use this instead of the constructor so the phone survives fragment re-creation through the
     * arguments bundle.
     */
    public static PromoForNewFragment newInstance(String phone) {
        PromoForNewFragment fragment = new PromoForNewFragment();
        Bundle args = new Bundle();
        args.putString(PHONE_ARG, phone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments phone stays null and is passed to maskedText as is.
        if (getArguments() != null)
            phone = getArguments().getString(PHONE_ARG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mMainView = inflater.inflate(R.layout.fragment_promo_for_new, container, false);
            if(a24hApplication.isWildRed())
                mMainView.setBackground(getResources().getDrawable(R.drawable.ewgister_wildred));
            init();

            // Post-increment: the page metric gets the count before this view, and the field then
            // moves on by one.
            Metrics.page("promo_for_new", String.valueOf(init_count++));

            String newPhone = "";
            newPhone += GlobalVar.maskedText(getString(R.string.phone_mask_text), phone);
            ((TextView) mMainView.findViewById(R.id.newPhone)).setText(getString(R.string.welcome_new_phone, newPhone));

            // The days text is built only once the network is known. Until then the layout's own
            // text stays.
            if(Users.network!=null) {
                String fine_time = getString(R.string.welcome_new_fine_days,
                        GlobalVar.decline(Users.network.promo_days, "days"));

                ((TextView) mMainView.findViewById(R.id.welcome_new_fine)).setText(fine_time);
            }

            // Later steps overwrite earlier ones. A positive region replaces the promo-days text,
            // 1 with the one-month string and any other positive value with the two-month string.
            // WildRed then overrides both.
            int region = GlobalVar.GlobalVars().app().isXiaomi();
            if(region>0){
                if(region==1) {
                    ((TextView) mMainView.findViewById(R.id.welcome_new_fine)).setText(R.string.welcome_new_fine1m);
                }else{
                    ((TextView) mMainView.findViewById(R.id.welcome_new_fine)).setText(R.string.welcome_new_fine2m);
                }
            }
            if(a24hApplication.isWildRed()){
                ((TextView) mMainView.findViewById(R.id.welcome_new_fine)).setText(R.string.welcome_new_fine);
            }

            mMainView.findViewById(R.id.btnExit).setOnClickListener(view -> exit());

            // Focus starts on Next, so the info text gets focus only when the user moves to it.
            mMainView.findViewById(R.id.nextButton).requestFocus();
            mMainView.findViewById(R.id.nextButton).setOnClickListener(view -> {
                Metrics.event("next_page", 0);
                action("EnterPhone2", 0);
            });

            welcome_new_info = mMainView.findViewById(R.id.welcome_new_info);
            Spanned result = Html.fromHtml(getString(R.string.welcome_new_info));
            welcome_new_info.setText(result);
            // Unlike the paging keys, gaining focus also resets the state to 1, so Enter right
            // after focusing opens page 601.
            welcome_new_info.setOnFocusChangeListener((view, b) -> {
                try {
                    if (b) {
                        Spanned result1 = Html.fromHtml(getString(R.string.welcome_new_info2));
                        welcome_new_info.setText(result1);
                        welcome_new_infoState = 1;
                    } else {
                        welcome_new_info.setText(result);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            });

            // Right shows info3 (state 2), Left shows info2 (state 1). Other keys fall through to
            // the Enter check or to return false.
            welcome_new_info.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;
                if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode){
                    Spanned result1 = Html.fromHtml(getString(R.string.welcome_new_info3));
                    welcome_new_info.setText(result1);
                    welcome_new_infoState = 2;
                    return true;
                } else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
                    Spanned result1 = Html.fromHtml(getString(R.string.welcome_new_info2));
                    welcome_new_info.setText(result1);
                    welcome_new_infoState = 1;
                    return true;
                } else if (getActivity() != null && GlobalVar.isEnter(event)) {
                    if(welcome_new_infoState == 1) {
                        Intent intent = new Intent(getActivity(), Settings2Activity.class);
                        intent.putExtra("prefix", "promo_for_new");
                        intent.putExtra("page", 601);
                        startActivityForResult(intent, 1);
                        return true;
                    } else {
                        Intent intent = new Intent(getActivity(), Settings2Activity.class);
                        intent.putExtra("prefix", "promo_for_new");
                        intent.putExtra("page", 603);
                        startActivityForResult(intent, 1);
                        return true;
                    }
                }
                return false;
            });

        }catch (OutOfMemoryError e){
            e.printStackTrace();
            if(WinTools.getActivity()!=null)
                WinTools.getActivity().freeMemory();
            action("EnterPhone2", 0);
        }
        return mMainView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Counts each return from the settings activity as a back visit with a fresh count.
        Metrics.back("promo_for_new", String.valueOf(init_count++));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key-down leaves through the same backCode action as the exit button. Other keys
        // return false unhandled.
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            exit();
            return true;
        }
        return false;
    }

    private void exit() {
        action("backCode", 0);
    }

}
