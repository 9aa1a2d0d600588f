// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: the ad slot types.
package ru.welsavia.channelone.tv1player.player.model

enum class AdType {
    PREROLL,
    MIDROLL,
    PAUSEROLL,
}
