// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: told when a secondary request of the player (not the stream) fails.
package ru.welsavia.channelone.tv1player.api

fun interface SecondaryApiErrorListener {
    fun onSecondaryApiError(url: String, error: Throwable)
}
