// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: thrown when a second holder is created.
package ru.evlatix.services.appstate.exceptions;

public class AppStateManagerAlreadyExistsException extends IllegalStateException {
    public AppStateManagerAlreadyExistsException() {
        super("AppStateManager already exists");
    }
}
