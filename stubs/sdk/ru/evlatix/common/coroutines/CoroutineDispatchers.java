// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: the dispatchers are kotlinx's own.
package ru.evlatix.common.coroutines;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

public final class CoroutineDispatchers {
    public static final CoroutineDispatchers INSTANCE = new CoroutineDispatchers();
    // Kotlin callers name the same instance CoroutineDispatchers.Default.
    public static final CoroutineDispatchers Default = INSTANCE;

    private CoroutineDispatchers() {
    }

    public CoroutineDispatcher getDefault() {
        return Dispatchers.getDefault();
    }
}
