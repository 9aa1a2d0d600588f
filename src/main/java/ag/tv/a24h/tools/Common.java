/*
 * Contract for components that accept forwarded key events and can take focus.
 */
package ag.tv.a24h.tools;

import android.view.KeyEvent;

public interface Common {
  public boolean dispatchKeyEvent(KeyEvent event);
  public boolean focus();
}
