// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: what the player plays and how it treats ads, taken from the configuration.
package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.api.model.AdObject

data class PlayerDataSource(
    val streamUrl: String? = null,
    val isAutoPlaybackMainVideo: Boolean = true,
    val preRollUrls: List<AdObject> = emptyList(),
    val midRollUrls: List<AdObject> = emptyList(),
    val pauseRollUrls: List<AdObject> = emptyList(),
    val isEnableTnsHeartbeatDuringAds: Boolean = false,
    val isAdGoToWarningEnabled: Boolean = false,
    val useTvisModule: Boolean = false,
    val tvisServerUrl: String = "",
    val tvisDisplayAtMaxGapSec: Int = 0,
)
