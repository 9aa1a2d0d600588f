/*
 * Fills URL templates and decodes text. prepareUrl runs the mustache pass and then the bracket
 * pass. Each pass replaces its keys with URL-encoded values, then strips any placeholders of its
 * own style that are left. Other helpers parse XML into a DOM and undo HTML entities or
 * percent-encoding.
 */
package ru.valvoro.extensions

import android.net.Uri
import android.os.Build
import android.text.Html
import org.w3c.dom.Document
import org.xml.sax.InputSource
import java.io.StringReader
import java.net.URLDecoder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

internal fun String.prepareUrl(valuesForMustaches: Map<String, String?>?, valuesForBrackets: Map<String, String?>?): String {
    val withMustaches = processMustaches(valuesForMustaches)
    return withMustaches.processBrackets(valuesForBrackets)
}

/**
 * Only {{...}} leftovers are stripped here, so other bracket macros survive:
 * "u?e=[ERRORCODE]&t=[TS]" with code 402 gives "u?e=402&t=[TS]".
 */
internal fun String.prepareErrorUrl(errorCode: Int): String = processMustaches(
        mapOf("[ERRORCODE]" to errorCode.toString()))

internal fun String.processMustaches(valuesForMustaches: Map<String, String?>?): String {
    return if (valuesForMustaches == null || valuesForMustaches.isEmpty()) {
        this
    } else {
        var resultUrl = this
        for (item in valuesForMustaches) {
            // Uri.encode escapes brackets and braces, so inserted values cannot be removed by the
            // cleanup regex below.
            val completeValue = Uri.encode(item.value)
            // Matching ignores case and replaces every occurrence of the key.
            resultUrl = resultUrl.replace(item.key, completeValue, true)
        }
        // Non-greedy, so each leftover macro is removed separately: "a{{X}}b{{Y}}c" becomes "abc".
        return resultUrl.replace("\\{\\{.*?\\}\\}".toRegex(), "")
    }
}

internal fun String.processBrackets(valuesForBrackets: Map<String, String?>?): String {
    return if (valuesForBrackets == null || valuesForBrackets.isEmpty()) {
        this
    } else {
        var resultUrl = this
        for (item in valuesForBrackets) {
            val completeValue = Uri.encode(item.value)
            resultUrl = resultUrl.replace(item.key, completeValue, true)
        }
        // Same cleanup for leftover [..] macros, for example "p=[TS]&q=1" becomes "p=&q=1".
        return resultUrl.replace("\\[.*?\\]".toRegex(), "")
    }
}

internal fun String.toXmlDocument(): Document {
    val dbFactory = DocumentBuilderFactory.newInstance()
    // Keep external entities out of the parsed document where the parser supports it
    try {
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    } catch (e: ParserConfigurationException) {
    }
    val dBuilder = dbFactory.newDocumentBuilder()

    return dBuilder.parse(InputSource(StringReader(this)))
}

internal fun String.decodeHtmlEntities(): String {
    // FROM_HTML_MODE_LEGACY exists from API 24; older devices use the deprecated one-argument
    // overload.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this).toString()
    }
}

/**
 * Decoding also turns '+' into a space.
 */
internal fun String.decodeUrlSymbols(): String = URLDecoder.decode(this, "utf-8")
