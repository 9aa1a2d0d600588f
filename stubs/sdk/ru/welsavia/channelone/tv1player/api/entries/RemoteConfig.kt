// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: the player's remote configuration (Gson model).
package ru.welsavia.channelone.tv1player.api.entries

import com.google.gson.annotations.SerializedName

/**
 * Holds the player's remote configuration as Gson reads it from JSON under the serialized names.
 * Every parameter has a default, so Gson can use the no-argument constructor, and a missing key
 * keeps its default, such as autoplay staying true.
 */
data class RemoteConfig(
    @SerializedName("stream_url")
    var streamUrl: String? = null,
    @SerializedName("epg_id")
    var epgId: String? = null,
    @SerializedName("autoplay")
    var isAutoplay: Boolean = true,
    @SerializedName("preroll_urls")
    var prerollUrls: List<String>? = null,
    @SerializedName("midroll_urls")
    var midrollUrls: List<String>? = null,
    @SerializedName("pauseroll_urls")
    var pauserollUrls: List<String>? = null,
    @SerializedName("prerolls_interval_sec")
    var prerollsIntervalSec: Int = 0,
    @SerializedName("max_preroll_length_sec")
    var maxPrerollLengthSec: Int? = null,
    @SerializedName("ad_prerolls_timeout_sec")
    var adPrerollsTimeoutSec: Int = 0,
    @SerializedName("midroll_skippable")
    var isMidrollSkippable: Boolean = false,
    @SerializedName("midroll_slot_duration_behaviour")
    var midrollSlotDurationBehaviour: MidrollSlotDurationBehaviour? = null,
    @SerializedName("use_multi_vast")
    var isUseMultiVast: Boolean = false,
    @SerializedName("ad_go_to_warning_enabled")
    var isAdGoToWarningEnabled: Boolean = false,
    @SerializedName("tns_heartbeat_during_ads")
    var isEnableTnsHeartbeatDuringAds: Boolean = false,
    @SerializedName("use_tvis_module")
    var useTvisModule: Boolean = false,
    @SerializedName("tvis_server_url")
    var tvisServerUrl: String? = null,
    @SerializedName("tvis_display_at_max_gap_sec")
    var tvisDisplayAtMaxGapSec: Int = 0,
    @SerializedName("forced_capping_enabled")
    var isForcedCappingEnabled: Boolean = false,
    @SerializedName("forced_capping_config_url")
    var forcedCappingConfigUrl: String? = null,
    @SerializedName("forced_capping_config_reload_after_msec")
    var forcedCappingConfigReloadAfterMsec: Long = 0,
    @SerializedName("error_if_no_first_play_or_ad_after_msec")
    var errorIfNoFirstPlayOrAdAfterMsec: Long? = null,
    @SerializedName("caf_sender")
    var cafSender: String? = null,
    @SerializedName("tracking")
    var tracking: Tracking? = null,
    @SerializedName("teleport")
    var teleport: TeleportConfig? = null,
) {
    data class Tracking(
        @SerializedName("url")
        var url: String? = null,
    )

    data class TeleportConfig(
        @SerializedName("api_key")
        var apiKey: String? = null,
    )
}
