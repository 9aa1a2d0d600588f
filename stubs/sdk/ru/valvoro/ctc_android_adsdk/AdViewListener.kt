// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: told when a viewer's ad view is ready to show.
package ru.valvoro.ctc_android_adsdk

import ru.valvoro.interfaces.AdView

fun interface AdViewListener {
    fun onAdViewReady(view: AdView)
}
