/*
 * Lets a list widget report focus and handle arrow keys and raw key events.
 */
package ag.a24h.widgets;

import android.view.KeyEvent;

public interface ListDelegate {

    boolean isFocus();

    boolean onLeft();
    boolean onRight();
    boolean onUp();
    boolean onDown();
    boolean dispatchKeyEvent(KeyEvent keyEvent);

}
