// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: the panel over the video that shows the progress indicator.
package ru.welsavia.channelone.tv1player.player

fun interface VideoPanel {
    fun showProgress(show: Boolean)
}
