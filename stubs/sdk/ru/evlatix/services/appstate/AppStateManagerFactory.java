// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: the holder only remembers that it was created.
package ru.evlatix.services.appstate;

import android.content.Context;

import kotlinx.coroutines.CoroutineDispatcher;

import ru.evlatix.services.appstate.exceptions.AppStateManagerAlreadyExistsException;

public final class AppStateManagerFactory {
    private static boolean created = false;

    private AppStateManagerFactory() {
    }

    public static synchronized void createHolder(Context context, CoroutineDispatcher dispatcher) {
        if (created)
            throw new AppStateManagerAlreadyExistsException();
        created = true;
    }
}
