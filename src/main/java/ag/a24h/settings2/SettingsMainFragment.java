/*
 * Builds the top-level settings menu, whose item ids are Settings2Activity page ids. Entries are
 * chosen by whether payment is allowed and by the show_tariffs flag, then shown in a RecyclerView
 * through RestrictionsFragment's ListAdapter. Events drive it afterwards: "select_menu" shows the
 * focused item's description, "click_menu" opens a new Settings2Activity for the chosen page id,
 * and "update_view" asks the adapter to refresh each laid-out row.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SettingsMainFragment extends Base24hFragment {
    /**
     * Filled in onCreateView; the update_view handler iterates it, so it relies on the view having
     * been created first.
     */
    private SettingsTypeMenu[] settingsMenu;
    private TextView description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_main, container, false);
        init();

        // Three variants: all items 1 to 7 when payment is allowed; without payment (3) when only
        // tariffs are shown; without payment and subscriptions (2 and 3) otherwise. Each id must
        // exist in the Settings2Activity table, or the opened page shows no fragment.
        if( Users.allowPayment() ) {
            settingsMenu = new SettingsTypeMenu[]{
                    new SettingsTypeMenu(1, "", getString(R.string.settings_main_base), getString(R.string.settings_main_base_description)),
                    new SettingsTypeMenu(2,"", getString(R.string.settings_main_subscribe), getString(R.string.settings_main_subscribe_description)),
                    new SettingsTypeMenu(3,"", getString(R.string.settings_main_payment), getString(R.string.settings_main_payment_description)),
                    new SettingsTypeMenu(4,"", getString(R.string.settings_main_promocode), getString(R.string.settings_main_promocode_description)),
                    new SettingsTypeMenu(5,"", getString(R.string.settings_main_restrictions), getString(R.string.settings_main_restrictions_description)),
                    new SettingsTypeMenu(6,"", getString(R.string.settings_main_support), getString(R.string.settings_main_support_description)),
                    new SettingsTypeMenu(7, "", getString(R.string.settings_main_exit), getString(R.string.settings_main_exit_description))
            };
        } else if( getResources().getBoolean(R.bool.show_tariffs) ) {
            settingsMenu = new SettingsTypeMenu[]{
                    new SettingsTypeMenu(1, "", getString(R.string.settings_main_base), getString(R.string.settings_main_base_description)),
                    new SettingsTypeMenu(2,"", getString(R.string.settings_main_subscribe), getString(R.string.settings_main_subscribe_description)),
                    new SettingsTypeMenu(4,"", getString(R.string.settings_main_promocode), getString(R.string.settings_main_promocode_description)),
                    new SettingsTypeMenu(5,"", getString(R.string.settings_main_restrictions), getString(R.string.settings_main_restrictions_description)),
                    new SettingsTypeMenu(6,"", getString(R.string.settings_main_support), getString(R.string.settings_main_support_description)),
                    new SettingsTypeMenu(7, "", getString(R.string.settings_main_exit), getString(R.string.settings_main_exit_description))
            };

        } else {
            settingsMenu = new SettingsTypeMenu[]{
                    new SettingsTypeMenu(1, "", getString(R.string.settings_main_base), getString(R.string.settings_main_base_description)),
                    new SettingsTypeMenu(4, "", getString(R.string.settings_main_promocode), getString(R.string.settings_main_promocode_description)),
                    new SettingsTypeMenu(5, "", getString(R.string.settings_main_restrictions), getString(R.string.settings_main_restrictions_description)),
                    new SettingsTypeMenu(6, "", getString(R.string.settings_main_support), getString(R.string.settings_main_support_description)),
                    new SettingsTypeMenu(7, "", getString(R.string.settings_main_exit), getString(R.string.settings_main_exit_description))
            };
        }
        list = (RecyclerView) mMainView.findViewById(R.id.mainList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(mLayoutManager);

        // Reuses the adapter class defined in RestrictionsFragment for these menu items.
        RestrictionsFragment.ListAdapter adapter = new RestrictionsFragment.ListAdapter(settingsMenu);

        list.setAdapter(adapter);

        description = (TextView) mMainView.findViewById(R.id.description);

        return mMainView;
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        super.onEvent(action, id, intent);

        switch (action) {
            case "select_menu": {
                // The type check guards the cast; other objects sent with select_menu leave the
                // description unchanged.
                DataObject obj = (DataObject) intent.getSerializableExtra("obj");
                if (obj instanceof SettingsTypeMenu) {
                    SettingsTypeMenu item = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                    if (item != null) {
                        description.setText(item.description);
                    }
                }
                break;
            }
            case "click_menu": {
                SettingsTypeMenu item = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                if (item != null) {
                    // The page extra is the item id. The activity, not this fragment, starts the
                    // child with request code 1, so the result reaches
                    // Settings2Activity.onActivityResult.
                    Intent intentStart = new Intent(getActivity(), Settings2Activity.class);
                    intentStart.putExtra("page", item.id);
                    if( ( getActivity() != null ) )
                        getActivity().startActivityForResult(intentStart, 1);
                }
                break;
            }
            case "update_view": {
                // findViewHolderForAdapterPosition returns null for rows that are not currently
                // laid out; those rows are skipped and only visible holders get showValue.
                for (int i = 0; i < settingsMenu.length; i++) {
                    RestrictionsFragment.ListAdapter.ItemHolder holder = (RestrictionsFragment.ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition(i);
                    if (holder != null
                            && list.getAdapter() != null)
                        ((RestrictionsFragment.ListAdapter) list.getAdapter()).showValue(holder);
                }
                break;
            }
        }
    }

    private RecyclerView list;
}
