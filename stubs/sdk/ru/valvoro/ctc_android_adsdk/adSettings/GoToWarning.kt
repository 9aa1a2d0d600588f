// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: asks the viewer before an ad's link is opened.
package ru.valvoro.ctc_android_adsdk.adSettings

import android.content.Context

fun interface GoToWarning {
    fun confirm(context: Context, url: String, onConfirm: () -> Unit)
}
