// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: id of a message.
package ru.evlatix.messaging;

public final class MessageId {
    private final String value;

    public MessageId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
