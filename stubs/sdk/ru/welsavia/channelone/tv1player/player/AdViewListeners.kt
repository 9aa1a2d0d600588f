// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: what the player does when an ad's view is ready. Prerolls and midrolls preload the next ad
// of their queue; a pauseroll is shown alone, so nothing is preloaded.
package ru.welsavia.channelone.tv1player.player

import ru.valvoro.ctc_android_adsdk.AdViewListener
import ru.valvoro.ctc_android_adsdk.AdViewer
import ru.valvoro.interfaces.AdView
import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.util.Loggi

internal class PreRollAdViewListener(
    private val player: ModernValvoroTVPlayer,
    private val ad: AdViewer,
) : AdViewListener {
    override fun onAdViewReady(view: AdView) {
        player.preloadNextAd(ad, view, player.preRollAdViewers, AdType.PREROLL)
    }
}

internal class MidRollAdViewListener(
    private val player: ModernValvoroTVPlayer,
    private val ad: AdViewer,
) : AdViewListener {
    override fun onAdViewReady(view: AdView) {
        player.preloadNextAd(ad, view, player.midRollAdViewers, AdType.MIDROLL)
    }
}

internal class PauseRollAdViewListener(
    private val player: ModernValvoroTVPlayer,
    private val ad: AdViewer,
) : AdViewListener {
    override fun onAdViewReady(view: AdView) {
        Loggi.d("PAUSEROLL view ready in $view, player released: ${player.isPlayerReleased}, ad: $ad")
    }
}
