package ru.welsavia.channelone.tv1player.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.welsavia.channelone.tv1player.util.CappingUtils

/**
 * Periodically loads the forced capping configuration and applies the bitrate cap to the player.
 *
 * @param forcedCappingConfigUrl Force capping url.
 * @param forcedCappingConfigReloadAfterMsec The period of time in milliseconds after which the force capping config must be updated.
 */
private suspend fun CoroutineScope.checkForceCapping(
    fragment: ValvoroTVPlayerFragment,
    forcedCappingConfigUrl: String,
    forcedCappingConfigReloadAfterMsec: Long,
) {
    // Runs until the scope is cancelled; delay also ends the loop by throwing on cancellation.
    while (isActive) {
        // the first request is sent without delay

        val res = CappingUtils.fetchForceCapping(
            forcedCappingConfigUrl,
            fragment.secondaryApiErrorListener,
        )
        (res as CappingUtils.ForceCappingResult.Config?)?.let { fragment.valvoroTVPlayer?.forceCappingBitrate = it.forcedCappingMaxBitrateKbps }
        // A zero or negative period makes delay return at once, so requests repeat back to back.
        delay(forcedCappingConfigReloadAfterMsec)
        if (!isActive) break
    }
}
