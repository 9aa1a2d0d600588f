/*
 * Plays preroll, midroll and pauseroll ad slots on top of the base player through the ad SDK's
 * AdViewer objects, and manages the interactive overlay SDK held in tvisSDK. The prepare methods
 * turn AdObject lists into per-type queues of AdViewer. All viewers built in one call share a
 * single ComplexSettings wired to that type's listeners. Each tryShow slot method launches a Main
 * coroutine that polls its queue, records the viewer in currentAd, attaches a view listener and
 * awaits the matching show method, then calls the finish method to clear currentAd, track slot
 * completion and hand the screen back to the main stream. currentAd is the shared state: overlay
 * click, skip and close handlers read its viewer, and stopAdIfNeed branches on its type. Preroll
 * slots also keep a last-shown timestamp in preferences, which enforces a minimum interval, and
 * apply a cumulative length cap through summaryPrerollTime.
 */
package ru.welsavia.channelone.tv1player.player

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.android.exoplayer2.ui.StyledPlayerView
import java.util.Calendar
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ru.welsavia.channelone.tv1player.api.entries.MidrollSlotDurationBehaviour
import ru.welsavia.channelone.tv1player.api.mappers.toAdObject
import ru.welsavia.channelone.tv1player.api.model.AdObject
import ru.welsavia.channelone.tv1player.p2p.TeleportBufferingListener
import ru.welsavia.channelone.tv1player.player.model.AdPlayerSettings
import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.tracker.internal.AdTrackingData
import ru.welsavia.channelone.tv1player.tracker.internal.model.MustacheUtils
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.PreferencesHelper
import ru.welsavia.channelone.tv1player.util.TimeUtils
import ru.valvoro.ctc_android_adsdk.AdViewer
import ru.valvoro.ctc_android_adsdk.adSettings.AdData
import ru.valvoro.ctc_android_adsdk.adSettings.ComplexSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastProcessingListener
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlay
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlayTrackingListener
import ru.valvoro.interfaces.AdView
import ru.valvoro.tvis.TvisSDK
import ru.valvoro.tvis.interfaces.TvisEventsListener
import ru.valvoro.tvis.views.TvisContainerView

/**
 * playerInitTime is the starting value of the cumulative preroll time counter, and
 * prerollsIntervalSec is the minimum number of seconds between preroll slots. The interval is
 * compared against a millisecond timestamp stored in preferences.
 */
class ModernValvoroTVPlayer(
    context: Context,
    videoPanel: VideoPanel,
    userAgent: String,
    private val adContainerViewGroup: ViewGroup,
    private val tvisContainer: TvisContainerView,
    private val isTvPlayer: Boolean,
    videoContainer: StyledPlayerView,
    completionCallbacksListener: CompletionCallbacks,
    bufferingPlayerListener: BufferingPlayerListener,
    teleportBufferingListener: TeleportBufferingListener,
    adEventsListener: AdEventsListener,
    isInPictureInPicture: Boolean,
    isFirstStart: Boolean,
    private val adPlayerSettings: AdPlayerSettings,
    private val isSoftwareAdRender: Boolean,
    private val playerConfiguration: PlayerConfiguration,
    private val playerInitTime: Int,
    private val prerollsIntervalSec: Int
) : ValvoroTVPlayer(
    context = context,
    videoPanel = videoPanel,
    userAgent = userAgent,
    videoContainer = videoContainer,
    completionCallbacksListener = completionCallbacksListener,
    bufferingPlayerListener = bufferingPlayerListener,
    teleportBufferingListener = teleportBufferingListener,
    adEventsListener = adEventsListener,
    isFirstStart = isFirstStart,
    isInPictureInPicture = isInPictureInPicture,
) {

    companion object {
        private const val FOREGROUND_CHECK_TIMEOUT = 500L
    }

    /**
     * Persists the end time of the last preroll slot, in milliseconds, under the key
     * last_preroll_showed_time. tryShowPreRollSlot both reads and writes it.
     */
    private val preferencesHelper = PreferencesHelper(context)

    /**
     * Per-type FIFO queues. Each prepare call clears its queue before filling it, so a new
     * preparation replaces the old content rather than appending to it. The slot loops drain the
     * queues with poll(), and releaseAdManagers empties all three at once.
     */
    internal val preRollAdViewers: Queue<AdViewer> = LinkedList()
    internal val midRollAdViewers: Queue<AdViewer> = LinkedList()
    private val pauseRollAdViewers: Queue<AdViewer> = LinkedList()
    /**
     * Set before each ad is shown and cleared asynchronously on Main by clearCurrentAd. When it is
     * null, stopAdIfNeed falls through to finishUndefinedSlot.
     */
    private var currentAd: CurrentAd? = null

    // Время плеера на момент инициализации пребролов
    private var summaryPrerollTime = playerInitTime
    /**
     * initAdSettings reads this field when it builds a ComplexSettings. Only viewers prepared
     * after the setter has run receive the producer.
     */
    private var vastViewOverlayProducer: (() -> VastViewOverlay)? = null

    fun setVastViewOverlayProducer(vastViewOverlayProducer: () -> VastViewOverlay) {
        this.vastViewOverlayProducer = vastViewOverlayProducer
    }

    /**
     * On start this listener switches the player into its ad state, tracks the creative start and
     * first play, and then reports the VAST session id. Unlike the pauseroll listener, it starts
     * the TNS heartbeat when heartbeats during ads are enabled, rather than stopping it when they
     * are not.
     */
    private val preRollVastProcessingListener =
        object : VastProcessingListener {
            override fun startPlayingAd(mediaData: AdData) {
                Loggi.w("PREROLL $mediaData is start playing")
                changeStatePlayerForStartAd(AdType.PREROLL)
                trackCreativeStart(mapAdToAdData(ad = mediaData, adType = AdType.PREROLL))
                trackFirstPlayOrAdIfNeed()

                if (playerDataSource.isEnableTnsHeartbeatDuringAds) {
                    startHeartbeatTns()
                }

                completionCallbacksListener.onPreRollStarted(mediaData.vastSessionId)
            }

            override fun endProcessingAd(mediaData: AdData) {
                Loggi.d("PREROLL $mediaData processing is finished")
            }

            override fun endPlayingAd(mediaData: AdData) {
                Loggi.d("PREROLL $mediaData playing is finished")
                trackCreativeEnd(mapAdToAdData(ad = mediaData, adType = AdType.PREROLL))
                completionCallbacksListener.onPreRollCompleted()
            }

            // An unwrap error is both tracked and reported to the callbacks. The no-banner and
            // wrapper events below are only logged.
            override fun gotErrorWhileUnwrap(mediaData: AdData, error: Throwable) {
                Loggi.w("PREROLL $mediaData has wrapping error")
                trackCreativeError(mapAdToAdData(ad = mediaData, adType = AdType.PREROLL), error)
                completionCallbacksListener.onPreRollError()
            }

            override fun gotNoBannerWhileUnwrap(mediaData: AdData) {
                Loggi.w("PREROLL wrapper $mediaData has nobanner")
            }

            override fun gotWrapperAd(mediaData: AdData) {
                Loggi.d("PREROLL $mediaData has wrapper")
            }
        }

    /**
     * Midroll processing events are handled by a separate listener class, which is given the
     * callbacks and this player.
     */
    private val midRollVastProcessingListener = MidRollVastProcessingListener(completionCallbacksListener, this)

    private val pauseRollVastProcessingListener =
        object : VastProcessingListener {
            override fun startPlayingAd(mediaData: AdData) {
                Loggi.w("PAUSEROLL ad $mediaData is start playing")
                changeStatePlayerForStartAd(AdType.PAUSEROLL)
                trackCreativeStart(mapAdToAdData(ad = mediaData, adType = AdType.PAUSEROLL))

                completionCallbacksListener.onPauseRollStarted(mediaData.id)

                // Если heartbeat TNS во время рекламы не разрешён, останавливаем его
                if (!playerDataSource.isEnableTnsHeartbeatDuringAds) {
                    stopHeartbeatTns()
                }
            }

            override fun endProcessingAd(mediaData: AdData) {
                Loggi.d("PAUSEROLL $mediaData processing is finished")
            }

            override fun endPlayingAd(mediaData: AdData) {
                Loggi.d("PAUSEROLL $mediaData playing is finished")
                trackCreativeEnd(mapAdToAdData(ad = mediaData, adType = AdType.PAUSEROLL))
                completionCallbacksListener.onPauseRollCompleted()
            }

            override fun gotErrorWhileUnwrap(mediaData: AdData, error: Throwable) {
                Loggi.w("PAUSEROLL $mediaData has wrapping error")
                trackCreativeError(mapAdToAdData(ad = mediaData, adType = AdType.PAUSEROLL), error)
                completionCallbacksListener.onPauseRollError()
            }

            override fun gotNoBannerWhileUnwrap(mediaData: AdData) {
                Loggi.w("PAUSEROLL $mediaData wrapper has nobanner")
            }

            override fun gotWrapperAd(mediaData: AdData) {
                Loggi.d("PAUSEROLL $mediaData has wrapper")
            }
        }

    /**
     * The viewer is read from currentAd on the calling thread before the IO coroutine is launched.
     * The action therefore works on the ad that was current at click time, even if clearCurrentAd
     * runs first. The captured viewer is null when no ad is current. Time and buffering events are
     * forwarded unchanged, and expansion and size changes are ignored.
     */
    private val preRollVastViewProcessingListener =
        object : VastViewOverlayTrackingListener {
            override fun goTo() {
                Loggi.d("Click on PREROLL advert")
                val viewer = currentAd?.viewer
                launch(Dispatchers.IO) { preRollGoTo(viewer) }
                // The paused callback fires at once and does not wait for the IO work in
                // preRollGoTo.
                completionCallbacksListener.onPreRollPaused()
            }

            override fun onClose() {
                Loggi.d("Click on close PREROLL advert")
                val viewer = currentAd?.viewer
                launch(Dispatchers.IO) { preRollOnClose(viewer) }
            }

            override fun onPlay() {
                Loggi.d("Click on play PREROLL advert")
            }

            override fun onSkip() {
                Loggi.d("Click on skip PREROLL advert")
                val viewer = currentAd?.viewer
                launch(Dispatchers.IO) { preRollOnSkip(viewer) }
            }

            override fun onTimeUpdate(second: Int) {
                adEventsListener.heartbeat(second)
            }

            override fun onBuffering(status: Boolean) {
                adEventsListener.onBuffering(status)
            }

            override fun onExpanded() {}

            override fun onSizeChanged(left: Double, top: Double, width: Double, height: Double) {}
        }

    /**
     * Same handling as the preroll overlay listener, routed to the midroll actions and the midroll
     * paused callback.
     */
    private val midRollVastViewProcessingListener =
        object : VastViewOverlayTrackingListener {
            override fun goTo() {
                Loggi.d("Click on MIDROLL advert")
                val viewer = currentAd?.viewer
                launch(Dispatchers.IO) { midRollGoTo(viewer) }
                completionCallbacksListener.onMidRollPaused()
            }

            override fun onClose() {
                Loggi.d("Click on close MIDROLL advert")
                val viewer = currentAd?.viewer
                launch(Dispatchers.IO) { midRollOnClose(viewer) }
            }

            override fun onPlay() {
                Loggi.d("Click on play MIDROLL advert")
            }

            override fun onSkip() {
                Loggi.d("Click on skip MIDROLL advert")
                val viewer = currentAd?.viewer
                launch(Dispatchers.IO) { midRollOnSkip(viewer) }
            }

            override fun onTimeUpdate(second: Int) {
                adEventsListener.heartbeat(second)
            }

            override fun onBuffering(status: Boolean) {
                adEventsListener.onBuffering(status)
            }

            override fun onExpanded() {}

            override fun onSizeChanged(left: Double, top: Double, width: Double, height: Double) {}
        }

    /**
     * Same handling as the preroll overlay listener, routed to the pauseroll actions and the
     * pauseroll paused callback.
     */
    private val pauseRollVastViewProcessingListener =
        object : VastViewOverlayTrackingListener {
            override fun goTo() {
                Loggi.d("Click on PAUSEROLL advert")
                val viewer = currentAd?.viewer
                launch(Dispatchers.IO) { pauseRollGoTo(viewer) }
                completionCallbacksListener.onPauseRollPaused()
            }

            override fun onClose() {
                Loggi.d("Click on close PAUSEROLL advert")
                val viewer = currentAd?.viewer
                launch(Dispatchers.IO) { pauseRollOnClose(viewer) }
            }

            override fun onPlay() {
                Loggi.d("Click on play PAUSEROLL advert")
            }

            override fun onSkip() {
                Loggi.d("Click on skip PAUSEROLL advert")
                val viewer = currentAd?.viewer
                launch(Dispatchers.IO) { pauseRollOnSkip(viewer) }
            }

            override fun onTimeUpdate(second: Int) {
                adEventsListener.heartbeat(second)
            }

            override fun onBuffering(status: Boolean) {
                adEventsListener.onBuffering(status)
            }

            override fun onExpanded() {}

            override fun onSizeChanged(left: Double, top: Double, width: Double, height: Double) {}
        }

    /**
     * Returns false when no overlay SDK instance exists.
     */
    private fun nonLinearIsPlayingNow(): Boolean = tvisSDK?.isAdPlaying() ?: false

    /**
     * Chooses the finish routine from the type of the ad being shown. When currentAd is null, the
     * undefined path resets the player without tracking a slot completion.
     */
    override fun stopAdIfNeed() {
        when (currentAd?.type) {
            AdType.PREROLL -> finishPreRollSlot()
            AdType.MIDROLL -> finishMidRollSlot()
            AdType.PAUSEROLL -> finishPauseRollSlot()
            else -> finishUndefinedSlot()
        }
    }

    /**
     * Dropping the reference makes the next startTvisServiceIfNeed build a fresh instance.
     */
    override fun stopTvisService() {
        tvisSDK?.cancel()
        tvisSDK = null
    }

    /**
     * Modern entries get their URL passed through both template resolvers, and an empty result is
     * tracked as a creative error and skipped. Yandex entries become viewers from the page id,
     * category and resolved params. The return value reflects whether the input list was
     * non-empty, not whether the queue was filled. For example, a single Modern entry with an
     * empty URL returns true and leaves the queue empty, and tryShowPreRollSlot then finishes the
     * slot immediately.
     */
    override fun preparePreRolls(preRollUrls: List<AdObject>): Boolean {
        preRollAdViewers.clear()

        // Built once, so every viewer from this call shares the same listeners and engine params.
        val settings = initAdSettings(AdType.PREROLL, MustacheUtils.randomU32Int, MustacheUtils.PR)
        preRollUrls.forEach { preRollAdObject ->
            when (preRollAdObject) {
                is AdObject.Modern -> {
                    val preRollUrl = prepareUrl(
                        url = preRollAdObject.adServerUrl,
                        randomUInt = MustacheUtils.randomU32Int,
                        prUInt = MustacheUtils.PR
                    )
                    if (!preRollUrl.isNullOrEmpty()) {
                        preRollAdViewers.add(AdViewer(settings, preRollUrl))
                    } else {
                        // The tracking data carries the unusable URL, so the failed entry can be
                        // identified.
                        trackCreativeError(
                            AdTrackingData(AdType.PREROLL, preRollUrl),
                            IllegalArgumentException("Vast url is null or empty")
                        )
                    }
                }
                is AdObject.YandexInstream -> {
                    val preRollAdViewer = AdViewer(
                        settings,
                        preRollAdObject.yandexAdsNetworkPageId,
                        preRollAdObject.yandexAdsNetworkCategory,
                        adMustacheResolver.prepareParamsList(
                            preRollAdObject.yandexAdsNetworkParams,
                            MustacheUtils.randomU32Int,
                            MustacheUtils.PR
                        )
                    )
                    preRollAdViewers.add(preRollAdViewer)
                }
            }
        }
        return preRollUrls.isNotEmpty()
    }

    /**
     * Same construction as preparePreRolls, with pauseroll settings and no result value.
     */
    override fun preparePauseRolls(pauseRollUrls: List<AdObject>) {
        pauseRollAdViewers.clear()

        val settings = initAdSettings(AdType.PAUSEROLL, MustacheUtils.randomU32Int, MustacheUtils.PR)
        pauseRollUrls.forEach { pauseRollAdObject ->
            when (pauseRollAdObject) {
                is AdObject.Modern -> {
                    val pauseRollUrl = prepareUrl(
                        url = pauseRollAdObject.adServerUrl,
                        randomUInt = MustacheUtils.randomU32Int,
                        prUInt = MustacheUtils.PR
                    )
                    if (!pauseRollUrl.isNullOrEmpty()) {
                        pauseRollAdViewers.add(AdViewer(settings, pauseRollUrl))
                    } else {
                        trackCreativeError(
                            AdTrackingData(AdType.PAUSEROLL, pauseRollUrl),
                            IllegalArgumentException("Vast url is null or empty")
                        )
                    }
                }
                is AdObject.YandexInstream -> {
                    val pauseRollAdViewer = AdViewer(
                        settings,
                        pauseRollAdObject.yandexAdsNetworkPageId,
                        pauseRollAdObject.yandexAdsNetworkCategory,
                        adMustacheResolver.prepareParamsList(
                            pauseRollAdObject.yandexAdsNetworkParams,
                            MustacheUtils.randomU32Int,
                            MustacheUtils.PR
                        )
                    )
                    pauseRollAdViewers.add(pauseRollAdViewer)
                }
            }
        }
    }

    /**
     * The upid filter applies only to Modern entries; Yandex entries are always queued. For
     * example, with upid 5, Modern ads with upid 5 or no upid are kept and one with upid 7 is
     * dropped. With upid null, every ad is kept.
     */
    override fun prepareMidRolls(
        midRollUrls: List<AdObject>,
        upid: Int?
    ) {
        midRollAdViewers.clear()

        // Если не передан upid, то даем доступ ко всей рекламе в мидроллах
        val settings = initAdSettings(AdType.MIDROLL, MustacheUtils.randomU32Int, MustacheUtils.PR)
        midRollUrls.forEach { midRollAdObject ->
            when (midRollAdObject) {
                is AdObject.Modern -> {
                    // если upid не пустой, значит показываем только те миды,
                    // которые с точно таким же upid или без upid
                    if (midRollAdObject.upid == upid || upid == null || midRollAdObject.upid == null) {
                        val midRollUrl = prepareUrl(
                            url = midRollAdObject.adServerUrl,
                            randomUInt = MustacheUtils.randomU32Int,
                            prUInt = MustacheUtils.PR
                        )
                        if (!midRollUrl.isNullOrEmpty()) {
                            midRollAdViewers.add(AdViewer(settings, midRollUrl))
                        } else {
                            trackCreativeError(
                                AdTrackingData(AdType.MIDROLL, midRollUrl),
                                IllegalArgumentException("Vast url is null or empty")
                            )
                        }
                    }
                }
                is AdObject.YandexInstream -> {
                    val midRollAdViewer = AdViewer(
                        settings,
                        midRollAdObject.yandexAdsNetworkPageId,
                        midRollAdObject.yandexAdsNetworkCategory,
                        adMustacheResolver.prepareParamsList(
                            midRollAdObject.yandexAdsNetworkParams,
                            MustacheUtils.randomU32Int,
                            MustacheUtils.PR
                        )
                    )
                    midRollAdViewers.add(midRollAdViewer)
                }
            }
        }
    }

    /**
     * The super call runs first. An empty queue ends the slot at once, and so does a slot that
     * comes too soon after the last one. Integer division truncates, so 599.9 seconds counts as
     * 599. For example, an interval of 600 with a stored time 300 seconds ago gives a difference
     * of 300, so the slot is finished without ads and the stored time is left unchanged.
     */
    override fun tryShowPreRollSlot() {
        super.tryShowPreRollSlot()

        if (preRollAdViewers.isEmpty()) {
            finishPreRollSlot()
            return
        }

        val diffInSeconds = ((Calendar.getInstance().timeInMillis - preferencesHelper.getLong("last_preroll_showed_time")) / 1000)
        Loggi.d("Preroll time difference: $diffInSeconds")
        Loggi.d("Preroll interval sec: $prerollsIntervalSec")
        if (prerollsIntervalSec > diffInSeconds) {
            finishPreRollSlot()
        } else {
            // если прошло достаточно времени, идем как обычно
            val firstAd = preRollAdViewers.first()

            launch(Dispatchers.Main) {
                // цикл по всей очереди пребролов
                while (preRollAdViewers.isNotEmpty()) {
                    // Ads polled while ads are not allowed are discarded. A disallowed state
                    // during the slot therefore drains the rest of the queue.
                    val ad = preRollAdViewers.poll()
                    if (ad != null && !isAdNotAllowed()) {
                        currentAd = CurrentAd(ad, AdType.PREROLL)
                        ad.setAdViewListener(PreRollAdViewListener(this@ModernValvoroTVPlayer, ad))
                        showPreRollIfNeed(ad, firstAd == ad)
                    }
                }
                // The timestamp is written after the loop whether or not any ad actually played,
                // so the interval counts from the end of this slot.
                finishPreRollSlot()
                // запоминаем время показа пребролов
                preferencesHelper.putLong("last_preroll_showed_time", Calendar.getInstance().timeInMillis)
            }
        }
    }

    /**
     * Awaits loading, enforces the timeout and cumulative length limits, plays the ad, and then
     * waits while the player is hidden. A timeout or a reached cap returns without playing, and
     * the caller's loop moves on to the next queued ad.
     */
    private suspend fun showPreRollIfNeed(
        currentAd: AdViewer,
        isFirstAd: Boolean
    ) {
        Loggi.d("Ad is first: $isFirstAd")
        // Nullable because loadPreRollAdTime may return null. A null time is counted as zero
        // seconds below.
        var preRollAdLoadingTime: Long? = 0
        try {
            // The timeout applies only to the first ad and only when a maximum preroll length is
            // configured. It is adPrerollsTimeoutSec converted to milliseconds.
            if (isFirstAd && playerConfiguration.maxPrerollLengthSec != null) {
                val adPrerollsTimeoutMs = playerConfiguration.adPrerollsTimeoutSec * 1000L
                val ad = withTimeoutOrNull(adPrerollsTimeoutMs) {
                    preRollAdLoadingTime = loadPreRollAdTime(currentAd)
                    currentAd
                }
                if (ad == null) {
                    Loggi.d("Ad cancel with timeout")
                    return
                }
            } else {
                preRollAdLoadingTime = measureAdLoadingTime {
                    loadPreRollAd(currentAd)
                }
            }
            trackCreativeRequest(
                AdTrackingData(
                    AdType.PREROLL,
                    currentAd.getVastURL(),
                    currentAd.getCreativeURL(),
                    currentAd.getCreativeMimetype()
                )
            )

            // Both values are truncated to whole seconds before being added to summaryPrerollTime,
            // which this class only ever increases. For example, with an init time of 10, loading
            // of 2500 ms adds 2 and a duration of 15000 ms adds 15, giving 27. That is under a cap
            // of 30, so the ad plays. A next ad adding 1 and 15 reaches 43 and is skipped, though
            // its loading time is still counted.
            val adDuration = currentAd.getAdDuration().toInt() / 1000
            val preRollLoadingTimeSec = ((preRollAdLoadingTime ?: 0L) / 1000).toInt()
            summaryPrerollTime += preRollLoadingTimeSec + adDuration
            Loggi.d("Ad duration: $adDuration Summary time: $summaryPrerollTime MaxPrerollLengthSec: ${playerConfiguration.maxPrerollLengthSec} AdPrerollsTimeoutSec: ${playerConfiguration.adPrerollsTimeoutSec}")
            playerConfiguration.maxPrerollLengthSec?.let {
                if (summaryPrerollTime >= it) return
            }
            currentAd.playAd()
            setLastAdSlotFinished(playbackTimestamp)
        } catch (e: CancellationException) {
            Loggi.i("AD_PREROLL_CANCELED")
            return
        } catch (e: Exception) {
            trackCreativeError(
                AdTrackingData(
                    AdType.PREROLL,
                    currentAd.getVastURL(),
                    currentAd.getCreativeURL(),
                    currentAd.getCreativeMimetype()
                ),
                e
            )
        }
        // Polls every 500 ms so the next queued ad is not loaded while the player is hidden.
        while (isPlayerHidden) {
            delay(500)
        }
    }

    /**
     * Called both when the slot is empty or blocked and after the queue is drained. Whether main
     * video playback starts is decided by the data source's auto-playback flag, and the overlay
     * service is restarted last.
     */
    private fun finishPreRollSlot() {
        clearCurrentAd()
        trackAdSlotComplete(AdTrackingData(AdType.PREROLL))
        showMainVideo(playerDataSource.isAutoPlaybackMainVideo, false)
        changeStatePlayerForStartStream(playerDataSource.isAutoPlaybackMainVideo)
        startTvisServiceIfNeed()
    }

    /**
     * Runs only while the player is STARTED and no overlay ad is playing. These early returns do
     * not call finishMidRollSlot, so no slot completion is tracked. EPG ad positions take priority
     * over the data source list. Each position whose value is midroll calls prepareMidRolls, which
     * clears the queue, so with several such positions only the last one's ads remain. If EPG
     * returns positions but none of them is midroll, the queue is left as it was.
     */
    override fun tryShowMidRollSlot(
        freeTimeForAdSec: Long,
        startMidRollSlotTime: Long,
        upid: Int?
    ) {
        if (state != VideoPlayer.State.STARTED) {
            Loggi.d("Player status is not STARTED. Skip midroll ad block.")
            return
        }

        if (nonLinearIsPlayingNow()) {
            return
        }
        // Обновляем список мидроллов по данным EPG
        val adPositions = epgProvider?.getCurrentAd()
        if (adPositions != null) {
            adPositions.filterNotNull().filter { it.type == "ad_position" }.forEach { adPosition ->
                val midRollAdObjects =
                    adPosition.ads.filter {
                        Loggi.d("Ad upid: ${it?.upid}")
                        Loggi.d("Ad injection upid: $upid")
                        // если upid задан и у объявления, и в запросе, но не совпадает,
                        // то исключаем из списка, иначе показываем
                        it?.upid == upid || upid == null || it?.upid == null
                    }.mapNotNull { it?.toAdObject() }
                when (adPosition.position) {
                    "midroll" -> prepareMidRolls(midRollAdObjects, upid)
                }
            }
        } else {
            prepareMidRolls(playerDataSource.midRollUrls, upid)
        }

        if (midRollAdViewers.isEmpty()) {
            finishMidRollSlot()
            return
        }

        // This budget, in seconds, is reduced by the measured time of each ad, which includes
        // loading, playback and any hidden wait. An ad is still attempted at exactly zero seconds.
        // For example, with 30 seconds free, a first ad taking 20 leaves 10, so the next ad gets
        // 10000 ms. If that ad takes 12 seconds, the budget drops to -2 and the remaining ads are
        // polled and dropped.
        var availableSec = freeTimeForAdSec
        launch(Dispatchers.Main) {
            while (midRollAdViewers.isNotEmpty()) {
                val ad = midRollAdViewers.poll()

                if (ad != null && !isAdNotAllowed() && availableSec >= 0L) {
                    currentAd = CurrentAd(ad, AdType.MIDROLL)
                    ad.setAdViewListener(MidRollAdViewListener(this@ModernValvoroTVPlayer, ad))

                    val playAdTime =
                        TimeUtils.measureTimeInSec {
                            showMidRollIfNeed(ad, availableSec * 1000L, startMidRollSlotTime)
                        }

                    availableSec -= playAdTime
                }
            }

            finishMidRollSlot()
        }
    }

    /**
     * Records the slot start, loads the ad and compares its duration with the remaining budget.
     * With END_SLOT behaviour, an overlong ad clears every queue, so the caller's loop ends after
     * this call. With any other behaviour, only this ad is skipped.
     */
    internal suspend fun showMidRollIfNeed(
        currentAd: AdViewer,
        freeTimeForAdMs: Long,
        startMidRollSlotTime: Long
    ) {
        // Запоминаем время начала текущего слота мидролла
        setStartMidRollSlotTime(startMidRollSlotTime)

        try {
            measureAdLoadingTime {
                loadMidRollAd(currentAd)
            }

            trackCreativeRequest(
                AdTrackingData(
                    AdType.MIDROLL,
                    currentAd.getVastURL(),
                    currentAd.getCreativeURL(),
                    currentAd.getCreativeMimetype()
                )
            )

            val adDurationMs = currentAd.getAdDuration().toInt()
            if (adDurationMs > freeTimeForAdMs) {
                if (adPlayerSettings.midrollSlotDurationBehaviour == MidrollSlotDurationBehaviour.END_SLOT) {
                    releaseAdManagers()
                }
            } else {
                // Main-content end tracking happens only when an ad will actually play.
                ifNeedTrackMainContentEnd()

                currentAd.playAd()
                setLastAdSlotFinished(playbackTimestamp)
            }
        } catch (e: CancellationException) {
            Loggi.i("AD_MIDROLL_CANCELED")
            return
        } catch (e: Exception) {
            trackCreativeError(
                AdTrackingData(
                    AdType.MIDROLL,
                    currentAd.getVastURL(),
                    currentAd.getCreativeURL(),
                    currentAd.getCreativeMimetype()
                ),
                e
            )
        }

        while (isPlayerHidden) {
            delay(500)
        }
    }

    /**
     * Unlike the preroll and pauseroll finish methods, this does not restart the overlay service,
     * and it always resumes main playback.
     */
    private fun finishMidRollSlot() {
        clearCurrentAd()
        trackAdSlotComplete(AdTrackingData(AdType.MIDROLL))
        // Очищаем startMidRollSlotTime после завершения блока мидролла
        clearMidRollSlotTime()
        startHeartbeats()
        changeStatePlayerForStartStream(true)
    }

    /**
     * Unlike midroll slots, there is no player-state check and no upid filtering. As with
     * midrolls, each pauseroll position prepared from EPG replaces the previous one's queue.
     */
    override fun tryShowPauseRollSlot() {
        // Обновляем список паузроллов по данным EPG
        val adPositions = epgProvider?.getCurrentAd()
        if (adPositions != null) {
            adPositions.filterNotNull().filter { it.type == "ad_position" }.forEach { adPosition ->
                val pauseRollAdObjects = adPosition.ads.mapNotNull { it?.toAdObject() }
                when (adPosition.position) {
                    "pauseroll" -> preparePauseRolls(pauseRollAdObjects)
                }
            }
        } else {
            preparePauseRolls(playerDataSource.pauseRollUrls)
        }

        if (pauseRollAdViewers.isEmpty()) {
            finishPauseRollSlot()
            return
        }

        // The overlay is released before ads are shown, and finishPauseRollSlot restarts it. That
        // restart cancels and rebuilds the instance.
        tvisSDK?.release()

        launch(Dispatchers.Main) {
            while (pauseRollAdViewers.isNotEmpty()) {
                val ad = pauseRollAdViewers.poll()

                if (ad != null && !isAdNotAllowed()) {
                    currentAd = CurrentAd(ad, AdType.PAUSEROLL)
                    ad.setAdViewListener(PauseRollAdViewListener(this@ModernValvoroTVPlayer, ad))
                    showPauseRollIfNeed(ad)
                }
            }
            finishPauseRollSlot()
        }
    }

    /**
     * Unlike the other show methods, there is no duration or budget check, and no finished-slot
     * timestamp is recorded.
     */
    private suspend fun showPauseRollIfNeed(currentAd: AdViewer) {
        try {
            measureAdLoadingTime {
                loadPauseRollAd(currentAd)
            }
            trackCreativeRequest(
                AdTrackingData(
                    AdType.PAUSEROLL,
                    currentAd.getVastURL(),
                    currentAd.getCreativeURL(),
                    currentAd.getCreativeMimetype()
                )
            )
            currentAd.playAd()
        } catch (e: CancellationException) {
            Loggi.i("AD_PAUSEROLL_CANCELED")
            return
        } catch (e: Exception) {
            trackCreativeError(
                AdTrackingData(
                    AdType.PAUSEROLL,
                    currentAd.getVastURL(),
                    currentAd.getCreativeURL(),
                    currentAd.getCreativeMimetype()
                ),
                e
            )
        }
        while (isPlayerHidden) {
            delay(500)
        }
    }

    private fun finishPauseRollSlot() {
        clearCurrentAd()
        trackAdSlotComplete(AdTrackingData(AdType.PAUSEROLL))
        startHeartbeats()
        changeStatePlayerForStartStream(true)
        startTvisServiceIfNeed()
    }

    /**
     * A running slot loop sees an empty queue after its current ad and goes on to its finish
     * routine.
     */
    override fun releaseAdManagers() {
        preRollAdViewers.clear()
        midRollAdViewers.clear()
        pauseRollAdViewers.clear()
        clearCurrentAd()
    }

    /**
     * No slot completion is tracked here because no ad type is known.
     */
    private fun finishUndefinedSlot() {
        clearCurrentAd()
        startHeartbeats()
        changeStatePlayerForStartStream(true)
    }

    /**
     * The exhaustive when maps each ad type to its overlay and processing listener pair. Prerolls
     * and pauserolls are always skippable, while midrolls are skippable only when the ad settings
     * allow it. The media type and context are passed as lambdas, so they are read when the SDK
     * calls them rather than now.
     */
    private fun initAdSettings(
        adType: AdType,
        randomUInt: String,
        prUInt: String
    ): ComplexSettings {
        val vastViewOverlayTrackingListener =
            when (adType) {
                AdType.PREROLL -> preRollVastViewProcessingListener
                AdType.MIDROLL -> midRollVastViewProcessingListener
                AdType.PAUSEROLL -> pauseRollVastViewProcessingListener
            }

        val vastProcessingListener =
            when (adType) {
                AdType.PREROLL -> preRollVastProcessingListener
                AdType.MIDROLL -> midRollVastProcessingListener
                AdType.PAUSEROLL -> pauseRollVastProcessingListener
            }

        return ComplexSettings(
            getMediaType = { playerDataSource },
            context = { adContainerViewGroup.context },
            onURLClick = adPlayerSettings.onURLClick,
            onProcessingListener = vastProcessingListener,
            onVastViewOverlayTrackingListener = vastViewOverlayTrackingListener,
            isTvPlayer = isTvPlayer,
            useMultiVast = adPlayerSettings.isUseMultiVast,
            isSkippable = (adType != AdType.MIDROLL) || adPlayerSettings.isMidrollSkippable,
            onGoToWarning = if (playerDataSource.isAdGoToWarningEnabled) AdConfirmation else null,
            vastViewOverlayProducer = vastViewOverlayProducer,
            paramsFormAdEngine = adMustacheResolver.getParamsFormAdEngine(randomUInt, prUInt),
            getParamsFormAdEngine = adBracketResolver.getParamsFormAdEngine(),
            userAgent = mUserAgent,
            isSoftwareAdRender = isSoftwareAdRender
        )
    }

    /**
     * Both the cancel and the reset are posted to Main, so the caller still sees the old currentAd
     * immediately after this returns.
     */
    override fun clearCurrentAd() {
        launch(Dispatchers.Main) {
            currentAd?.viewer?.cancel()
            currentAd = null
        }
    }

    /**
     * If the player was released, all queued ads are dropped instead of being shown. Prerolls put
     * the player in PREPARING, and the other ad types put it in PAUSED, both with ADVERT content.
     */
    internal fun changeStatePlayerForStartAd(adType: AdType) {
        val isPreRoll = adType == AdType.PREROLL

        if (isPlayerReleased) {
            releaseAdManagers()
            return
        }

        adContainerViewGroup.visibility = View.VISIBLE

        disableStreamPlayer(needToShowProgressBar)

        val adState = if (isPreRoll) VideoPlayer.State.PREPARING else VideoPlayer.State.PAUSED
        mVideoPlayer.setState(adState, VideoPlayer.ContentType.ADVERT)
    }

    /**
     * The state is set to MAIN PREPARING, then either heartbeats and first-play tracking start, or
     * the state moves to PAUSED. The stream player is re-enabled only after the state has been
     * set.
     */
    private fun changeStatePlayerForStartStream(isAutoPlaybackMainVideo: Boolean) {
        if (isPlayerReleased) return

        adContainerViewGroup.visibility = View.GONE

        mVideoPlayer.setState(VideoPlayer.State.PREPARING, VideoPlayer.ContentType.MAIN)

        if (isAutoPlaybackMainVideo) {
            mVideoPlayer.setState(VideoPlayer.State.PREPARING, VideoPlayer.ContentType.MAIN)
            startHeartbeats()
            trackFirstPlayOrAdIfNeed()
        } else {
            mVideoPlayer.setState(VideoPlayer.State.PAUSED, VideoPlayer.ContentType.MAIN)
        }

        enableStreamPlayer()
    }

    /**
     * Runs the preload of the next queued ad on the IO dispatcher, leaving the caller's thread
     * free.
     */
    internal fun preloadNextAd(
        ad: AdViewer,
        view: AdView,
        adQueue: Queue<AdViewer>,
        adType: AdType
    ) {
        launch(Dispatchers.IO) {
            preloadNextAdAction(ad, view, adQueue, this@ModernValvoroTVPlayer, adType)
        }
    }

    /**
     * Wraps the caller's listener so that the overlay container is resized before the caller is
     * notified.
     */
    override fun onVideoResolutionChangedListener(listener: VideoPlayer.OnVideoResolutionChangedListener) {
        mVideoPlayer.onVideoResolutionChangedListener(
            object : VideoPlayer.OnVideoResolutionChangedListener {
                override fun onVideoResolutionChanged(
                    width: Int,
                    height: Int
                ) {
                    updateNonLinearRatioBlock()
                    listener.onVideoResolutionChanged(width, height)
                }
            }
        )
    }

    override fun setVolume(volume: Float) {
        mVideoPlayer.setVolume(volume)
    }

    override fun getVolume(): Float {
        return mVideoPlayer.getVolume()
    }

    override fun getPlayerContentType(): VideoPlayer.ContentType {
        return mVideoPlayer.getContentType()
    }

    /**
     * Forwards the current video resolution to the overlay container.
     */
    fun updateNonLinearRatioBlock() {
        val (width, height) = mVideoPlayer.getResolution()
        tvisContainer.setVideoResolution(width, height, 3)
    }

    /**
     * The EPG's URL wins, and the data source URL is used only when EPG has none.
     */
    private fun getTvisUrl(): String {
        return epgProvider?.getCurrentTvisUrl() ?: playerDataSource.tvisServerUrl
    }

    /**
     * Starts only when the module is enabled and allowed and the URL is not blank. The existing
     * instance is cancelled before a new one is built, so the field never holds two. Interactive
     * events are forwarded to the statistics tracker when one is present.
     */
    override fun startTvisServiceIfNeed() {
        val tvisUrl = getTvisUrl()
        if (playerDataSource.useTvisModule && isTvisAllowed && tvisUrl.isNotBlank()) {
            tvisSDK?.cancel()

            tvisSDK =
                TvisSDK.Builder()
                    .setContainer(tvisContainer)
                    .setUrl(tvisUrl)
                    .setEventsListener(
                        object : TvisEventsListener {
                            override fun interactiveRequest() {
                                valvoroStatisticTracker?.tvisRequest()
                            }

                            override fun interactiveStart() {
                                valvoroStatisticTracker?.tvisStart()
                            }

                            override fun interactiveEnd() {
                                valvoroStatisticTracker?.tvisEnd()
                            }

                            override fun interactiveExpanded() {
                                valvoroStatisticTracker?.tvisExpanded()
                            }

                            override fun interactiveError(error: Throwable) {
                                valvoroStatisticTracker?.tvisError(error)
                            }
                        }
                    )
                    .setOnUrlClickListener(adPlayerSettings.onURLClick)
                    .setDisplayAtMaxGapSec(playerDataSource.tvisDisplayAtMaxGapSec)
                    .setUserAgent(mUserAgent)
                    .build()
            tvisSDK?.start(System.currentTimeMillis())
        }
    }

    /**
     * Mustache placeholders are resolved first, and the bracket resolver then runs on that result.
     */
    private fun prepareUrl(
        url: String,
        randomUInt: String,
        prUInt: String
    ): String = adMustacheResolver.prepareUrl(url, randomUInt, prUInt).let { adBracketResolver.prepareUrl(it) }

    /**
     * Synchronous mapping from the SDK's AdData, used by the processing listeners.
     */
    internal fun mapAdToAdData(
        ad: AdData,
        adType: AdType
    ): AdTrackingData =
        AdTrackingData(
            adType = adType,
            vastUrl = ad.vastUrl,
            contentUrl = ad.contentUrl,
            contentType = ad.contentType,
            bannerId = ad.bannerId
        )

    /**
     * Suspends because the viewer getters suspend. A null viewer yields tracking data with all
     * creative fields null.
     */
    internal suspend fun mapAdViewerToAdData(
        ad: AdViewer?,
        adType: AdType
    ): AdTrackingData =
        AdTrackingData(
            adType = adType,
            vastUrl = ad?.getVastURL(),
            contentUrl = ad?.getCreativeURL(),
            contentType = ad?.getCreativeMimetype(),
            bannerId = ad?.getBannerId()
        )

    /**
     * Checked before each queued ad, so any of these conditions becoming true during a slot
     * discards the remaining ads.
     */
    private fun isAdNotAllowed(): Boolean = !isAdsAllowedFromEpg || isInPictureInPicture ||
        mVideoPlayer.getContentType() == VideoPlayer.ContentType.RESTRICTION ||
        mVideoPlayer.getContentType() == VideoPlayer.ContentType.GEO_BLOCKED ||
        isPlayerHidden ||
        !isLinearAdvertisementAllowed ||
        nonLinearIsPlayingNow()

    /**
     * Pairs the playing viewer with its slot type, so the stop and finish paths know which slot to
     * close.
     */
    data class CurrentAd(
        val viewer: AdViewer,
        val type: AdType
    )
}
