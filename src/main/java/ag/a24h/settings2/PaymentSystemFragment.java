/*
 * The fragment builds a list of payment ways from the first account's pay forms and the user's
 * saved cards. A click on a row becomes a Settings2Activity page, with the price and packet
 * forwarded from this activity's intent. loadData asks the account for its pay forms. onLoad
 * rebuilds both the menu and the forms map, keyed by the row ids it hands out, and the click
 * handler looks the form back up by that id. Selecting a row only updates the description text. A
 * failed load shows an error and tries again a second later.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Payment page (3): the ways to pay, the saved card first when there is one, then the active pay
 * forms of the account. A way opens the amount page with the price and packet this page got: the
 * card through page 301 (paid with the linked card), a pay form through page 310.
 */
public class PaymentSystemFragment extends Base24hFragment {
    private static final String TAG = PaymentSystemFragment.class.getSimpleName();
    /**
     * Row id of the saved card.
     */
    private static final int CARD_ID = 301;

    private TextView description;
    private RecyclerView mainList;
    /**
     * Maps each pay-form row id, from 3100 upward, to its form. The map is cleared and refilled on
     * each load, so the ids follow the list currently shown.
     */
    private final HashMap<Integer, Users.Account.PayForms> forms = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_payment, container, false);
        init();
        description = mMainView.findViewById(R.id.description);
        mainList = mMainView.findViewById(R.id.mainList);
        mainList.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        loadData();
        return mMainView;
    }

    private void loadData() {
        // With no user, or a user with no account, no request is made and the list stays empty.
        if (Users.user == null || Users.user.accounts == null || Users.user.accounts.length == 0) return;
        Users.user.accounts[0].loadPayForm(new Users.Account.loadAll() {
            @Override
            public void onLoad(Users.Account.PayForms[] payForms) {
                ArrayList<SettingsTypeMenu> menu = new ArrayList<>();
                forms.clear();
                // Only the first saved card is offered. Its number is passed through maskedText2
                // with a mask of four groups of four digits.
                if (Users.cardCount() > 0) {
                    String number = GlobalVar.maskedText2("0000 0000 0000 0000", Users.cards[0].number);
                    menu.add(new SettingsTypeMenu(CARD_ID, "card",
                            getString(R.string.settings_payment_system_card, number),
                            getString(R.string.settings_payment_system_card_description),
                            SettingsTypeMenu.MenuType.MORE));
                }
                // Ids start at 3100 and grow only for active forms, so they stay apart from
                // CARD_ID 301. For example, forms [inactive, active, active] get 3100 and 3101.
                int id = 3100;
                for (Users.Account.PayForms form : payForms) {
                    if (!form.is_active) continue;
                    forms.put(id, form);
                    menu.add(new SettingsTypeMenu(id, "m" + form.id, form.title,
                            form.description == null ? "" : form.description, SettingsTypeMenu.MenuType.MORE));
                    id++;
                }
                Log.i(TAG, "pay forms:" + forms.size());
                // The list adapter of RestrictionsFragment is reused for these menu rows.
                mainList.setAdapter(new RestrictionsFragment.ListAdapter(menu.toArray(new SettingsTypeMenu[0])));
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2L);
                // Retries a second later while the page is shown.
                new Handler().postDelayed(() -> {
                    // Retries stop once the fragment has no activity. While it is attached, each
                    // failure schedules one more try.
                    if (getActivity() != null) loadData();
                }, 1000);
            }
        });
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            case "select_menu": {
                DataObject item = (DataObject) data.getSerializableExtra("obj");
                if (item instanceof SettingsTypeMenu)
                    description.setText(Html.fromHtml(((SettingsTypeMenu) item).description));
                break;
            }
            case "click_menu": {
                SettingsTypeMenu menu = (SettingsTypeMenu) data.getSerializableExtra("obj");
                // A click with no menu object, or one that arrives after detaching, is ignored.
                if (menu == null || getActivity() == null) break;
                Intent intent = new Intent(getActivity(), Settings2Activity.class);
                if (menu.id == CARD_ID) {
                    intent.putExtra("page", 301);
                } else {
                    Users.Account.PayForms form = forms.get(menu.id);
                    // A row id that is not in forms opens nothing.
                    if (form == null) break;
                    intent.putExtra("page", 310);
                    intent.putExtra("payment", form);
                }
                Intent current = getActivity().getIntent();
                // Price and packet come from the intent that opened this page and are passed on
                // unchanged. A missing price becomes 0.
                intent.putExtra("price", current.getFloatExtra("price", 0));
                intent.putExtra("packet", current.getSerializableExtra("packet"));
                startActivityForResult(intent, 100);
                break;
            }
        }
    }
}
