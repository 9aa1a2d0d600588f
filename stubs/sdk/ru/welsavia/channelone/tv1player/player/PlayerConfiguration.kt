// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: the player's configuration, filled from the remote configuration.
package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.api.entries.MidrollSlotDurationBehaviour
import ru.welsavia.channelone.tv1player.api.entries.RemoteConfig
import ru.welsavia.channelone.tv1player.api.model.AdObject

class PlayerConfiguration {

    var isConfigurationComplete = false
        private set
    var dataSource = PlayerDataSource()
        private set
    var epgId: String? = null
        private set
    var tracking: RemoteConfig.Tracking? = null
        private set
    var teleportConfig: RemoteConfig.TeleportConfig? = null
        private set
    var errorIfNoFirstPlayOrAdAfterMsec: Long? = null
        private set
    var maxPrerollLengthSec: Int? = null
        private set
    var adPrerollsTimeoutSec: Int = 0
        private set
    var prerollsIntervalSec: Int = 0
        private set
    var isMidrollSkippable = false
        private set
    var isUseMultiVast = false
        private set
    var midrollSlotDurationBehaviour = MidrollSlotDurationBehaviour.SKIP_AD
        private set

    fun populateWithRemoteConfig(config: RemoteConfig) {
        isConfigurationComplete = false
        dataSource = PlayerDataSource(
            streamUrl = config.streamUrl,
            isAutoPlaybackMainVideo = config.isAutoplay,
            preRollUrls = config.prerollUrls.toAdObjects(),
            midRollUrls = config.midrollUrls.toAdObjects(),
            pauseRollUrls = config.pauserollUrls.toAdObjects(),
            isEnableTnsHeartbeatDuringAds = config.isEnableTnsHeartbeatDuringAds,
            isAdGoToWarningEnabled = config.isAdGoToWarningEnabled,
            useTvisModule = config.useTvisModule,
            tvisServerUrl = config.tvisServerUrl.orEmpty(),
            tvisDisplayAtMaxGapSec = config.tvisDisplayAtMaxGapSec,
        )
        epgId = config.epgId
        tracking = config.tracking
        teleportConfig = config.teleport
        errorIfNoFirstPlayOrAdAfterMsec = config.errorIfNoFirstPlayOrAdAfterMsec
        maxPrerollLengthSec = config.maxPrerollLengthSec
        adPrerollsTimeoutSec = config.adPrerollsTimeoutSec
        prerollsIntervalSec = config.prerollsIntervalSec
        isMidrollSkippable = config.isMidrollSkippable
        isUseMultiVast = config.isUseMultiVast
        midrollSlotDurationBehaviour = config.midrollSlotDurationBehaviour ?: MidrollSlotDurationBehaviour.SKIP_AD
    }

    fun setConfigurationComplete() {
        isConfigurationComplete = true
    }

    private fun List<String>?.toAdObjects(): List<AdObject> = orEmpty().filter { it.isNotEmpty() }.map { AdObject.Modern(it) }
}
