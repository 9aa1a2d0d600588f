// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: user settings of the device.
package ru.evlatix.services.published.environment.info;

public interface UserSettingsInfo {
    boolean isChildModeEnabled();
}
