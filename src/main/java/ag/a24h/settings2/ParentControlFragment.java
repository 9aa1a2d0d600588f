/*
 * Shows the parental control settings: a main list with an on/off checkbox (511) and a
 * change-password action (513), plus a sub-list of restriction options (521 to 523) whose panel is
 * visible only while parental control is on. onEvent handles "select_menu" (description),
 * "click_menu" (cycling ageTime, starting a password change, or a delayed device settings update),
 * "check_menu" (Metrics and the panel toggle) and "update_view" (redrawing sub-list rows). A
 * password change is a chain of two dialogs. change_password compares the entered code with
 * Users.user.parental_code, and its onHide schedules new_password. new_password stores the entered
 * text and sends it through Users.user.parentalCode when its own dialog hides.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

public class ParentControlFragment extends Base24hFragment {
    private TextView description;
    /**
     * Kept as a field because "update_view" walks its length to find the sub-list holders.
     */
    private SettingsTypeMenu[] subSettingsMenu;
    private String new_password;
    /**
     * Panel holding the sub-list; its visibility follows the stored preference at creation and row
     * 511's checkbox afterwards.
     */
    private View restrictionType;
    private RecyclerView list, subList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_parent_control, container, false);
        init();

        SettingsTypeMenu[] settingsMenu = new SettingsTypeMenu[]{
                new SettingsTypeMenu(511, "settings_restrictions_parent_controls", getString(R.string.settings_restrictions_parent_controls), getString(R.string.settings_restrictions_age_access_description), SettingsTypeMenu.MenuType.CHECKBOX),
                new SettingsTypeMenu(513, "changePassword", getString(R.string.settings_restrictions_change_password), getString(R.string.settings_restrictions_change_password_description), SettingsTypeMenu.MenuType.CLICK),
        };
        list = mMainView.findViewById(R.id.mainList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(mLayoutManager);

        subList = mMainView.findViewById(R.id.subList);
        RecyclerView.LayoutManager mLayoutManager2 = new LinearLayoutManager(mMainView.getContext());
        subList.setLayoutManager(mLayoutManager2);


        description = mMainView.findViewById(R.id.description);
        list.setAdapter(new RestrictionsFragment.ListAdapter(settingsMenu));

        restrictionType = mMainView.findViewById(R.id.restriction_type);
        // Reads the same key as row 511. The default is false, so the panel starts hidden when
        // nothing is stored yet.
        boolean check1 = GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false);
        restrictionType.setVisibility(check1 ? View.VISIBLE : View.GONE);
        // Set to update_view whenever this screen is created, whether or not any setting then
        // changes.
        if (getActivity() != null)
            getActivity().setResult(ActivityResult.update_view.index());

        if (getActivity() != null) {

            // Built only while attached to an activity, because getString needs one.
            subSettingsMenu = new SettingsTypeMenu[]{
                    new SettingsTypeMenu(521, "settingsAccess", getString(R.string.settings_restrictions_settingsAccess), getString(R.string.settings_restrictions_settingsAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
                    new SettingsTypeMenu(522, "ageAccess", getString(R.string.settings_restrictions_ageAccess), getString(R.string.settings_restrictions_ageAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
                    new SettingsTypeMenu(523, "ageTime", getString(R.string.settings_restrictions_ageTime), getString(R.string.settings_restrictions_ageTime_description), SettingsTypeMenu.MenuType.SELECT),
            };
            subList.setAdapter(new RestrictionsFragment.ListAdapter(subSettingsMenu));
        }
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long position, Intent intent) {
        super.onEvent(event, position, intent);
        RestrictionsFragment.ListAdapter.ItemHolder itemHolder;
        switch (event) {
            case "select_menu":
                DataObject obj = (DataObject) intent.getSerializableExtra("obj");
                if (obj instanceof SettingsTypeMenu) {
                    Spanned spanned = Html.fromHtml(((SettingsTypeMenu) obj).description);
                    description.setText(spanned);
                }
                break;
            case "click_menu":
                // Defaults to 1 but is used only in the ageTime branch, which overwrites it.
                long value = 1;
                SettingsTypeMenu obj2 = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                if (obj2 != null) {
                    // For ageTime, the value is advanced first. "update_view" is then broadcast so
                    // the sub-list rows redraw, and the new value is reported.
                    if (obj2.id == 523) {
                        value = AgeTime.next_value();
                        action("update_view", 0);
                        Metrics.event(obj2.key, value);
                    }

                    if (obj2.getId() == 513) {
                        // The dialog opens 10 ms later through a Handler. The early return skips
                        // the device settings update below.
                        new Handler().postDelayed(() -> change_password(), 10);
                        return;
                    }
                }

                // Every other click, including 523 and an event with no object, pushes settings to
                // the device 100 ms later.
                new Handler().postDelayed(() -> Device.device.updateSettings(null), 100);
                break;
            case "check_menu":
                // For checkboxes, position carries the new state. For row 511, a value of 1 shows
                // the restriction panel and any other value hides it.
                value = position;
                obj = (DataObject) intent.getSerializableExtra("obj");
                if (obj instanceof SettingsTypeMenu) {
                    Metrics.event(((SettingsTypeMenu) obj).key, value);
                    if (obj.getId() == 511)
                        restrictionType.setVisibility(value == 1 ? View.VISIBLE : View.GONE);
                }
                break;

            case "update_view":
                for (int i = 0; i < subSettingsMenu.length; i++) {
                    itemHolder = (RestrictionsFragment.ListAdapter.ItemHolder) subList.findViewHolderForAdapterPosition(i);
                    // Rows that are off screen have no holder and are skipped.
                    if (list == null || list.getAdapter() == null || itemHolder == null) continue;

                    ((RestrictionsFragment.ListAdapter) list.getAdapter()).showValue(itemHolder);
                }
                break;
        }
    }


    private void change_password() {
        NumbersDialog.run((EventsActivity) getActivity(), getString(R.string.old_password_enter_title_dialog), new NumbersDialog.Result() {
            @Override
            public boolean onSubmit(String text) {
                // Exact string match against the stored parental code. A mismatch reports an error
                // through GlobalVar with code 4, shows a toast when attached, and returns false.
                boolean result = text.equals(Users.user.parental_code);
                if (!result) {
                    GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4);
                    if (getActivity() != null)
                        Toasty.info(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                }
                return result;
            }

            @Override
            public void onHide() {
                // The new-password dialog is scheduled 10 ms after this one hides.
                new Handler().postDelayed(() -> new_password(), 10);
            }
        });
    }

    private void new_password() {
        NumbersDialog.run((EventsActivity) getActivity(), getString(R.string.new_password_enter_title_dialog), new NumbersDialog.Result() {
            @Override
            public boolean onSubmit(String text) {
                // Any text is accepted and kept in the field so that onHide can send it.
                new_password = text;
                return true;
            }

            @Override
            public void onHide() {
                // Sends the stored code. On success a toast confirms the change if still attached;
                // on failure the error goes to GlobalVar with code 2.
                Users.user.parentalCode(new_password, new Users.UserLoad() {
                    @Override
                    public void onLoad(Users user) {
                        if (getActivity() != null)
                            Toasty.info(getActivity(), getString(R.string.settings_password_changed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(int code, Message err) {
                        GlobalVar.GlobalVars().error(err, 2);
                    }
                });
            }
        });
    }

}
