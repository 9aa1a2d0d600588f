// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: device information service; with no service, listeners are never called.
package ru.evlatix.services.published.deviceinfo;

import android.content.Context;

import kotlinx.coroutines.CoroutineDispatcher;

import ru.evlatix.common.binderhelper.BinderHelperFactory2;

public final class PublicDeviceInfoFactory {

    private PublicDeviceInfoFactory() {
    }

    public static PublicDeviceInfo create(Context context, CoroutineDispatcher dispatcher, BinderHelperFactory2 binderHelperFactory) {
        return listener -> {
        };
    }
}
