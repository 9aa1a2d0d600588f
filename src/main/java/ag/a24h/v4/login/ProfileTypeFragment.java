/*
 * Shows the types available for a new profile in a horizontal list and creates a profile of the
 * chosen type. onCreateView builds the list, and load() then requests the types. The onLoad
 * callback builds an adapter whose focus callback shows the focused type's description and, on a
 * click, creates the profile and sends "ExitCreateProfile". Because onLoad writes into the list
 * and description views, load() has to run after onCreateView. Load errors and creation errors
 * both go to the global error handler, with codes 2 and 4.
 */
package ag.a24h.v4.login;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.Profiles;
import ag.a24h.common.Base24hFragment;
import ag.a24h.v4.holders.ProfileHolders;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListHorizontal;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Выбор типа нового профиля
 */
public class ProfileTypeFragment extends Base24hFragment implements Profiles.LoadProfilesType {
    /**
     * Horizontal list of profile types; it gets an adapter only once the types arrive in onLoad.
     */
    private ListHorizontal mProfileList;
    private ApiViewAdapter mProfileListAdapter;
    private TextView profileDescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reports the page view with the current init_count, which is incremented after use.
        Metrics.page("profile_type", String.valueOf(init_count++));
        mMainView = inflater.inflate(R.layout.fragment_login_profile_type, container, false);

        profileDescription = (TextView) mMainView.findViewById(R.id.profile_description);

        mProfileList = (ListHorizontal) mMainView.findViewById(R.id.profileListType);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        mProfileList.setLayoutManager(layoutManager);
        return mMainView;
    }

    /**
     * Загрузка списка типов новых профилей
     */
    public void load() {
        // Asynchronous; the result comes back through this fragment's onLoad or onError.
        Profiles.types(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back leaves profile creation through the same action that a successful creation sends,
        // and the event is consumed.
        if (GlobalVar.isBack(event)) {
            Metrics.event("finish",0L);
            action("ExitCreateProfile", 0L);
            return true;
        }
        return false;
    }

    @Override
    public void onError(int id, Message data) {
        GlobalVar.GlobalVars().
                error(data, 2L);
    }

    @Override
    public void onLoad(Profiles.Profile[] data) {
        // With no types nothing is built and the list keeps no adapter; this check also guards the
        // data[0] read below.
        if (data == null || data.length == 0)
            return;

        mProfileListAdapter = new ApiViewAdapter(data,
                (focused, data1, type) -> {
                    // Returns early when the focused view is not selected and the adapter's
                    // updateFocus() returns true; otherwise the description follows the focus.
                    if (!focused.isSelected() && mProfileListAdapter.updateFocus())
                        return;
                    Profiles.Profile pr = (Profiles.Profile) data1;
                    profileDescription.setText(pr.description);

                    // Only a click creates a profile; a plain focus change just updates the
                    // description.
                    if (type == FocusType.click) {
                        Metrics.event("create",pr.getId());
                        Profiles.create(pr.getId(), new Profiles.LoadProfile() {
                            @Override
                            public void onLoad(Profiles data) {
                                // после создания профиля выходим из выбора типа
                                action("ExitCreateProfile", 0L);
                            }

                            @Override
                            public void onError(int errNum, Message error) {
                                GlobalVar.GlobalVars().error(error, 4L);
                            }
                        });

                    }
                },
                ProfileHolders.class, (int) data[0].getId(), true);
        // Replaces any earlier adapter, so calling load again rebuilds the list.
        mProfileList.setAdapter(mProfileListAdapter);
    }
}
