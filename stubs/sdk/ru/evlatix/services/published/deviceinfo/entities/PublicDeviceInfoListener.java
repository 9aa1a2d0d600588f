// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: device information listener.
package ru.evlatix.services.published.deviceinfo.entities;

public interface PublicDeviceInfoListener {
    void onPublicDeviceInfo(PublicDeviceInfo publicDeviceInfo);
}
