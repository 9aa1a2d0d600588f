// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: told how the processing of a VAST ad goes.
package ru.valvoro.ctc_android_adsdk.adSettings

interface VastProcessingListener {
    fun startPlayingAd(mediaData: AdData)

    fun endProcessingAd(mediaData: AdData)

    fun endPlayingAd(mediaData: AdData)

    fun gotErrorWhileUnwrap(mediaData: AdData, error: Throwable)

    fun gotNoBannerWhileUnwrap(mediaData: AdData)

    fun gotWrapperAd(mediaData: AdData)
}
