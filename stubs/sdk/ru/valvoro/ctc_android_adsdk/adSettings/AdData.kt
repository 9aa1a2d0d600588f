// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: what the ad SDK reports about one ad.
package ru.valvoro.ctc_android_adsdk.adSettings

data class AdData(
    val id: String?,
    val vastSessionId: String?,
    val vastUrl: String?,
    val contentUrl: String?,
    val contentType: String?,
    val bannerId: String?,
)
