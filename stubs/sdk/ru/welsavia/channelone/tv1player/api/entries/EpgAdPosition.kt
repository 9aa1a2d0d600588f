// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: an ad position of the current EPG programme and its ads (Gson model).
package ru.welsavia.channelone.tv1player.api.entries

import com.google.gson.annotations.SerializedName

data class EpgAdPosition(
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("position")
    var position: String? = null,
    @SerializedName("ads")
    var ads: List<EpgAd?> = emptyList(),
)

data class EpgAd(
    @SerializedName("upid")
    var upid: Int? = null,
    @SerializedName("ad_server_url")
    var adServerUrl: String? = null,
    @SerializedName("yandex_ads_network_page_id")
    var yandexAdsNetworkPageId: String? = null,
    @SerializedName("yandex_ads_network_category")
    var yandexAdsNetworkCategory: String? = null,
    @SerializedName("yandex_ads_network_params")
    var yandexAdsNetworkParams: Map<String, String?>? = null,
)
