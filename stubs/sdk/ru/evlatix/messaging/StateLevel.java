// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: state levels sent with an action.
package ru.evlatix.messaging;

public enum StateLevel {
    ALL,
    UNSUPPORTED
}
