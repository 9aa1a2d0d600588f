/*
 * Builds the restrictions settings page: a RecyclerView of three menu rows (profile, parental
 * controls and an "only TV" checkbox) next to a text pane that shows the focused row's
 * description. The static ListAdapter draws the rows from boolean preferences. It reports focus,
 * clicks and checkbox toggles as the GlobalVar actions "select_menu", "click_menu" and
 * "check_menu", which are the messages onEvent handles. onEvent updates the description, records a
 * metric, or opens Settings2Activity with the row id as the page. The parental-controls row goes
 * through openRestriction, which asks for the parental code first when the "settingsAccess"
 * preference is on.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.AutoPlayback;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.TimeOut;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

public class RestrictionsFragment extends Base24hFragment {

    /**
     * Built in onCreateView. onEvent switches on the ids (502 opens parental controls, 503 records
     * a metric), and each key selects both the preference a checkbox row toggles and the case in
     * showValue.
     */
    private SettingsTypeMenu[] settingsMenu;
    private RecyclerView list;
    private TextView description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_restrictions, container, false);
        init();

        // The profile row (501) has no id-specific branch, so a click on it reaches
        // Settings2Activity with page 501. The "onlyTV" key is the boolean preference that
        // clickCheckBox flips for row 503.
        settingsMenu = new SettingsTypeMenu[]{
                new SettingsTypeMenu(501, "profile", getString(R.string.settings_restrictions_profile), getString(R.string.settings_restrictions_profile_description), SettingsTypeMenu.MenuType.MORE),
                new SettingsTypeMenu(502, "settings_restrictions_parent_controls", getString(R.string.settings_restrictions_parent_controls), getString(R.string.settings_restrictions_parentcontrols_description), SettingsTypeMenu.MenuType.MORE),
                new SettingsTypeMenu(503, "onlyTV", getString(R.string.settings_restrictions_onlytv), getString(R.string.settings_restrictions_onlytv_description), SettingsTypeMenu.MenuType.CHECKBOX),
        };

        list = mMainView.findViewById(R.id.mainList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(layoutManager);
        // The adapter keeps this same array reference, so onEvent's loop over settingsMenu.length
        // matches the adapter's item count.
        ListAdapter adapter = new ListAdapter(settingsMenu);
        list.setAdapter(adapter);

        description = mMainView.findViewById(R.id.description);

        return mMainView;
    }

    @Override
    protected void onEvent(String message, long id, Intent event) {
        super.onEvent(message, id, event);
        // Messages with no case here are handled only by the base class call above.
        switch (message) {

            case "update_view":
                // Only rows currently laid out are refreshed. findViewHolderForAdapterPosition
                // returns null for positions with no bound holder, and those rows get their value
                // from showValue when they are next bound.
                for (int i = 0; i < settingsMenu.length; i++) {
                    ListAdapter.ItemHolder h = (ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition(i);
                    if (list.getAdapter() != null && h != null)
                        ((ListAdapter) list.getAdapter()).showValue(h);
                }
                break;
            case "check_menu":
                ListAdapter.ItemHolder h = (ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition((int) id);
                // For this message, id is the checkbox's new state from clickCheckBox (1 for on, 0
                // for off). That state is sent with the row key to Metrics.event, and only for row
                // 503.
                SettingsTypeMenu view = (SettingsTypeMenu) event.getSerializableExtra("obj");
                if (view != null) {
                    switch ((int) view.getId()) {
                        case 503:
                            Metrics.event(view.key, id);
                            break;
                    }
                }
                break;
            case "select_menu":
                DataObject data = (DataObject) event.getSerializableExtra("obj");
                // A null payload fails the instanceof test, so a missing or foreign payload leaves
                // the description unchanged.
                if (data instanceof SettingsTypeMenu) {

                    SettingsTypeMenu menu = (SettingsTypeMenu) event.getSerializableExtra("obj");
                    if (menu != null) {
                        // The description strings may carry HTML markup, which Html.fromHtml turns
                        // into styled text.
                        Spanned text = Html.fromHtml(menu.description);
                        description.setText(text);
                    }
                }
                break;
            case "click_menu":

                SettingsTypeMenu element = (SettingsTypeMenu) event.getSerializableExtra("obj");
                if (element != null) {

                    // Row 502 goes through the parental-code check. Any other row opens
                    // Settings2Activity with its own id as the page and request code 1.
                    if (element.getId() == 502) {
                        openRestriction();

                    } else {
                        // The fragment may already be detached when the event arrives, in which
                        // case nothing is opened.
                        if (getActivity() != null) {
                            Intent intent = new Intent(getActivity(), Settings2Activity.class);
                            intent.putExtra("page", element.id);
                            getActivity().startActivityForResult(intent, 1);
                        }
                    }
                }
                break;
        }

    }

    /**
     * With "settingsAccess" off (default false), the page opens directly. With it on, a numeric
     * dialog is posted 10 ms later on a new Handler, and onHide opens the page once the dialog
     * hides.
     */
    private void openRestriction() {
        // When settings access is locked, ask for the parental code first
        if (GlobalVar.GlobalVars().getPrefBoolean("settingsAccess", false)) {

            new Handler().postDelayed(() -> NumbersDialog.run((EventsActivity) getActivity(), getString(R.string.password_enter_title_dialog),
                    new NumbersDialog.Result() {
                        @Override
                        public boolean onSubmit(String text) {
                            // The entered digits must equal the current user's parental code
                            // exactly. A mismatch returns false and is reported both as a
                            // GlobalVar error with code 4 and, while attached, as a toast.
                            boolean ok = text.equals(Users.user.parental_code);
                            if (!ok) {
                                GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4);
                                if (getActivity() != null)
                                    Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                            }
                            return ok;
                        }

                        @Override
                        public void onHide() {
                            openRestrictionActivity();
                        }
                    }), 10);

        } else {
            openRestrictionActivity();
        }
    }

    /**
     * Uses page 502, the same value as the parental-controls row id, so both paths open the same
     * page.
     */
    final void openRestrictionActivity() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), Settings2Activity.class);
            intent.putExtra("page", 502);
            getActivity().startActivityForResult(intent, 1);
        }

    }

    /**
     * Static, so it holds no reference to the fragment. It talks to it only through GlobalVar
     * actions and shared preferences.
     */
    public static class ListAdapter extends RecyclerView.Adapter<ListAdapter.ItemHolder> {

        SettingsTypeMenu[] mDataSet;

        public ListAdapter(SettingsTypeMenu[] dataSet) {
            mDataSet = dataSet;
        }

        /**
         * Replaces the array and redraws every row. The fragment's settingsMenu field still refers
         * to the array passed to the constructor.
         */
        public void set(SettingsTypeMenu[] dataSet) {
            mDataSet = dataSet;
            notifyDataSetChanged();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_settings_type, parent, false);
            return new ItemHolder(v);
        }

        /**
         * Rows of type ATTENTION keep the attention color set in onBindViewHolder; other rows
         * switch between the focus and normal text colors. Gaining focus broadcasts "select_menu"
         * with the row's position and menu, which fills the description pane.
         */
        void focus(boolean hasFocus, int position, View itemView, SettingsTypeMenu menu) {
            TextView textView = itemView.findViewById(R.id.name);
            if (!menu.type.equals(SettingsTypeMenu.MenuType.ATTENTION))
                textView.setTextColor(itemView.getContext().getResources().getColor(
                        hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color));
            if (hasFocus)
                GlobalVar.GlobalVars().action("select_menu", position, menu);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // Holders are recycled, so data is reassigned on every bind. The click and focus
            // listeners below read holder.data when they fire, not when they are created.
            holder.data = mDataSet[position];
            TextView text = holder.itemView.findViewById(R.id.name);
            text.setText(holder.data.name);

            TextView value = holder.itemView.findViewById(R.id.value);

            ImageView checkbox = holder.itemView.findViewById(R.id.checkbox);
            checkbox.setVisibility(holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX ? View.VISIBLE : View.GONE);

            ImageView more = holder.itemView.findViewById(R.id.more);
            ImageView next = holder.itemView.findViewById(R.id.next);

            // A checkbox row shows on/off from the preference named by its key (default false) and
            // hides the value text. Other rows show the value text filled by showValue.
            if (holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX) {
                boolean result = GlobalVar.GlobalVars().getPrefBoolean(holder.data.key, false);
                checkbox.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(result ? R.drawable.on : R.drawable.off));
                value.setVisibility(View.GONE);
            } else {
                value.setVisibility(View.VISIBLE);
            }
            // The position is captured at bind time and is passed along with focus events.
            holder.itemView.setOnFocusChangeListener((View v, boolean hasFocus) -> focus(hasFocus, position, v, holder.data));
            // SELECT rows show the "more" icon and MORE rows the "next" arrow. The only row of
            // type CHECKBOX in this fragment's menu shows neither.
            if (holder.data.type == SettingsTypeMenu.MenuType.SELECT) more.setVisibility(View.VISIBLE);
            if (holder.data.type == SettingsTypeMenu.MenuType.MORE) next.setVisibility(View.VISIBLE);
            if (holder.data.type == SettingsTypeMenu.MenuType.ATTENTION) {
                text.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.settings_text_attention));
            } else {
                text.setTextColor(holder.itemView.getContext().getResources().getColorStateList(R.drawable.settings_text));
            }


            holder.itemView.setOnClickListener(view -> {
                // Checkbox rows toggle their preference here. Every other row type is passed to
                // the fragment as "click_menu".
                if (holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX) {
                    // Turning on settings access protection requires the parental code
                    if (holder.data.key.equals("settingsAccess") && !GlobalVar.GlobalVars().getPrefBoolean(holder.data.key, false)) {
                        // A code is asked for only when "settingsAccess" is being switched from
                        // off to on; switching it off toggles at once. After the dialog hides, the
                        // toggle is posted 10 ms later.
                        NumbersDialog.run(WinTools.getActivity(), WinTools.getActivity().getString(R.string.password_enter_title_dialog),
                                new NumbersDialog.Result() {
                                    @Override
                                    public boolean onSubmit(String text) {
                                        boolean ok = text.equals(Users.user.parental_code);
                                        if (!ok) {
                                            GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4);
                                            Toasty.error(WinTools.getActivity(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                                        }
                                        return ok;
                                    }

                                    @Override
                                    public void onHide() {
                                        new Handler().postDelayed(() -> clickCheckBox(holder, checkbox), 10);
                                    }
                                });
                    } else {
                        clickCheckBox(holder, checkbox);
                    }
                    // Only "settingsAccess" takes the dialog path, so for "ageAccess" the toggle
                    // above has already been stored when the device settings update runs.
                    if (holder.data.key.equals("ageAccess")) {
                        Device.device.updateSettings(null);
                    }

                } else {
                    GlobalVar.GlobalVars().action("click_menu", position, holder.data);
                }
            });

            showValue(holder);
        }

        /**
         * Reads the preference, stores its negation, swaps the icon and broadcasts "check_menu"
         * with the new state as the id. Example: a stored false becomes true, the icon shows "on",
         * and the id sent is 1.
         */
        void clickCheckBox(ItemHolder holder, ImageView checkbox) {
            boolean result = GlobalVar.GlobalVars().getPrefBoolean(holder.data.key, false);
            result = !result;
            GlobalVar.GlobalVars().setPrefBoolean(holder.data.key, result);
            checkbox.setImageDrawable(checkbox.getContext().getResources().getDrawable(result ? R.drawable.on : R.drawable.off));
            GlobalVar.GlobalVars().action("check_menu", result ? 1 : 0, holder.data);
        }

        /**
         * Looks up the row's value TextView and fills it according to the row key. A key with no
         * case leaves the text as it was, which is the case for checkbox rows, whose value view is
         * hidden anyway. Of these cases, only "profile" and
         * "settings_restrictions_parent_controls" match rows in this fragment's menu.
         */
        public void showValue(ItemHolder holder) {
            TextView value = holder.itemView.findViewById(R.id.value);

            switch (holder.data.key) {
                case "profile":
                    boolean autoLogin = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
                    boolean autoSave = GlobalVar.GlobalVars().getPrefBoolean("autosave", false);
                    Profiles profile = Device.device == null ? null : Device.device.currentProfile();
                    // True only when autologin is on and either a current profile exists or
                    // autosave is on. With autologin on and autosave on, the text is the
                    // autosave-yes string. With autologin on, autosave off and a profile present,
                    // it is the profile name. With autologin off, or with autosave off and no
                    // profile, it is the autologin-no string, so profile.name is read only when
                    // profile is non-null.
                    boolean profileName = profile == null && !autoSave ? false : autoLogin;
                    value.setText(profileName ? (autoSave ? holder.itemView.getContext().getString(R.string.settings_restrictions_autosave_yes) :
                            profile.name) : holder.itemView.getContext().getString(R.string.settings_restrictions_autologin_no));
                    break;

                case "balance":
                    value.setText(value.getContext().getString(R.string.settings_payment_balans_value, Users.user.userBalance()));
                    break;

                case "cards":
                    value.setText(value.getContext().getString(R.string.settings_payment_card_value, Users.cardCount()));
                    break;

                case "ageTime":
                    value.setText(AgeTime.current().name);
                    break;

                case "auto_playback":
                    value.setText(AutoPlayback.currentObject().name);
                    break;

                case "playback_timeout":
                    // The timeout's display name is shown with the localized prefix string
                    // removed.
                    value.setText(new TimeOut(TimeOut.current()).name.replace(WinTools.getActivity().getString(R.string.settings_video_timeout_format_prefix), ""));
                    break;

                case "display_format":
                    value.setText(DisplayFormat.displayType().humanName);
                    break;

                case "stream":
                    value.setText(Channel.Stream.streamType().humanName);
                    break;

                case "settings_restrictions_parent_controls":
                    // The preference shares its name with the row key. Its default is false, which
                    // selects the "off" text.
                    boolean rcontrols = GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false);
                    int resTxt =  rcontrols? R.string.settings_restrictions_age_access_on: R.string.settings_restrictions_age_access_off;
                    value.setText(holder.itemView.getContext().getString(resTxt));
                    break;

            }
        }

        /**
         * The value text showValue puts in a row with this key, for lists that draw the rows
         * themselves; null for keys without one. id is the row's menu id.
         */
        public static String value(String key, int id) {
            // Uses the current activity from WinTools as the Context for string lookups. Each case
            // mirrors the matching case in showValue.
            Context context = WinTools.getActivity();
            switch (key) {
                case "profile":
                    boolean autoLogin = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
                    boolean autoSave = GlobalVar.GlobalVars().getPrefBoolean("autosave", false);
                    Profiles profile = Device.device == null ? null : Device.device.currentProfile();
                    // Same rule as in showValue: with autosave off and no current profile, the
                    // autologin-no text is returned instead of a profile name.
                    boolean profileName = profile == null && !autoSave ? false : autoLogin;
                    return profileName ? (autoSave ? context.getString(R.string.settings_restrictions_autosave_yes) :
                            profile.name) : context.getString(R.string.settings_restrictions_autologin_no);
                case "balance":
                    return context.getString(R.string.settings_payment_balans_value, Users.user.userBalance());
                case "cards":
                    return context.getString(R.string.settings_payment_card_value, Users.cardCount());
                case "ageTime":
                    return AgeTime.current().name;
                case "auto_playback":
                    return AutoPlayback.currentObject().name;
                case "playback_timeout":
                    return new TimeOut(TimeOut.current()).name.replace(context.getString(R.string.settings_video_timeout_format_prefix), "");
                case "display_format":
                    return DisplayFormat.displayType().humanName;
                case "stream":
                    return Channel.Stream.streamType().humanName;
                case "settings_restrictions_parent_controls":
                    return context.getString(GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false)
                            ? R.string.settings_restrictions_age_access_on : R.string.settings_restrictions_age_access_off);
            }
            // Keys without a case, including checkbox keys such as "onlyTV", yield null.
            return null;
        }

        @Override
        public int getItemCount() {
            // One row per menu entry. An empty array gives an empty list.
            return mDataSet.length;
        }

        public class ItemHolder extends RecyclerView.ViewHolder {

            /**
             * Assigned in onBindViewHolder before any listener is attached. Null until the holder
             * is first bound.
             */
            SettingsTypeMenu data;

            ItemHolder(View item) {
                super(item);
            }
        }
    }
}
