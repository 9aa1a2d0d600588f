// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: no service, so no version, and the settings say child mode is off.
package ru.evlatix.services.published.environment.info;

import android.content.Context;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import ru.evlatix.common.binderhelper.BinderHelperFactory2;

public final class EnvironmentInfoRepositoryFactory {

    public EnvironmentInfoRepositoryFactory(Context context, CoroutineDispatcher dispatcher, BinderHelperFactory2 binderHelperFactory) {
    }

    public EnvironmentInfoRepository create() {
        return new EnvironmentInfoRepository() {
            @Override
            public Integer getVersion() {
                return null;
            }

            @Override
            public Flow<UserSettingsInfo> getUserSettingsInfo() {
                UserSettingsInfo info = () -> false;
                return FlowKt.flowOf(info);
            }
        };
    }
}
