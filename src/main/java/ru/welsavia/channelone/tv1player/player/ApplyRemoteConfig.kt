/*
 * Applies a parsed remote config to the fragment, and fetchRemoteConfig calls it on the main
 * dispatcher. It fills and completes playerConfiguration, then sets up tracking, teleport and the
 * caf scanner from it. Next it waits for the IO-side teleport setup, and only then initializes the
 * player and refreshes Mediahills.
 */
package ru.welsavia.channelone.tv1player.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welsavia.channelone.tv1player.api.entries.RemoteConfig
import ru.welsavia.channelone.tv1player.util.Loggi

internal suspend fun CoroutineScope.applyRemoteConfig(
    fragment: ValvoroTVPlayerFragment,
    remoteConfig: RemoteConfig,
    rawRemoteConfigUrl: String,
) {
    if (remoteConfig.isForcedCappingEnabled) {
        // Cancelling the previous job first keeps a single capping check alive when a config is
        // applied again.
        fragment.beforeForceCappingCheckJob?.cancel()
        fragment.beforeForceCappingCheckJob =
            launch { fragment.checkBeforeForceCapping(remoteConfig) }
    }
    fragment.playerConfiguration.populateWithRemoteConfig(remoteConfig)
    Loggi.d(remoteConfig.toString())
    fragment.playerConfiguration.setConfigurationComplete()
    fragment.initValvoroTracker(fragment.playerConfiguration.tracking)
    fragment.playerConfiguration.teleportConfig?.let { fragment.initTeleport(it) }
    fragment.valvoroStatisticTracker?.setSdkConfigUrl(rawRemoteConfigUrl)
    fragment.valvoroStatisticTracker?.setEpgId(fragment.playerConfiguration.epgId)
    fragment.cafSender = remoteConfig.cafSender
    fragment.cafScannerJob?.cancel()
    fragment.cafScannerJob = launch(Dispatchers.Main) { fragment.scanCaf() }
    // withContext suspends until initTeleportOnIo finishes, so the player is initialized only
    // after it.
    withContext(Dispatchers.IO) { fragment.initTeleportOnIo() }
    // start the error timer if one is configured
    fragment.playerConfiguration.errorIfNoFirstPlayOrAdAfterMsec?.let { fragment.setupBufferingTimeoutChecker(it.toInt()) }
    fragment.initializePlayer()
    fragment.updateMediahills(true)
}
