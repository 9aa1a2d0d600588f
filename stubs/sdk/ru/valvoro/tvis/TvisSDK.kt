// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: the TVIS interactive (non-linear) ads over live video. The TVIS service is not part of
// this build: start() requests nothing, so no interactive ad ever plays.
package ru.valvoro.tvis

import android.util.Log
import ru.valvoro.tvis.interfaces.TvisEventsListener
import ru.valvoro.tvis.views.TvisContainerView

class TvisSDK private constructor(
    private val container: TvisContainerView,
    private val url: String,
    private val eventsListener: TvisEventsListener?,
    private val onUrlClick: ((String) -> Unit)?,
    private val displayAtMaxGapSec: Int,
    private val userAgent: String?,
) {
    fun start(startTimeMs: Long) {
        Log.i(TAG, "start at $startTimeMs: $url not requested (no TVIS service in this build), gap $displayAtMaxGapSec s")
    }

    fun isAdPlaying(): Boolean = false

    fun release() {
        container.removeAllViews()
    }

    fun cancel() {
        release()
    }

    class Builder {
        private var container: TvisContainerView? = null
        private var url: String? = null
        private var eventsListener: TvisEventsListener? = null
        private var onUrlClick: ((String) -> Unit)? = null
        private var displayAtMaxGapSec = 0
        private var userAgent: String? = null

        fun setContainer(container: TvisContainerView) = apply { this.container = container }

        fun setUrl(url: String) = apply { this.url = url }

        fun setEventsListener(listener: TvisEventsListener) = apply { eventsListener = listener }

        fun setOnUrlClickListener(listener: ((String) -> Unit)?) = apply { onUrlClick = listener }

        fun setDisplayAtMaxGapSec(seconds: Int) = apply { displayAtMaxGapSec = seconds }

        fun setUserAgent(userAgent: String) = apply { this.userAgent = userAgent }

        fun build(): TvisSDK = TvisSDK(
            requireNotNull(container) { "container" },
            requireNotNull(url) { "url" },
            eventsListener,
            onUrlClick,
            displayAtMaxGapSec,
            userAgent,
        )
    }

    private companion object {
        const val TAG = "TvisSDK"
    }
}
