/*
 * Sets the inherited url to Users.network.privacy before calling the SettingsTextViewFragment view
 * setup, so the value is in place when that call runs.
 */
package ag.a24h.settings2;

import ag.a24h.api.Users;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SettingsPrivacyFragment extends SettingsTextViewFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        url = Users.network.privacy;
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
