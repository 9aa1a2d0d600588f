// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: told when the main stream starts or stops buffering.
package ru.welsavia.channelone.tv1player.player

fun interface BufferingPlayerListener {
    fun onBuffering(isBuffering: Boolean)
}
