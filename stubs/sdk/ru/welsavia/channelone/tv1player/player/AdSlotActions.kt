// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: loading the ads of a slot, preloading the next one, and what a click, close
// or skip on the ad overlay does.
package ru.welsavia.channelone.tv1player.player

import java.util.Queue
import ru.valvoro.ctc_android_adsdk.AdViewer
import ru.valvoro.interfaces.AdView
import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.util.Loggi

/** Runs [load] and gives the time it took, in milliseconds. */
internal suspend fun measureAdLoadingTime(load: suspend () -> Unit): Long {
    val start = System.currentTimeMillis()
    load()
    return System.currentTimeMillis() - start
}

internal suspend fun ModernValvoroTVPlayer.loadPreRollAd(ad: AdViewer) = loadAd(ad, AdType.PREROLL)

internal suspend fun ModernValvoroTVPlayer.loadMidRollAd(ad: AdViewer) = loadAd(ad, AdType.MIDROLL)

internal suspend fun ModernValvoroTVPlayer.loadPauseRollAd(ad: AdViewer) = loadAd(ad, AdType.PAUSEROLL)

/** Loads a preroll and gives the time it took, in milliseconds. */
internal suspend fun ModernValvoroTVPlayer.loadPreRollAdTime(ad: AdViewer): Long =
    measureAdLoadingTime { loadPreRollAd(ad) }

private suspend fun loadAd(ad: AdViewer, adType: AdType) {
    Loggi.d("$adType loading ${ad.getVastURL()}")
    ad.load()
}

/**
 * Loads the next ad of the queue while [ad] is shown in [view], so it is ready when this one ends. A failure is tracked
 * as that ad's creative error; the slot loop meets the ad again and handles it as usual.
 */
internal suspend fun preloadNextAdAction(
    ad: AdViewer,
    view: AdView,
    adQueue: Queue<AdViewer>,
    player: ModernValvoroTVPlayer,
    adType: AdType,
) {
    val next = adQueue.peek() ?: return
    Loggi.d("$adType preloading the ad after ${ad.getVastURL()} shown in $view")
    try {
        next.load()
    } catch (e: Exception) {
        player.trackCreativeError(player.mapAdViewerToAdData(next, adType), e)
    }
}

internal suspend fun ModernValvoroTVPlayer.preRollGoTo(viewer: AdViewer?) = goTo(viewer, AdType.PREROLL)

internal suspend fun ModernValvoroTVPlayer.preRollOnClose(viewer: AdViewer?) = stopAd(viewer, AdType.PREROLL, "close")

internal suspend fun ModernValvoroTVPlayer.preRollOnSkip(viewer: AdViewer?) = stopAd(viewer, AdType.PREROLL, "skip")

internal suspend fun ModernValvoroTVPlayer.midRollGoTo(viewer: AdViewer?) = goTo(viewer, AdType.MIDROLL)

internal suspend fun ModernValvoroTVPlayer.midRollOnClose(viewer: AdViewer?) = stopAd(viewer, AdType.MIDROLL, "close")

internal suspend fun ModernValvoroTVPlayer.midRollOnSkip(viewer: AdViewer?) = stopAd(viewer, AdType.MIDROLL, "skip")

internal suspend fun ModernValvoroTVPlayer.pauseRollGoTo(viewer: AdViewer?) = goTo(viewer, AdType.PAUSEROLL)

internal suspend fun ModernValvoroTVPlayer.pauseRollOnClose(viewer: AdViewer?) = stopAd(viewer, AdType.PAUSEROLL, "close")

internal suspend fun ModernValvoroTVPlayer.pauseRollOnSkip(viewer: AdViewer?) = stopAd(viewer, AdType.PAUSEROLL, "skip")

/** Opens the clicked ad's link and tracks the click. */
private suspend fun ModernValvoroTVPlayer.goTo(viewer: AdViewer?, adType: AdType) {
    viewer ?: return
    valvoroStatisticTracker?.track("creative_click", mapAdViewerToAdData(viewer, adType))
    viewer.goTo()
}

/** Stops the ad that was closed or skipped, so the slot goes on to the next one. */
private suspend fun ModernValvoroTVPlayer.stopAd(viewer: AdViewer?, adType: AdType, action: String) {
    viewer ?: return
    valvoroStatisticTracker?.track("creative_$action", mapAdViewerToAdData(viewer, adType))
    viewer.cancel()
}
