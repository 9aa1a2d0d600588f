/*
 * The fragment shows a horizontal list: two synthetic choices followed by the account's profiles.
 * It marks the row that matches the saved autologin and autosave preferences and the device's
 * current profile. A click writes those preferences back and closes the activity. load fetches the
 * profiles, show builds the data set and adapter, and select maps the chosen row to the two flags.
 * For a real profile, select also sets that profile on the device and sends the update.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.Profiles;
import ag.a24h.common.Base24hFragment;
import ag.a24h.v4.holders.ProfileHolders;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Profile at start (page 501): "choose every time" (autologin off), "the last chosen" (autologin
 * and autosave on), or one of the profiles, which is bound to the device (autologin on, autosave
 * off). The restrictions page shows the choice from the same preferences.
 */
public class ProfileSelectFragment extends Base24hFragment {
    private static final String TAG = ProfileSelectFragment.class.getSimpleName();
    private RecyclerView profileList;
    private ApiViewAdapter profileAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_profile_select, container, false);
        init();
        profileList = mMainView.findViewById(R.id.profileList);
        profileList.setLayoutManager(new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        load();
        return mMainView;
    }

    private void load() {
        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] profiles) {
                show(profiles);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });
    }

    /**
     * Builds a Profiles entry for a choice that is not a real profile. The ids "-1" and "-2" are
     * what select switches on, and both the entry and its inner profile carry the label.
     */
    private static Profiles choice(String id, String name) {
        Profiles p = new Profiles();
        p.id = id;
        p.name = name;
        p.profile = new Profiles.Profile();
        p.profile.name = name;
        return p;
    }

    private void show(Profiles[] profiles) {
        // A result that arrives after the fragment has left its activity is dropped, since
        // getString needs an attached fragment.
        if (getActivity() == null) return;
        // Two extra slots go in front. For example, 3 profiles give 5 rows, with the fetched
        // profiles at indices 2 to 4.
        Profiles[] dataSet = new Profiles[profiles.length + 2];
        dataSet[0] = choice("-1", getString(R.string.settings_profile_select_every_time));
        dataSet[1] = choice("-2", getString(R.string.settings_profile_select_last));
        System.arraycopy(profiles, 0, dataSet, 2, profiles.length);

        boolean autoLogin = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
        boolean autoSave = GlobalVar.GlobalVars().getPrefBoolean("autosave", false);
        Profiles current = Device.device == null ? null : Device.device.currentProfile();
        // The default is "every time". Autologin with autosave picks "last". Autologin alone picks
        // the profile whose id equals the device's current one, and stays on "every time" if none
        // matches or there is no current profile.
        long selected = dataSet[0].getId();
        if (autoLogin && autoSave)
            selected = dataSet[1].getId();
        else if (autoLogin && current != null) {
            for (Profiles p : profiles)
                if (p.id.equals(current.id)) selected = p.getId();
        }

        profileAdapter = new ApiViewAdapter<>(dataSet, (view, item, type) -> {
            // Only a click acts; other focus types do nothing.
            if (type == FocusType.click) select((Profiles) item);
        }, ProfileHolders.class, selected, true);
        profileList.setAdapter(profileAdapter);
    }

    private void select(Profiles profiles) {
        Log.i(TAG, "select:" + profiles.id);
        switch (profiles.id) {
            case "-1":
                GlobalVar.GlobalVars().setPrefBoolean("autologin", false);
                GlobalVar.GlobalVars().setPrefBoolean("autosave", false);
                break;
            case "-2":
                GlobalVar.GlobalVars().setPrefBoolean("autologin", true);
                GlobalVar.GlobalVars().setPrefBoolean("autosave", true);
                break;
            default:
                GlobalVar.GlobalVars().setPrefBoolean("autologin", true);
                GlobalVar.GlobalVars().setPrefBoolean("autosave", false);
                // Without a device, the preferences still change but no profile is bound.
                if (Device.device != null) {
                    Device.device.setProfile(profiles.id);
                    // The result arrives through the callback. The activity is closed below
                    // without waiting for it, and an error only shows a message.
                    Device.device.update(true, new Device.loadDevice() {
                        @Override
                        public void onLoad(Device device) {
                            Log.i(TAG, "profile saved:" + profiles.id);
                        }

                        @Override
                        public void onError(int code, Message message) {
                            GlobalVar.GlobalVars().error(message, 4L);
                        }
                    });
                }
                break;
        }
        // Every branch records the chosen row's id.
        Metrics.event("profile_select", profiles.getId());
        if (getActivity() != null) getActivity().finish();
    }
}
