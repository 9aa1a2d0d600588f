// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: ad settings the host gives the player.
package ru.welsavia.channelone.tv1player.player.model

import ru.welsavia.channelone.tv1player.api.entries.MidrollSlotDurationBehaviour

data class AdPlayerSettings(
    val onURLClick: ((String) -> Unit)?,
    val isUseMultiVast: Boolean,
    val isMidrollSkippable: Boolean,
    val midrollSlotDurationBehaviour: MidrollSlotDurationBehaviour,
)
