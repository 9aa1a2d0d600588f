// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: the microphone state is kept here.
package ru.evlatix.services.mic.camera.state;

import kotlinx.coroutines.flow.Flow;

public interface MicCameraStateRepository {
    Integer getVersion();

    Flow<Boolean> getMicState();

    void setMicEnabled(boolean enabled);
}
