// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: no assistant service, so no version.
package ru.evlatix.services.assistant;

import android.content.Context;

import kotlinx.coroutines.CoroutineDispatcher;

import ru.evlatix.common.binderhelper.BinderHelperFactory2;

public final class PublicAssistantFactory {

    public PublicAssistantFactory(Context context, CoroutineDispatcher dispatcher, BinderHelperFactory2 binderHelperFactory) {
    }

    public PublicAssistantLib create() {
        return () -> null;
    }
}
