// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: one ad of a slot, a VAST ad server URL or a Yandex instream block.
package ru.welsavia.channelone.tv1player.api.model

sealed class AdObject {

    data class Modern(
        val adServerUrl: String,
        val upid: Int? = null,
    ) : AdObject()

    data class YandexInstream(
        val yandexAdsNetworkPageId: String,
        val yandexAdsNetworkCategory: String,
        val yandexAdsNetworkParams: Map<String, String?>,
    ) : AdObject()
}
