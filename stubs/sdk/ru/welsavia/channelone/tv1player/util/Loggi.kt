// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: the player's log, written to android.util.Log.
package ru.welsavia.channelone.tv1player.util

import android.util.Log

object Loggi {
    private const val TAG = "tv1player"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(message: String, error: Throwable) {
        Log.e(TAG, message, error)
    }
}
