package ru.welsavia.channelone.tv1player.player

/**
 * Refreshes the 'MediaHills' data when a new program starts.
 */
private suspend fun ValvoroTVPlayerFragment.newProgramStarted() {
    // Passes false here, whereas the call made after a remote config is applied passes true.
    updateMediahills(false)
}
