/*
 * Hosts the search screen layout, records page and return metrics, and offers key presses to
 * custom views along the focus path before the normal activity dispatch.
 */
package ag.a24h.search;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class SearchActivity extends EventsActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init_count also advances on each return from a child activity, so page and back metrics
        // carry one running count.
        Metrics.page("search", String.valueOf(init_count++));

        setContentView(R.layout.activity_search);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Metrics.back("search", String.valueOf(init_count++));

        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Walks from the focused view up through its parents and offers the key to each Common
        // view whose ancestors are all visible, stopping at the first that handles it; e.g. a
        // Common inside a GONE container is skipped. Unhandled keys fall back to normal dispatch.
        boolean handled_a = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view != null) {
                do {
                    if (view instanceof Common) {
                        boolean show = true;
                        View v = view;
                        do {
                            v = (View) v.getParent();
                            if (v != null) {
                                if (v.getVisibility() == View.GONE) {
                                    show = false;
                                    break;
                                }
                                // Stops at the top of the view tree, where the parent is no longer
                                // a View.
                                if (!(v.getParent() instanceof View))
                                    break;
                            } else
                                break;
                        } while (true);
                        if (show) {
                            handled_a = view.dispatchKeyEvent(event);
                            if (handled_a)
                                break;
                        }
                    }
                    if (view.getParent() instanceof View) {
                        view = (View) view.getParent();
                    } else
                        break;
                } while (view != null);
            }
        }
        return handled_a || super.dispatchKeyEvent(event);
    }
}
