// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: message names.
package ru.evlatix.messaging;

public enum MessageName {
    SERVER_ACTION
}
