// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: told what the viewer does on the ad overlay.
package ru.valvoro.ctc_android_adsdk.adSettings

interface VastViewOverlayTrackingListener {
    fun goTo()

    fun onClose()

    fun onPlay()

    fun onSkip()

    fun onTimeUpdate(second: Int)

    fun onBuffering(status: Boolean)

    fun onExpanded()

    fun onSizeChanged(left: Double, top: Double, width: Double, height: Double)
}
