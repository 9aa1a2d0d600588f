// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: the player's statistics. This stand-in sends nothing: each event is written to the log.
package ru.welsavia.channelone.tv1player.tracker

import ru.welsavia.channelone.tv1player.tracker.internal.AdTrackingData
import ru.welsavia.channelone.tv1player.util.Loggi

class ValvoroStatisticTracker(private val trackingUrl: String?) {

    private var sdkConfigUrl: String? = null
    private var epgId: String? = null

    fun setSdkConfigUrl(url: String) {
        sdkConfigUrl = url
    }

    fun setEpgId(id: String?) {
        epgId = id
    }

    fun track(event: String, data: AdTrackingData? = null, error: Throwable? = null) {
        Loggi.d("tracker (not sent to $trackingUrl) $event epg:$epgId config:$sdkConfigUrl ${data ?: ""} ${error?.message ?: ""}")
    }

    fun tvisRequest() = track("tvis_request")

    fun tvisStart() = track("tvis_start")

    fun tvisEnd() = track("tvis_end")

    fun tvisExpanded() = track("tvis_expanded")

    fun tvisError(error: Throwable) = track("tvis_error", error = error)
}
