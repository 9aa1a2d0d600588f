// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls: helpers of the analytics client around its service binding.
package ru.evlatix.analytics.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import ru.evlatix.common.binderhelper.BinderHelper
import ru.evlatix.common.binderhelper.entities.BinderState
import ru.evlatix.common.logger.Logger

/** Version of the bound service, null while it is not bound. */
internal fun getVersionForSdk(binderHelper: BinderHelper<*>, logger: Logger): Int? {
    val version = binderHelper.version
    logger.debug { "service version: $version" }
    return version
}

/** Runs [block] each time the binding enters [state], until the scope is cancelled. */
internal fun CoroutineScope.repeatOnState(
    binderHelper: BinderHelper<*>,
    state: BinderState,
    block: suspend () -> Unit,
): Job = binderHelper.state
    .filter { it == state }
    .onEach { block() }
    .launchIn(this)
