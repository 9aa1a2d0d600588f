// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: the random values that fill the URL macros.
package ru.welsavia.channelone.tv1player.tracker.internal.model

import java.util.UUID
import kotlin.random.Random

object MustacheUtils {

    /** Session id, new for each configuration load. */
    var sessionId: String = UUID.randomUUID().toString()
        private set

    /** Page random: one unsigned 32-bit value shared by the requests of one configuration load. */
    var PR: String = nextU32()
        private set

    /** A new unsigned 32-bit random value at each read. */
    val randomU32Int: String
        get() = nextU32()

    fun regenerateSessionId() {
        sessionId = UUID.randomUUID().toString()
    }

    fun regeneratePR() {
        PR = nextU32()
    }

    private fun nextU32(): String = Random.nextInt().toUInt().toString()
}
