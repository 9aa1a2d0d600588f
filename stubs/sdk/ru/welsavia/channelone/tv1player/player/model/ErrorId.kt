// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: error codes of the player.
package ru.welsavia.channelone.tv1player.player.model

enum class ErrorId {
    /** Remote configuration URL is invalid. */
    API0IU,

    /** Remote configuration could not be decoded. */
    API0DE,

    /** Remote configuration request failed. */
    API0NW,

    /** Neither the stream nor an ad started in the configured time. */
    PLR0TO,
}
