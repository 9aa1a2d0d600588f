// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: what the EPG says about the programme on air now.
package ru.welsavia.channelone.tv1player.epg

import ru.welsavia.channelone.tv1player.api.entries.EpgAdPosition

interface EpgProvider {
    /** Ad positions of the current programme, null when the EPG has none. */
    fun getCurrentAd(): List<EpgAdPosition?>?

    /** TVIS URL of the current programme, null when the EPG has none. */
    fun getCurrentTvisUrl(): String?
}
