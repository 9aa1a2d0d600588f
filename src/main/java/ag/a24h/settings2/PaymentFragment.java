/*
 * Payment settings menu with two entries, balance and cards, shown in a RecyclerView through
 * RestrictionsFragment's list adapter. Highlighting an entry shows its description below the list.
 * Clicking one opens Settings2Activity on the page whose number is the entry's id.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PaymentFragment extends Base24hFragment {
    private TextView description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_payment, container, false);
        init();
        description = mMainView.findViewById(R.id.description);

        // Ids 301 and 302 are passed as the page extra when an entry is clicked, so they decide
        // which Settings2Activity page opens.
        SettingsTypeMenu menu[] = new SettingsTypeMenu[]{
                new SettingsTypeMenu(301,
                        "balance",
                        getString(R.string.settings_payment_balans),
                        getString(R.string.settings_payment_balans_description),
                        SettingsTypeMenu.MenuType.MORE),
                new SettingsTypeMenu(302,
                        "cards",
                        getString(R.string.settings_payment_cards),
                        getString(R.string.settings_payment_cards_description),
                        SettingsTypeMenu.MenuType.MORE)
        };


        RecyclerView mainList = mMainView.findViewById(R.id.mainList);
        mainList.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        mainList.setAdapter(new RestrictionsFragment.ListAdapter(menu));
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            case "select_menu":
                DataObject item = (DataObject) data.getSerializableExtra("obj");
                if (item instanceof SettingsTypeMenu) {
                    // Descriptions are HTML strings, so they are rendered with their markup
                    // instead of as plain text.
                    Spanned text = Html.fromHtml(((SettingsTypeMenu) item).description);
                    description.setText(text);
                }
                break;
            case "click_menu":
                // Only a non-null menu item opens a page, and only while the fragment is attached,
                // since the Intent needs the activity.
                SettingsTypeMenu menu = (SettingsTypeMenu) data.getSerializableExtra("obj");
                if (menu != null && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), Settings2Activity.class);
                    intent.putExtra("page", menu.id);
                    // Launched for a result with request code 100, so the new page's result comes
                    // back to this fragment.
                    startActivityForResult(intent, 100);
                }
                break;
        }
    }


}
