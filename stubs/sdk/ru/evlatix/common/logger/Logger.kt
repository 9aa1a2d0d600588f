// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls: a tagged logger over android.util.Log.
package ru.evlatix.common.logger

import android.util.Log

class Logger private constructor(private val tag: String) {

    fun debug(message: () -> String) {
        Log.d(tag, message())
    }

    companion object {
        fun get(tag: String): Logger = Logger(tag)
    }
}
