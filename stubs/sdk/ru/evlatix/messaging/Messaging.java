// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: the assistant messaging channel.
package ru.evlatix.messaging;

public interface Messaging {

    void addListener(Listener listener);

    void sendAction(MessageName name, Payload payload, StateLevel stateLevel, ServerActionMode mode);

    interface Listener {
        void onMessage(MessageId messageId, Payload payload);

        void onError(MessageId messageId, Throwable throwable);

        void onNavigationCommand(Payload payload);
    }
}
