// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: the player screen. It loads the remote configuration from the URL in its arguments
// (fetchRemoteConfig), then builds a ModernValvoroTVPlayer in its own views and starts it with the preroll slot.
// The audience counters (Mediahills), P2P delivery (Teleport) and casting (CAF) are not part of this build: those
// steps only log.
package ru.welsavia.channelone.tv1player.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.util.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.valvoro.tvis.views.TvisContainerView
import ru.welsavia.channelone.tv1player.api.SecondaryApiErrorListener
import ru.welsavia.channelone.tv1player.api.entries.RemoteConfig
import ru.welsavia.channelone.tv1player.p2p.TeleportBufferingListener
import ru.welsavia.channelone.tv1player.player.model.AdPlayerSettings
import ru.welsavia.channelone.tv1player.player.model.ErrorId
import ru.welsavia.channelone.tv1player.tracker.ValvoroStatisticTracker
import ru.welsavia.channelone.tv1player.tracker.internal.model.MustacheResolver
import ru.welsavia.channelone.tv1player.util.CappingUtils
import ru.welsavia.channelone.tv1player.util.Loggi

class ValvoroTVPlayerFragment : Fragment() {

    var secondaryApiErrorListener: SecondaryApiErrorListener? = null
    var errorListener: ((ErrorId, Throwable?) -> Unit)? = null
    var completionCallbacks: CompletionCallbacks = object : CompletionCallbacks {}
    var onURLClick: ((String) -> Unit)? = { url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }

    var valvoroTVPlayer: ValvoroTVPlayer? = null
        private set
    var currentConfigUrl: String? = null
    val apiMustacheResolver = MustacheResolver()
    val playerConfiguration = PlayerConfiguration()
    var valvoroStatisticTracker: ValvoroStatisticTracker? = null
    var cafSender: String? = null
    var beforeForceCappingCheckJob: Job? = null
    var cafScannerJob: Job? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val createdAt = System.currentTimeMillis()
    private var isFirstStart = true
    private var bufferingTimeoutJob: Job? = null

    private var playerView: StyledPlayerView? = null
    private var adContainer: FrameLayout? = null
    private var tvisContainer: TvisContainerView? = null
    private var progressBar: ProgressBar? = null

    private val adEventsListener = object : AdEventsListener {
        override fun heartbeat(second: Int) {
            Loggi.d("Ad position: $second s")
        }

        override fun onBuffering(status: Boolean) {
            showProgress(status)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val matchParent = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val root = FrameLayout(context)
        playerView = StyledPlayerView(context).apply { useController = false }
        tvisContainer = TvisContainerView(context)
        adContainer = FrameLayout(context).apply { visibility = View.GONE }
        progressBar = ProgressBar(context).apply { visibility = View.GONE }
        root.addView(playerView, matchParent)
        root.addView(tvisContainer, FrameLayout.LayoutParams(matchParent))
        root.addView(adContainer, FrameLayout.LayoutParams(matchParent))
        root.addView(
            progressBar,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
        )
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val configUrl = arguments?.getString(ARG_CONFIG_URL) ?: return
        scope.launch(Dispatchers.IO) { fetchRemoteConfig(configUrl) }
    }

    override fun onDestroyView() {
        scope.coroutineContext.cancelChildren()
        valvoroTVPlayer?.release()
        valvoroTVPlayer = null
        playerView = null
        adContainer = null
        tvisContainer = null
        progressBar = null
        super.onDestroyView()
    }

    fun processError(errorId: ErrorId, error: Throwable?) {
        Loggi.w("Player error $errorId ${error?.message.orEmpty()}")
        errorListener?.invoke(errorId, error)
    }

    /** Loads the forced bitrate cap and applies it, again after each reload period (once when there is none). */
    suspend fun checkBeforeForceCapping(remoteConfig: RemoteConfig) {
        val url = remoteConfig.forcedCappingConfigUrl
        if (url.isNullOrEmpty()) return
        while (currentCoroutineContext().isActive) {
            val result = CappingUtils.fetchForceCapping(url, secondaryApiErrorListener)
            if (result is CappingUtils.ForceCappingResult.Config) {
                valvoroTVPlayer?.forceCappingBitrate = result.forcedCappingMaxBitrateKbps
            }
            if (remoteConfig.forcedCappingConfigReloadAfterMsec <= 0) break
            delay(remoteConfig.forcedCappingConfigReloadAfterMsec)
        }
    }

    fun initValvoroTracker(tracking: RemoteConfig.Tracking?) {
        val tracker = ValvoroStatisticTracker(tracking?.url)
        valvoroStatisticTracker = tracker
        valvoroTVPlayer?.valvoroStatisticTracker = tracker
    }

    fun initTeleport(config: RemoteConfig.TeleportConfig) {
        Loggi.i("Teleport P2P (key ${config.apiKey}) is not part of this build: the stream is loaded over HTTP")
    }

    fun initTeleportOnIo() {
        Loggi.d("Teleport P2P: nothing to prepare")
    }

    suspend fun scanCaf() {
        Loggi.i("Cast sender $cafSender: casting is not part of this build")
    }

    /** Reports PLR0TO when neither the stream nor an ad has started [timeoutMs] after the configuration. */
    fun setupBufferingTimeoutChecker(timeoutMs: Int) {
        bufferingTimeoutJob?.cancel()
        bufferingTimeoutJob = scope.launch {
            delay(timeoutMs.toLong())
            if (valvoroTVPlayer?.isFirstPlayOrAdTracked != true) {
                processError(ErrorId.PLR0TO, null)
            }
        }
    }

    /** Builds the player for the applied configuration and starts it with the preroll slot. */
    fun initializePlayer() {
        val context = context ?: return
        val video = playerView ?: return
        val ads = adContainer ?: return
        val tvis = tvisContainer ?: return
        valvoroTVPlayer?.release()
        val player = ModernValvoroTVPlayer(
            context = context,
            videoPanel = VideoPanel { show -> showProgress(show) },
            userAgent = Util.getUserAgent(context, USER_AGENT_APP),
            adContainerViewGroup = ads,
            tvisContainer = tvis,
            isTvPlayer = true,
            videoContainer = video,
            completionCallbacksListener = completionCallbacks,
            bufferingPlayerListener = BufferingPlayerListener { buffering -> showProgress(buffering) },
            teleportBufferingListener = TeleportBufferingListener { buffering -> showProgress(buffering) },
            adEventsListener = adEventsListener,
            isInPictureInPicture = activity?.isInPictureInPictureMode ?: false,
            isFirstStart = isFirstStart,
            adPlayerSettings = AdPlayerSettings(
                onURLClick = onURLClick,
                isUseMultiVast = playerConfiguration.isUseMultiVast,
                isMidrollSkippable = playerConfiguration.isMidrollSkippable,
                midrollSlotDurationBehaviour = playerConfiguration.midrollSlotDurationBehaviour,
            ),
            isSoftwareAdRender = false,
            playerConfiguration = playerConfiguration,
            playerInitTime = ((System.currentTimeMillis() - createdAt) / 1000).toInt(),
            prerollsIntervalSec = playerConfiguration.prerollsIntervalSec,
        )
        player.playerDataSource = playerConfiguration.dataSource
        player.valvoroStatisticTracker = valvoroStatisticTracker
        valvoroTVPlayer = player
        isFirstStart = false
        player.preparePreRolls(playerConfiguration.dataSource.preRollUrls)
        player.tryShowPreRollSlot()
    }

    /** The Mediahills audience counter is not part of this build: the update is only logged. */
    fun updateMediahills(isConfigApplied: Boolean) {
        Loggi.d("Mediahills (not sent): epg ${playerConfiguration.epgId}, config applied: $isConfigApplied")
    }

    private fun showProgress(show: Boolean) {
        progressBar?.visibility = if (show) View.VISIBLE else View.GONE
    }

    companion object {
        /** Argument: URL of the player's remote configuration. */
        const val ARG_CONFIG_URL = "config_url"
        private const val USER_AGENT_APP = "tv1player"
    }
}
