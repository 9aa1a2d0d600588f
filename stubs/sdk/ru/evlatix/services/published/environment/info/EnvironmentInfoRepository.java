// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: environment information.
package ru.evlatix.services.published.environment.info;

import kotlinx.coroutines.flow.Flow;

public interface EnvironmentInfoRepository {
    Integer getVersion();

    Flow<UserSettingsInfo> getUserSettingsInfo();
}
