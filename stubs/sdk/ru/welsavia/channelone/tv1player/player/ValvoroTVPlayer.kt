// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: the base of the ad-enabled live player. It plays the main stream, keeps the
// ad and heartbeat state, and passes what it tracks to the statistic tracker (which sends nothing here).
// The ad slots themselves are the subclass's (ModernValvoroTVPlayer).
package ru.welsavia.channelone.tv1player.player

import android.content.Context
import com.google.android.exoplayer2.ui.StyledPlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import ru.welsavia.channelone.tv1player.api.model.AdObject
import ru.welsavia.channelone.tv1player.epg.EpgProvider
import ru.welsavia.channelone.tv1player.p2p.TeleportBufferingListener
import ru.welsavia.channelone.tv1player.tracker.ValvoroStatisticTracker
import ru.welsavia.channelone.tv1player.tracker.internal.AdTrackingData
import ru.welsavia.channelone.tv1player.tracker.internal.model.BracketResolver
import ru.welsavia.channelone.tv1player.tracker.internal.model.MustacheResolver
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.valvoro.tvis.TvisSDK

abstract class ValvoroTVPlayer(
    context: Context,
    private val videoPanel: VideoPanel,
    userAgent: String,
    videoContainer: StyledPlayerView,
    completionCallbacksListener: CompletionCallbacks,
    bufferingPlayerListener: BufferingPlayerListener,
    val teleportBufferingListener: TeleportBufferingListener,
    adEventsListener: AdEventsListener,
    val isFirstStart: Boolean,
    val isInPictureInPicture: Boolean,
) : CoroutineScope {

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    protected val mVideoPlayer = VideoPlayer(context, videoContainer, userAgent, bufferingPlayerListener)
    val mUserAgent: String = userAgent

    var playerDataSource = PlayerDataSource()
    var epgProvider: EpgProvider? = null
    protected var tvisSDK: TvisSDK? = null
    var valvoroStatisticTracker: ValvoroStatisticTracker? = null
    val adMustacheResolver = MustacheResolver()
    val adBracketResolver = BracketResolver()

    var isTvisAllowed = true
    var isAdsAllowedFromEpg = true
    var isLinearAdvertisementAllowed = true
    var isPlayerHidden = false
    var needToShowProgressBar = true
    var isPlayerReleased = false
        private set

    /** Caps the video bitrate of the main stream (kbit/s); null lifts the cap. */
    var forceCappingBitrate: Int? = null
        set(value) {
            field = value
            mVideoPlayer.setMaxVideoBitrateKbps(value)
        }

    val state: VideoPlayer.State
        get() = mVideoPlayer.getState()

    /** Position of the main stream, in milliseconds. */
    val playbackTimestamp: Long
        get() = mVideoPlayer.getPosition()

    var lastAdSlotFinished: Long? = null
        private set
    var startMidRollSlotTime: Long? = null
        private set

    private var firstPlayOrAdTracked = false
    private var mainContentStarted = false
    private var heartbeatJob: Job? = null
    private var tnsHeartbeatJob: Job? = null

    abstract fun stopAdIfNeed()

    abstract fun stopTvisService()

    abstract fun preparePreRolls(preRollUrls: List<AdObject>): Boolean

    abstract fun preparePauseRolls(pauseRollUrls: List<AdObject>)

    abstract fun prepareMidRolls(midRollUrls: List<AdObject>, upid: Int?)

    /** Starts the preroll slot: the stream waits, paused, while the slot runs. */
    open fun tryShowPreRollSlot() {
        Loggi.d("Preroll slot")
        mVideoPlayer.setPlayWhenReady(false)
    }

    abstract fun tryShowMidRollSlot(freeTimeForAdSec: Long, startMidRollSlotTime: Long, upid: Int?)

    abstract fun tryShowPauseRollSlot()

    abstract fun releaseAdManagers()

    abstract fun clearCurrentAd()

    abstract fun onVideoResolutionChangedListener(listener: VideoPlayer.OnVideoResolutionChangedListener)

    abstract fun setVolume(volume: Float)

    abstract fun getVolume(): Float

    abstract fun getPlayerContentType(): VideoPlayer.ContentType

    abstract fun startTvisServiceIfNeed()

    /** Starts the main stream from the data source. */
    fun showMainVideo(autoPlay: Boolean, restart: Boolean) {
        val url = playerDataSource.streamUrl
        if (url.isNullOrEmpty()) {
            Loggi.w("No stream url")
            return
        }
        if (restart || mVideoPlayer.getState() == VideoPlayer.State.IDLE) {
            mVideoPlayer.play(url, autoPlay)
        } else {
            mVideoPlayer.setPlayWhenReady(autoPlay)
        }
        if (autoPlay) mainContentStarted = true
    }

    fun disableStreamPlayer(showProgressBar: Boolean) {
        mVideoPlayer.setPlayWhenReady(false)
        videoPanel.showProgress(showProgressBar)
    }

    fun enableStreamPlayer() {
        videoPanel.showProgress(false)
        mVideoPlayer.setPlayWhenReady(mVideoPlayer.getState() != VideoPlayer.State.PAUSED)
    }

    fun setLastAdSlotFinished(timestamp: Long) {
        lastAdSlotFinished = timestamp
    }

    fun setStartMidRollSlotTime(time: Long) {
        startMidRollSlotTime = time
    }

    fun clearMidRollSlotTime() {
        startMidRollSlotTime = null
    }

    /** The player's statistics heartbeat, every [HEARTBEAT_INTERVAL_MS] while the stream plays. */
    fun startHeartbeats() {
        if (heartbeatJob?.isActive == true) return
        heartbeatJob = launch {
            while (isActive) {
                valvoroStatisticTracker?.track("heartbeat position:$playbackTimestamp")
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
        startHeartbeatTns()
    }

    /** The TNS audience counter heartbeat; TNS is not part of this SDK build, so the beats are only logged. */
    fun startHeartbeatTns() {
        if (tnsHeartbeatJob?.isActive == true) return
        tnsHeartbeatJob = launch {
            while (isActive) {
                Loggi.d("TNS heartbeat (not sent) position:$playbackTimestamp")
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    fun stopHeartbeatTns() {
        tnsHeartbeatJob?.cancel()
        tnsHeartbeatJob = null
    }

    fun trackCreativeRequest(data: AdTrackingData) {
        valvoroStatisticTracker?.track("creative_request", data)
    }

    fun trackCreativeStart(data: AdTrackingData) {
        valvoroStatisticTracker?.track("creative_start", data)
    }

    fun trackCreativeEnd(data: AdTrackingData) {
        valvoroStatisticTracker?.track("creative_end", data)
    }

    fun trackCreativeError(data: AdTrackingData, error: Throwable) {
        Loggi.w("Creative error $data: ${error.message}")
        valvoroStatisticTracker?.track("creative_error", data, error)
    }

    fun trackAdSlotComplete(data: AdTrackingData) {
        valvoroStatisticTracker?.track("ad_slot_complete", data)
    }

    /** Tracks, once per player, the first start of the stream or of an ad. */
    fun trackFirstPlayOrAdIfNeed() {
        if (firstPlayOrAdTracked) return
        firstPlayOrAdTracked = true
        valvoroStatisticTracker?.track("first_play_or_ad")
    }

    val isFirstPlayOrAdTracked: Boolean
        get() = firstPlayOrAdTracked

    /** Tracks the end of the main content when an ad interrupts a stream that was playing. */
    fun ifNeedTrackMainContentEnd() {
        if (!mainContentStarted) return
        mainContentStarted = false
        valvoroStatisticTracker?.track("main_content_end")
    }

    open fun release() {
        isPlayerReleased = true
        releaseAdManagers()
        stopTvisService()
        mVideoPlayer.release()
        cancel()
    }

    private companion object {
        const val HEARTBEAT_INTERVAL_MS = 30_000L
    }
}
