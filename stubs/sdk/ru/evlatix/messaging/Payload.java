// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: a JSON payload.
package ru.evlatix.messaging;

public final class Payload {
    private final String data;

    public Payload(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
