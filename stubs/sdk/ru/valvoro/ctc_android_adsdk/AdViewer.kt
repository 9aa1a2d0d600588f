// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: one ad of a slot, from a VAST URL or a Yandex instream block. The ad networks are not part
// of this build: load() requests nothing and reports the ad as not found (no banner), so no creative is
// ever loaded or played and the slot goes on without it.
package ru.valvoro.ctc_android_adsdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.valvoro.ctc_android_adsdk.adSettings.AdData
import ru.valvoro.ctc_android_adsdk.adSettings.ComplexSettings

class AdViewer private constructor(
    private val settings: ComplexSettings,
    private val vastUrl: String?,
    private val yandexPageId: String?,
    private val yandexCategory: String?,
    private val yandexParams: Map<String, String?>,
) {
    constructor(settings: ComplexSettings, vastUrl: String) : this(settings, vastUrl, null, null, emptyMap())

    constructor(
        settings: ComplexSettings,
        yandexPageId: String,
        yandexCategory: String,
        yandexParams: Map<String, String?>,
    ) : this(settings, null, yandexPageId, yandexCategory, yandexParams)

    private var adViewListener: AdViewListener? = null

    @Volatile
    private var cancelled = false

    private val adData: AdData
        get() = AdData(
            id = yandexPageId ?: vastUrl,
            vastSessionId = null,
            vastUrl = vastUrl,
            contentUrl = null,
            contentType = null,
            bannerId = null,
        )

    fun setAdViewListener(listener: AdViewListener) {
        adViewListener = listener
    }

    /** Always fails here: no ad network is asked, and the ad is reported as having no banner. */
    suspend fun load() {
        check(!cancelled) { "ad cancelled" }
        val source = vastUrl ?: "yandex page $yandexPageId category $yandexCategory params $yandexParams"
        withContext(Dispatchers.Main) {
            settings.onProcessingListener.gotNoBannerWhileUnwrap(adData)
            settings.onProcessingListener.endProcessingAd(adData)
        }
        throw IllegalStateException("No ad for $source: the ad networks are not part of this build")
    }

    suspend fun getVastURL(): String? = vastUrl

    /** Null: no creative is loaded. */
    suspend fun getCreativeURL(): String? = null

    /** Null: no creative is loaded. */
    suspend fun getCreativeMimetype(): String? = null

    /** Null: no creative is loaded. */
    suspend fun getBannerId(): String? = null

    /** Milliseconds; 0 while no creative is loaded. */
    suspend fun getAdDuration(): Long = 0L

    /** Null while no creative is loaded. */
    fun getClickThroughURL(): String? = null

    suspend fun playAd() {
        check(!cancelled) { "ad cancelled" }
        throw IllegalStateException("No creative loaded for ${adData.id}")
    }

    /** Opens the ad's link, after the go-to warning when one is set. */
    suspend fun goTo() {
        val url = getClickThroughURL() ?: return
        val open = settings.onURLClick ?: return
        withContext(Dispatchers.Main) {
            val warning = settings.onGoToWarning
            if (warning == null) open(url) else warning.confirm(settings.context(), url) { open(url) }
        }
    }

    fun cancel() {
        cancelled = true
        adViewListener = null
    }
}
