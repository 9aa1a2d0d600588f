// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls: the state of the binding to a device service.
package ru.evlatix.common.binderhelper.entities

enum class BinderState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
}
