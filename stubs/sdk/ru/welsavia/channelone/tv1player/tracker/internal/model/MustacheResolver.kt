// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: fills the {{MACRO}} placeholders of the player's URLs and ad parameters.
package ru.welsavia.channelone.tv1player.tracker.internal.model

import ru.valvoro.extensions.processMustaches

class MustacheResolver {

    private var configCheckSum: String? = null

    fun setConfigCheckSum(checkSum: String) {
        configCheckSum = checkSum
    }

    /** A URL of the player's API, with the session macros filled. */
    fun createValidUrl(url: String): String = url.processMustaches(sessionValues())

    fun prepareUrl(url: String, randomUInt: String, prUInt: String): String =
        url.processMustaches(getParamsFormAdEngine(randomUInt, prUInt))

    /** Ad network parameters with the macros in their values filled. */
    fun prepareParamsList(params: Map<String, String?>, randomUInt: String, prUInt: String): Map<String, String?> {
        val values = getParamsFormAdEngine(randomUInt, prUInt)
        return params.mapValues { (_, value) -> value?.let { fillRaw(it, values) } }
    }

    fun getParamsFormAdEngine(randomUInt: String, prUInt: String): Map<String, String?> =
        sessionValues() + mapOf("{{RANDOM}}" to randomUInt, "{{PR}}" to prUInt)

    private fun sessionValues(): Map<String, String?> = mapOf(
        "{{SESSION_ID}}" to MustacheUtils.sessionId,
        "{{CONFIG_CHECKSUM}}" to configCheckSum.orEmpty(),
    )

    private fun fillRaw(text: String, values: Map<String, String?>): String {
        var result = text
        for ((key, value) in values) {
            result = result.replace(key, value.orEmpty(), true)
        }
        return result
    }
}
