// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: no assistant service, so no version.
package ru.evlatix.services.assistant;

public interface PublicAssistantLib {
    Integer getVersion();
}
