// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: told how each ad slot goes. The host overrides what it needs.
package ru.welsavia.channelone.tv1player.player

interface CompletionCallbacks {
    fun onPreRollStarted(id: String?) {}

    fun onPreRollCompleted() {}

    fun onPreRollError() {}

    fun onPreRollPaused() {}

    fun onMidRollStarted(id: String?) {}

    fun onMidRollCompleted() {}

    fun onMidRollError() {}

    fun onMidRollPaused() {}

    fun onPauseRollStarted(id: String?) {}

    fun onPauseRollCompleted() {}

    fun onPauseRollError() {}

    fun onPauseRollPaused() {}
}
