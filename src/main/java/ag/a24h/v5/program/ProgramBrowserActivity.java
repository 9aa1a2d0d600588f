/*
 * Hosts the program browser layout and logs a program page metric on creation and on each result
 * returned from a child activity. It closes itself on the hideGenre event. Key-down events first
 * go up the focus chain to views implementing Common, and fall back to default dispatch when none
 * of them handles the event.
 */
package ag.a24h.v5.program;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.Common;
import ag.common.models.JObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class ProgramBrowserActivity extends EventsActivity {
    public final static String FILTER_ID = "filter_id";
    public final static String GENRE_ID = "genre_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs init_count as it is before the post-increment, so successive visits report
        // increasing values.
        Metrics.page("program", String.valueOf(init_count++));
        setContentView(R.layout.activity_program_brrowser);
        // Result code 100 is set up front, so the caller receives it however this activity ends
        // unless it is changed later.
        setResult(100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Metrics.page("program", String.valueOf(init_count++));
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                // Walks from the focused view up through its parents; the first Common view that
                // is not inside a GONE ancestor and consumes the key stops the walk.
                do {
                    if (currentFocus instanceof Common) {
                        View view = currentFocus;
                        Boolean show = true;
                        // Any GONE ancestor hides this candidate; the loop stops at the top of the
                        // tree, where the parent is no longer a View.
                        while ((view=(View)view.getParent())!=null) {
                            if (view.getVisibility() == View.GONE) {
                                show = false;
                                break;
                            }
                            if (!(view.getParent() instanceof View)) {
                                break;
                            }
                        }
                        // Because of the short-circuit, a hidden candidate never receives the
                        // event.
                        if (show && (res = currentFocus.dispatchKeyEvent(event))) {
                            break;
                        }
                    }
                    if (!(currentFocus.getParent() instanceof View))
                        break;
                    currentFocus = (View)currentFocus.getParent();
                } while (currentFocus!=null);
            }
        }
        // Key-up events and key-downs not consumed along the chain always take the default
        // dispatch.
        return res || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Обработка событий: сначала базовым классом, затем по событию hideGenre активность закрывается.
     *
     * @param what код события или сообщения
     * @param arg аргумент события
     * @param obj объект события
     */
    @Override
    public void call(String what, long arg, JObject obj) {
        super.call(what, arg, obj);
        switch (what) {
            case "hideGenre":
                finish();
                break;
        }
    }

}
