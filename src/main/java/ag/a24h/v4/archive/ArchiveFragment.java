/*
 * Hosts the archive screen and routes remote-control keys and named events between the genre menu
 * and a product detail pane. The current field holds the detail fragment while it is open. Key
 * handling depends on it, and the hide event removes that fragment, clears the field and passes
 * the product id onward.
 */
package ag.a24h.v4.archive;

import ag.a24h.R;
import ag.a24h.common.BaseFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ArchiveFragment extends BaseFragment {

    protected ProductViewFragment current;
    /**
     * Starts true and is cleared by the first hideGenre call; nothing here sets it back, so only
     * the first Back press without an open detail is consumed.
     */
    boolean genreState = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_arhive, container, false);

        init();

        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    // While a detail is open, Back is always consumed, but the hide request is
                    // sent only when GlobalVar.isBack accepts the event.
                    if (current != null) {
                        if (GlobalVar.isBack(event)) {
                            action("productHideDetail", 0);
                        }
                        return true;
                    }
                    return hideGenre();
                // Left and right return false so other handlers receive them.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return false;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return false;
            }
        }
        return false;
    }

    protected boolean hideGenre() {
        if (genreState) {
            genreState = false;
            action("hideGenre", 0);
            return true;
        }
        return false;
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        switch (event) {
            case "showProduct":
                showProduct((int) id);
                break;
            case "productHideDetail_arch":
                mMainView.findViewById(R.id.ArchiveMenuFavoriteView).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.ArchiveProduct).setVisibility(View.GONE);

                // current must be non-null when this event arrives; its product id is read before
                // the reference is dropped so it can go out with productHideDetail_arh.
                id = current.getProductId();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(current);
                // commitAllowingStateLoss lets the removal run even after the activity's state has
                // been saved, instead of throwing.
                transaction.commitAllowingStateLoss();
                current = null;
                action("productHideDetail_arh", id);

                break;
        }
    }


}
