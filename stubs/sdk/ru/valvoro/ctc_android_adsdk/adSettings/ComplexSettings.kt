// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: the settings shared by the ad viewers of one slot.
package ru.valvoro.ctc_android_adsdk.adSettings

import android.content.Context

data class ComplexSettings(
    val getMediaType: () -> Any,
    val context: () -> Context,
    val onURLClick: ((String) -> Unit)?,
    val onProcessingListener: VastProcessingListener,
    val onVastViewOverlayTrackingListener: VastViewOverlayTrackingListener,
    val isTvPlayer: Boolean,
    val useMultiVast: Boolean,
    val isSkippable: Boolean,
    val onGoToWarning: GoToWarning?,
    val vastViewOverlayProducer: (() -> VastViewOverlay)?,
    val paramsFormAdEngine: Map<String, String?>,
    val getParamsFormAdEngine: Map<String, String?>,
    val userAgent: String,
    val isSoftwareAdRender: Boolean,
)
