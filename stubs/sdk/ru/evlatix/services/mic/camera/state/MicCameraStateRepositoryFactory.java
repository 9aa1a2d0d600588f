// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: the microphone state is kept in memory, and getMicState gives the current one.
package ru.evlatix.services.mic.camera.state;

import android.content.Context;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

public final class MicCameraStateRepositoryFactory {

    public MicCameraStateRepositoryFactory(Context context, CoroutineDispatcher dispatcher) {
    }

    public MicCameraStateRepository create() {
        return new MicCameraStateRepository() {
            private boolean enabled = false;

            @Override
            public Integer getVersion() {
                return null;
            }

            @Override
            public Flow<Boolean> getMicState() {
                return FlowKt.flowOf(enabled);
            }

            @Override
            public void setMicEnabled(boolean value) {
                enabled = value;
            }
        };
    }
}
