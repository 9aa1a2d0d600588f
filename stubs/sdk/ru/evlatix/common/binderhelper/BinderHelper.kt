// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls: a binding to one device service, its state, and calls made on the bound interface.
package ru.evlatix.common.binderhelper

import kotlinx.coroutines.flow.StateFlow
import ru.evlatix.common.binderhelper.entities.BinderState

interface BinderHelper<T> {

    val state: StateFlow<BinderState>

    /** Version code of the bound service's package, null while not bound. */
    val version: Int?

    fun connect()

    fun disconnect()

    /** Waits until the service is bound, then calls [block] on it; null if the call fails. */
    suspend fun <R> execute(block: (T) -> R): R?
}
