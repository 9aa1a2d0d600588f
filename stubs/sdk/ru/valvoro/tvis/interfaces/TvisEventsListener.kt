// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: told what the TVIS interactive (non-linear) ad does.
package ru.valvoro.tvis.interfaces

interface TvisEventsListener {
    fun interactiveRequest()

    fun interactiveStart()

    fun interactiveEnd()

    fun interactiveExpanded()

    fun interactiveError(error: Throwable)
}
