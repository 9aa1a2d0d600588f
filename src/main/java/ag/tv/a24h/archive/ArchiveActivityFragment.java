/*
 * Fragment that only inflates the fragment_arhive layout as its view, with no state or logic of
 * its own.
 */
package ag.tv.a24h.archive;

import ag.tv.a24h.R;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ArchiveActivityFragment extends Fragment {

    public ArchiveActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_arhive, container, false);
        return rootView;
    }
}
