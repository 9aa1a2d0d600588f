/*
 * Keeps a SettingsActivity reference it never reads; onClick has an empty body, so a click runs no
 * code of its own.
 */
package ag.a24h;

import android.content.DialogInterface;

// Dialog click listener that does nothing.
class NoOpClickListener implements DialogInterface.OnClickListener {
    final SettingsActivity activity;

    NoOpClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
