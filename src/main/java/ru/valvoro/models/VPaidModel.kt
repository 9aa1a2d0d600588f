/*
 * Groups one VPAID ad's content, VAST URL, parameters and its extension, click, impression,
 * tracking and error lists.
 */
package ru.valvoro.models

/**
 * Being a data class, equals, hashCode, toString and copy cover all nine constructor properties.
 */
data class VPaidModel(
    val content: String,
    val contentType: String,
    val vastUrl: String,
    val parameters: VPaidParameters,
    val extensions: List<Extension>,
    val videoClicks: List<VideoClick>,
    val impressions: List<String>,
    val trackingEvents: List<TrackingEvent>,
    val errors: List<String> 
)
