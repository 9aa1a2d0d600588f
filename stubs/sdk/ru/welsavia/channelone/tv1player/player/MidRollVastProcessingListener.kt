// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: what the player does as a midroll is processed.
package ru.welsavia.channelone.tv1player.player

import ru.valvoro.ctc_android_adsdk.adSettings.AdData
import ru.valvoro.ctc_android_adsdk.adSettings.VastProcessingListener
import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.util.Loggi

internal class MidRollVastProcessingListener(
    private val completionCallbacksListener: CompletionCallbacks,
    private val player: ModernValvoroTVPlayer,
) : VastProcessingListener {

    override fun startPlayingAd(mediaData: AdData) {
        Loggi.w("MIDROLL $mediaData is start playing")
        player.changeStatePlayerForStartAd(AdType.MIDROLL)
        player.trackCreativeStart(player.mapAdToAdData(ad = mediaData, adType = AdType.MIDROLL))
        completionCallbacksListener.onMidRollStarted(mediaData.id)
    }

    override fun endProcessingAd(mediaData: AdData) {
        Loggi.d("MIDROLL $mediaData processing is finished")
    }

    override fun endPlayingAd(mediaData: AdData) {
        Loggi.d("MIDROLL $mediaData playing is finished")
        player.trackCreativeEnd(player.mapAdToAdData(ad = mediaData, adType = AdType.MIDROLL))
        completionCallbacksListener.onMidRollCompleted()
    }

    override fun gotErrorWhileUnwrap(mediaData: AdData, error: Throwable) {
        Loggi.w("MIDROLL $mediaData has wrapping error")
        player.trackCreativeError(player.mapAdToAdData(ad = mediaData, adType = AdType.MIDROLL), error)
        completionCallbacksListener.onMidRollError()
    }

    override fun gotNoBannerWhileUnwrap(mediaData: AdData) {
        Loggi.w("MIDROLL wrapper $mediaData has nobanner")
    }

    override fun gotWrapperAd(mediaData: AdData) {
        Loggi.d("MIDROLL $mediaData has wrapper")
    }
}
