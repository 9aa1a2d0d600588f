// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: server action modes.
package ru.evlatix.messaging;

public enum ServerActionMode {
    FOREGROUND,
    BACKGROUND
}
