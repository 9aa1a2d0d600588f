// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: a VAST video click (ClickThrough, ClickTracking ...) and its URL.
package ru.valvoro.models

data class VideoClick(val type: String, val url: String)
