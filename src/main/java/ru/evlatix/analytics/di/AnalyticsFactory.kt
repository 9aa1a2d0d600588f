/*
 * Supplies an Analytics instance by delegating to another AnalyticsFactory's create.
 */
package ru.evlatix.analytics.di

import android.content.Context
import ru.evlatix.analytics.Analytics

class AnalyticsFactory {
    fun provideAnalytics(context: Context): Analytics {
        // Fully qualified because the simple name AnalyticsFactory would resolve to this class.
        return ru.evlatix.analytics.AnalyticsFactory.create(context)
    }
}
