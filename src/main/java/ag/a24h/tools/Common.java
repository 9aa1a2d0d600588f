/*
 * Contract for components that take focus, handle key events and accept named calls.
 */
package ag.a24h.tools;

import ag.common.models.JObject;

import android.view.KeyEvent;

public interface Common {
    boolean focus();

    boolean dispatchKeyEvent(KeyEvent event);

    void call(String name, long id, JObject data);
}
