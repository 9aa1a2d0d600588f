// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: the main stream player, an ExoPlayer shown in a StyledPlayerView, and the
// state and content type the player reports.
package ru.welsavia.channelone.tv1player.player

import android.content.Context
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.video.VideoSize

class VideoPlayer(
    context: Context,
    private val view: StyledPlayerView,
    userAgent: String,
    bufferingListener: BufferingPlayerListener,
) {
    enum class State {
        IDLE,
        PREPARING,
        STARTED,
        PAUSED,
    }

    enum class ContentType {
        MAIN,
        ADVERT,
        RESTRICTION,
        GEO_BLOCKED,
    }

    interface OnVideoResolutionChangedListener {
        fun onVideoResolutionChanged(width: Int, height: Int)
    }

    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultHttpDataSource.Factory().setUserAgent(userAgent)))
        .build()

    private var currentState = State.IDLE
    private var currentContentType = ContentType.MAIN
    private var resolutionListener: Player.Listener? = null

    init {
        view.player = exoPlayer
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                bufferingListener.onBuffering(playbackState == Player.STATE_BUFFERING)
                if (playbackState == Player.STATE_READY && exoPlayer.playWhenReady && currentContentType == ContentType.MAIN) {
                    currentState = State.STARTED
                }
            }
        })
    }

    fun setState(state: State, contentType: ContentType) {
        currentState = state
        currentContentType = contentType
    }

    fun getState(): State = currentState

    fun getContentType(): ContentType = currentContentType

    fun play(url: String, playWhenReady: Boolean) {
        exoPlayer.setMediaItem(MediaItem.fromUri(url))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = playWhenReady
    }

    fun setPlayWhenReady(playWhenReady: Boolean) {
        exoPlayer.playWhenReady = playWhenReady
    }

    /** Position in the current stream, in milliseconds. */
    fun getPosition(): Long = exoPlayer.currentPosition

    fun onVideoResolutionChangedListener(listener: OnVideoResolutionChangedListener) {
        resolutionListener?.let { exoPlayer.removeListener(it) }
        val playerListener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                listener.onVideoResolutionChanged(videoSize.width, videoSize.height)
            }
        }
        resolutionListener = playerListener
        exoPlayer.addListener(playerListener)
    }

    fun setVolume(volume: Float) {
        exoPlayer.volume = volume
    }

    fun getVolume(): Float = exoPlayer.volume

    fun getResolution(): Pair<Int, Int> = exoPlayer.videoSize.let { it.width to it.height }

    /** Caps the video bitrate; null lifts the cap. */
    fun setMaxVideoBitrateKbps(kbps: Int?) {
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
            .setMaxVideoBitrate(if (kbps == null) Int.MAX_VALUE else kbps * 1000)
            .build()
    }

    fun release() {
        view.player = null
        exoPlayer.release()
    }
}
