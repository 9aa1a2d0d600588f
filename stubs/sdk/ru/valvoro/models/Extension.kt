// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: a VAST extension, its type and raw content.
package ru.valvoro.models

data class Extension(val type: String, val content: String)
