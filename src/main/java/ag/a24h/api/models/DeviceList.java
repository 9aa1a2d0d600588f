/*
 * Models one entry of the user's device list as parsed from JSON and carries the requests that act
 * on those entries. list fetches users/self/devices; delete and clearProfile address this entry by
 * its id; deviceCheck builds on list and Device.add to settle the id of the running device and
 * saves it before going on. Results and errors reach callers only through loader callbacks, and a
 * parse failure arrives as onError with code -1. getMac is a separate helper that reads the
 * hardware addresses of the network interfaces.
 */
package ag.a24h.api.models;

import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

/**
 * A device of the user as the device list shows it. ag.a24h.api.Device adds the settings of
 * this device.
 */
public class DeviceList extends DataObject {

    private static final String TAG = DeviceList.class.getSimpleName();

    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("device_type")
    public String deviceType;

    @SerializedName("application_type")
    public String applicationType;

    @SerializedName("vendor")
    public String vendor;

    @SerializedName("model")
    public String model;

    @SerializedName("serial")
    public String serial;

    @SerializedName("version")
    public String version;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("login_at")
    public String loginAt;

    @SerializedName("profile")
    public Profiles profile;

    @SerializedName("profile_id")
    public String profile_id;

    @Override
    public long getId() {
        // The server id is a string, so its hashCode serves as the numeric id; a null id gives 0,
        // and two different ids can give the same value.
        return id == null ? 0 : id.hashCode();
    }

    public interface loadDevice extends ResponseObject.LoaderResult {
        void onLoad(DeviceList device);
    }

    public interface loadDevices extends ResponseObject.LoaderResult {
        void onLoad(DeviceList[] devices);
    }

    /**
     * The user's devices.
     */
    public static void list(final loadDevices loader) {
        DataSource.call(new String[]{"users", "self", "devices"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    DeviceList[] devices = new Gson().fromJson(data, DeviceList[].class);
                    if (loader != null) loader.onLoad(devices);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    // Bad JSON is reported through the same onError path as a failed request, with
                    // code -1 and the exception's message.
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Removes the device from the user's devices; the loader gets this device.
     */
    public void delete(final loadDevice loader) {
        DataSource.delete(new String[]{"users", "self", "devices", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Log.i(TAG, "delete:" + id);
                // The response body is ignored; the loader gets this same object, so the caller
                // can drop it from its own list.
                if (loader != null) loader.onLoad(DeviceList.this);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        });
    }

    /**
     * JSON body that unbinds the profile (profile_id null).
     */
    static class ProfileClear {
        @SerializedName("profile_id")
        String profileId = null;
    }

    /**
     * Unbinds the profile from the device; the loader gets the device as the server returns it.
     */
    public void clearProfile(final Device.loadDevice loader) {
        DataSource.patch(new String[]{"users", "self", "devices", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Device device = new Gson().fromJson(data, Device.class);
                    // The parsed device is stored in the static Device.device before the loader
                    // runs, so code that reads it afterwards sees the unbound profile.
                    Device.device = device;
                    if (loader != null) loader.onLoad(device);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, new ProfileClear());
    }

    /**
     * Finds this device (by its ANDROID_ID serial) among the user's devices, or registers it,
     * keeps its id under "device_id_24h" and then runs next.
     */
    public static void deviceCheck(final Runnable next) {
        // This serial is matched against the serial of every listed device and, when none matches,
        // is used to register the device.
        final String serial = Settings.Secure.getString(GlobalVar.GlobalVars().app().getContentResolver(), Settings.Secure.ANDROID_ID);
        list(new loadDevices() {
            @Override
            public void onLoad(DeviceList[] devices) {
                if (devices != null) {
                    for (DeviceList device : devices) {
                        // The first device with an equal serial wins; devices without a serial are
                        // skipped.
                        if (device.serial != null && device.serial.equals(serial)) {
                            GlobalVar.GlobalVars().setPrefStr("device_id_24h", device.id);
                            next.run();
                            return;
                        }
                    }
                }
                // Reached when the list is null or no serial matches.
                Device.add(serial, new Device.loadDevice() {
                    @Override
                    public void onLoad(Device device) {
                        GlobalVar.GlobalVars().setPrefStr("device_id_24h", device.id);
                        next.run();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        // On either failure next never runs; the error is only passed to the
                        // global error handler.
                        GlobalVar.GlobalVars().error(message, Message.errorAPIConnect);
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, Message.errorAPIConnect);
            }
        });
    }

    /**
     * Hardware address of the wired interface, else of the wireless one, else of the first
     * interface that has one; "00:00:00:00:00:00" when there is none.
     */
    public static String getMac() {
        String first = null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            String wlan = null;
            for (NetworkInterface intf : interfaces) {
                byte[] mac = intf.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                StringBuilder builder = new StringBuilder();
                for (byte b : mac) {
                    if (builder.length() > 0) builder.append(':');
                    // Each byte becomes two uppercase hex digits, so the bytes 0x0A and 0xFF give
                    // "0A:FF".
                    builder.append(String.format("%02X", b));
                }
                // eth0 returns at once, while a wlan0 address is only kept, so a wired interface
                // listed after the wireless one still wins.
                if ("eth0".equals(intf.getName())) return builder.toString();
                if ("wlan0".equals(intf.getName())) wlan = builder.toString();
                // Records the first interface with an address in any case, so it can be wlan0 or
                // eth0's fallback when neither name is present.
                if (first == null) first = builder.toString();
            }
            if (wlan != null) return wlan;
        } catch (SocketException e) {
            // The fallback below still uses any address found before the exception; a wlan0
            // address found by then is dropped unless it was also the first.
            Log.i(TAG, "getMac:" + e.getMessage());
        }
        return first != null ? first : "00:00:00:00:00:00";
    }
}
