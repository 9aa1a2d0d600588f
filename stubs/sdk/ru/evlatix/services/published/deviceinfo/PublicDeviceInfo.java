// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: device information service; with no service, listeners are never called.
package ru.evlatix.services.published.deviceinfo;

import ru.evlatix.services.published.deviceinfo.entities.PublicDeviceInfoListener;

public interface PublicDeviceInfo {
    void registerDeviceInfoListener(PublicDeviceInfoListener listener);
}
