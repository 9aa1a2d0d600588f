// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: maps an EPG ad to an ad object; an ad with neither a Yandex page id nor a URL gives null.
package ru.welsavia.channelone.tv1player.api.mappers

import ru.welsavia.channelone.tv1player.api.entries.EpgAd
import ru.welsavia.channelone.tv1player.api.model.AdObject

fun EpgAd.toAdObject(): AdObject? {
    val pageId = yandexAdsNetworkPageId
    if (!pageId.isNullOrEmpty()) {
        return AdObject.YandexInstream(pageId, yandexAdsNetworkCategory.orEmpty(), yandexAdsNetworkParams.orEmpty())
    }
    val url = adServerUrl
    if (!url.isNullOrEmpty()) {
        return AdObject.Modern(url, upid)
    }
    return null
}
