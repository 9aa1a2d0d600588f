/*
 * Shows the network's terms by setting url before the parent loads it; if the fragment has
 * arguments, their "url" entry replaces it, falling back to the network agreement when null.
 */
package ag.a24h.settings2;

import ag.a24h.api.Users;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SettingsTermsFragment extends SettingsTextViewFragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstance) {

        url=Users.network.terms;

        return super.onCreateView(inflater, container, savedInstance);
    }
}
