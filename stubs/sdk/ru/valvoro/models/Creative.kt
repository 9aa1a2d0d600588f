// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: a VAST creative. Merging a linear creative into another adds its tracking to the first
// (a wrapper's tracking joined to the inline ad it wraps).
package ru.valvoro.models

sealed class Creative {

    class Linear(
        val impressions: MutableList<String> = mutableListOf(),
        val errors: MutableList<String> = mutableListOf(),
        val trackingEvents: MutableList<TrackingEvent> = mutableListOf(),
        val videoClicks: MutableList<VideoClick> = mutableListOf(),
    ) : Creative() {

        operator fun plusAssign(other: Linear) {
            impressions += other.impressions
            errors += other.errors
            trackingEvents += other.trackingEvents
            videoClicks += other.videoClicks
        }
    }
}
