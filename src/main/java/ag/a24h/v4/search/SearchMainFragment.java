/*
 * Hosts the search screen and switches it between the main search layout and an embedded product
 * card. showSearchProduct and showSearchSerials create a ProductViewFragment, with second argument
 * 0 or 1, and showProduct puts it into searchProduct, hides searchMain and, 100 ms later, raises
 * showProductDetail with the id. productHideDetail_search undoes this only for the open card's id.
 * Back resets the catalog and then asks for search focus.
 */
package ag.a24h.v4.search;

import ag.a24h.R;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.archive.ProductViewFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SearchMainFragment extends BaseFragment {
    protected ProductViewFragment current;

    public SearchMainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_search_main, container, false);
        init();
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back clears and hides the catalog, then shows it with id 4. After 100 ms it raises
        // focusSearch so focus lands once the catalog is shown. Returning true consumes the key.
        if (GlobalVar.isBack(event)) {
            action("clearCatalog", 0);
            action("hideCatalog", 0);
            action("showCatalog", 4);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    action("focusSearch", 0);
                }
            }, 100);
            return true;
        }
        return false;
    }

    protected long selectSearchItem = 0;

    @Override
    protected void onEvent(String eventName, final long id, final Intent data) {
        super.onEvent(eventName, id, data);
        switch (eventName) {
            case "productHideDetail_search":
                 // An event for a different product id is ignored, so it cannot close this card.
                 // commitAllowingStateLoss lets the removal go through even after state has been
                 // saved.
                 if (current != null) if (current.getProductId()==id) {
                     mMainView.findViewById(R.id.searchProduct).setVisibility(View.GONE);
                     mMainView.findViewById(R.id.searchMain).setVisibility(View.VISIBLE);
                     FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                     ft.remove(current);
                     ft.commitAllowingStateLoss();
                     current = null;
                     current = null;
                 }
                break;
            case "selectSearchItem":
                selectSearchItem = id;
                break;
            case "showSearchProduct":
                current = ProductViewFragment.newInstance(id, 0, "search");
                showProduct(id);
                break;
            case "showSearchSerials":
                current = ProductViewFragment.newInstance(id, 1, "search");
                showProduct(id);
                break;
            default:
                break;
        }
    }

    protected void showProduct(long id) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.searchProduct, current);
        ft.commit();
        mMainView.findViewById(R.id.searchProduct).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.searchMain).setVisibility(View.GONE);
        final long finalId = id;
        // commit is asynchronous, so the detail request waits 100 ms to give the new card time to
        // attach.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                action("showProductDetail", finalId);
            }
        }, 100);

    }
}
