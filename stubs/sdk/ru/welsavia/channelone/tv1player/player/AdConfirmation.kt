// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: asks the viewer, in a dialog showing the link, before an ad's link is opened.
package ru.welsavia.channelone.tv1player.player

import android.app.AlertDialog
import android.content.Context
import ru.valvoro.ctc_android_adsdk.adSettings.GoToWarning

internal object AdConfirmation : GoToWarning {
    override fun confirm(context: Context, url: String, onConfirm: () -> Unit) {
        AlertDialog.Builder(context)
            .setMessage(url)
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
