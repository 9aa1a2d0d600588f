// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: a VAST tracking event (event name and the URL to call).
package ru.valvoro.models

data class TrackingEvent(val event: String, val url: String)
