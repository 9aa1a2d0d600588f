/*
 * Builds a working Analytics instance. It creates a coroutine scope on the default dispatcher and
 * a binder helper aimed at one fixed service component, then hands both to AnalyticsImpl, which
 * owns them from then on and frees them in release. Each create call gets its own scope and
 * helper.
 */
package ru.evlatix.analytics

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import ru.evlatix.common.binderhelper.BinderHelper
import ru.evlatix.common.binderhelper.BinderHelperFactory2
import ru.evlatix.common.binderhelper.BinderHelperFactory2Impl
import ru.evlatix.common.coroutines.CoroutineDispatchers
import ru.evlatix.services.analytics.IAnalyticsService

/**
 * Фабрика для создания экземпляров [Analytics].
 */
object AnalyticsFactory {

    private const val STAR_SERVICES_PACKAGE = "ru.evlatix.services"
    private const val STAR_INFO_SERVICE_NAME = "ru.evlatix.services.analytics.AnalyticsService"
    /**
     * The explicit component makes binding target exactly this package and service class. The
     * Intent is built once, when the object initializes, and every create call reuses it.
     */
    private val BIND_INTENT = Intent().apply {
        component = ComponentName(STAR_SERVICES_PACKAGE, STAR_INFO_SERVICE_NAME)
    }

    /**
     * Использует контекст [context], [coroutineDispatchers] и инъектит зависимости из [binderHelperFactory2].
     */
    @JvmStatic
    fun create(
        context: Context,
        appId: String = "",
        appKey: String = "",
        coroutineDispatchers: CoroutineDispatchers = CoroutineDispatchers.Default,
        binderHelperFactory2: BinderHelperFactory2 = BinderHelperFactory2Impl(),
    ): Analytics {
        // SupervisorJob keeps one failing child, such as the queue consumer, from cancelling its
        // siblings in this scope.
        val scope = CoroutineScope(coroutineDispatchers.default + SupervisorJob())
        val binderHelper = getBinderHelper(context, binderHelperFactory2)

        return AnalyticsImpl(scope, binderHelper)
    }

    private fun getBinderHelper(
        context: Context,
        binderHelperFactory2: BinderHelperFactory2,
    ): BinderHelper<IAnalyticsService> {

        return binderHelperFactory2.create(
            context = context,
            intent = BIND_INTENT,
            logTag = "AnalyticsImpl",
            asInterface = IAnalyticsService.Stub::asInterface,
        )
    }
}
