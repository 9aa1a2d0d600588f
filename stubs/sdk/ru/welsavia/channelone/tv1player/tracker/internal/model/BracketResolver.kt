// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: fills the VAST [MACRO] placeholders of ad URLs.
package ru.welsavia.channelone.tv1player.tracker.internal.model

import kotlin.random.Random
import ru.valvoro.extensions.processBrackets

class BracketResolver {

    fun prepareUrl(url: String): String = url.processBrackets(getParamsFormAdEngine())

    fun getParamsFormAdEngine(): Map<String, String?> = mapOf(
        "[TIMESTAMP]" to System.currentTimeMillis().toString(),
        "[CACHEBUSTING]" to Random.nextInt(10_000_000, 100_000_000).toString(),
    )
}
