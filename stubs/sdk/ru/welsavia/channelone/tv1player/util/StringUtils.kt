// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: string helpers.
package ru.welsavia.channelone.tv1player.util

import java.security.MessageDigest

object StringUtils {

    /** SHA-256 of the UTF-8 bytes, as lower-case hex. */
    fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
