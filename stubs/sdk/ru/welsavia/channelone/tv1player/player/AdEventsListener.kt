// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: told the playing ad's position and buffering.
package ru.welsavia.channelone.tv1player.player

interface AdEventsListener {
    fun heartbeat(second: Int)

    fun onBuffering(status: Boolean)
}
