// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: told when the P2P (Teleport) delivery buffers.
package ru.welsavia.channelone.tv1player.p2p

fun interface TeleportBufferingListener {
    fun onTeleportBuffering(isBuffering: Boolean)
}
