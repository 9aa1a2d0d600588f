/*
 * Archive fragment that only inflates the genre layout; it adds nothing beyond the base class's
 * event receiver.
 */
package ag.tv.a24h.archive.fragment;

import ag.tv.a24h.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GenreFragment extends ArchiveFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_genre, container, false);

        return mMainView;
    }

}
