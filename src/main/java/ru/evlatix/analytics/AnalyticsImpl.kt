/*
 * Forwards analytics events to a bound service without blocking the caller. send only drops a name
 * and value pair into a channel. One coroutine drains that channel in order and passes each pair
 * to sendMetrics through the binder helper. A second loop calls connect whenever the helper
 * reports the disconnected state. release tears all of this down.
 */
package ru.evlatix.analytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.Channel.Factory.BUFFERED
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import ru.evlatix.analytics.utils.getVersionForSdk
import ru.evlatix.analytics.utils.repeatOnState
import ru.evlatix.common.binderhelper.BinderHelper
import ru.evlatix.common.binderhelper.SinceVersion
import ru.evlatix.common.binderhelper.entities.BinderState
import ru.evlatix.common.logger.Logger
import ru.evlatix.services.analytics.IAnalyticsService

internal class AnalyticsImpl(
    private val scope: CoroutineScope,
    private val binderHelper: BinderHelper<IAnalyticsService>,
) : Analytics {

    private val logger = Logger.get("AnalyticsImpl")

    /**
     * BUFFERED uses the channel's default capacity. When the channel is full or closed, trySend in
     * send fails instead of suspending, and the event is not queued.
     */
    private val messagesQueue: Channel<Pair<String, String>> = Channel(BUFFERED)

    init {
        // A channel can be consumed only once. The next pair is taken only after execute for the
        // previous one returns, so events keep the order of send.
        messagesQueue
            .consumeAsFlow()
            .onEach { logger.debug { "sendMetrics(), waiting ..." } }
            .onEach { (name, value) ->
                binderHelper.execute { iAnalyticsService ->
                    iAnalyticsService.sendMetrics(name, value)
                }
            }
            .onEach { logger.debug { "sendMetrics(), complete" } }
            .launchIn(scope)

        // Reconnect whenever the service binding drops
        scope.repeatOnState(binderHelper, BinderState.DISCONNECTED) {
            logger.debug { "connecting ..." }
            binderHelper.connect()
        }
    }

    @SinceVersion(version = 1)
    override fun send(name: String, value: String) {
        logger.debug { "send()" }
        messagesQueue.trySend(name to value)
    }

    override fun getVersion(): Int? {
        logger.debug { "getVersion()" }
        return getVersionForSdk(binderHelper, logger)
    }

    override fun release() {
        logger.debug { "release()" }

        // The queue is closed first so that it accepts no more events. Cancelling the scope last
        // stops both coroutines launched in init.
        messagesQueue.close()
        binderHelper.disconnect()
        scope.cancel()
    }
}
