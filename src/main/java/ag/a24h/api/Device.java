/*
 * Keeps this set-top box's record on the server in step with the app. Local preferences such as
 * parental control, stream type and display format are copied into Settings and patched to
 * users/self/devices/{id}, and server settings are copied back into the preferences. update
 * decides whether a full patch is due and then reloads the device into the shared static device.
 * updateSettings and updateInterface also send the network interfaces, and any stored push token
 * goes out in its own patch. add registers a new device by serial.
 */
package ag.a24h.api;

import ag.a24h.DeviceActivity;
import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.models.system.DisplayFormat;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.jaredrummler.android.device.DeviceName;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Device extends DeviceList {
    /**
     * The shared device record; it is replaced whenever load, add or updateSettings parses a
     * server reply.
     */
    public static Device device;
    private static final String TAG = Device.class.getSimpleName();

    @SerializedName(value = "settings")
    private Settings settings;

    @SerializedName(value = "notification")
    private Notification notification;

    @SerializedName(value = "interfaces")
    public Interface[] interfaces;

    /**
     * Поле для хранения настроек STB
     */
    static class Settings extends DataObject {
        @SerializedName(value = "parentalControl")
        Boolean parentalControl;

        @SerializedName(value = "sleepTimer")
        public Integer sleepTimer;

        @SerializedName(value = "pushToken")
        public String pushToken;

        /** тип плейера */
        @SerializedName(value = "streamType")
        StreamType streamType;
        /**
         * формат изображения трансляции
         */
        @SerializedName(value = "streamAspect")
        StreamAspect streamAspect;


        /**
         * accept starts with the listed defaults, and value holds the choice taken from
         * preferences or from the server.
         */
        static class StreamType extends DataObject{
            @SerializedName(value = "accept")
            public String[] accept = {"hls", "local_low", "local"};

            @SerializedName(value = "value")
            String value;
        }

        static class StreamAspect extends DataObject{
            @SerializedName(value = "accept")
            public String[] accept = {"original", "zoom", "wide", "letterbox"};

            @SerializedName(value = "value")
            String value;
        }

    }

    /**
     * Отдельный раздел для хранения push токена
     */
    static class DeviceNotification extends DataObject{
        @SerializedName(value = "notification")
        Notification notification;
    }

    static class Notification extends DataObject {
        @SerializedName(value = "notification_type")
        String notificationType; // android_stb

        @SerializedName(value = "token")
        String token;
    }

    public static class Interface extends DataObject {
        @SerializedName(value = "id")
        String id;

        @SerializedName(value = "mac")
        String mac;

        @SerializedName(value = "name")
        String name;
    }

    public Profiles currentProfile() {
        // Reads the shared static device, not this instance. A nested profile id takes precedence
        // over a stored profile_id, and without either there is no profile.
        if (device.profile != null && device.profile.id != null) {
            device.profile_id = device.profile.id;
        }
        if (device.profile_id == null) return null;
        return Profiles.getProfile(device.profile_id);
    }

    /**
     * Binds the profile to this device; update(true, ...) sends it.
     */
    public void setProfile(String profileId) {
        profile_id = profileId;
    }

    public interface loadDevice extends ResponseObject.LoaderResult {
        void onLoad(Device stbResponse);
    }

    /**
     * Заполнить настройки устройства из локальных настроек
     */
    private void updateSettings() {
        // Overwrites the parental, stream type and aspect values from local preferences, creating
        // each part first if the server sent none.
        if (settings == null) settings = new Settings();
        settings.parentalControl = GlobalVar.GlobalVars().getPrefBoolean("ageAccess", false);

        if (settings.streamType == null) settings.streamType = new Settings.StreamType();
        settings.streamType.value = Channel.Stream.streamType().key;

        if (settings.streamAspect == null) settings.streamAspect = new Settings.StreamAspect();
        settings.streamAspect.value = DisplayFormat.displayType().key;
    }

    /**
     * Обновить локальные настройки, из настроек стб на сервере
     */
    private void restoreSettings() {
        // Only values the server actually sent are applied; a missing part leaves the local
        // preference unchanged.
        if (settings == null) return;
        if (settings.parentalControl != null)
            GlobalVar.GlobalVars().setPrefBoolean("ageAccess", settings.parentalControl);

        if (settings.streamType != null && settings.streamType.value != null)
            Channel.Stream.parseStreamType(settings.streamType.value);

        if (settings.streamAspect != null && settings.streamAspect.value != null)
            DisplayFormat.parseDisplayType(settings.streamAspect.value);
    }

    private static Interface[] getInterfaces() {

        try {
            List<NetworkInterface> interfaceList = Collections
                    .list(NetworkInterface.getNetworkInterfaces());


            // Sized from the list, so every adapter gets one slot and n ends equal to the array
            // length.
            Interface[] interfaces = new Interface[interfaceList.size()];
            int n = 0;
            for (NetworkInterface intf : interfaceList) {
                // Used when the adapter reports no hardware address.
                String mac = "00:00:00:00:00:00";
                byte[] macBytes = intf.getHardwareAddress();
                if (macBytes != null) {
                    //byte[] to hex string
                    StringBuilder builder = new StringBuilder();
                    for (byte aByte : macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon: bytes 0x0A and
                        // 0x1B give "0A:1B:", and cutting the last colon below leaves "0A:1B".
                        builder.append(String.format("%02X:", aByte));
                    }
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    mac = builder.toString();
                }

                Interface ifdto = new Interface();
                // Ids are positions in the enumeration ("0", "1" and so on), not system interface
                // indexes.
                ifdto.id = String.valueOf(n);
                ifdto.mac = mac;
                ifdto.name = intf.getDisplayName();

                interfaces[n++] = ifdto;
            }
            Log.i(TAG, "interface count:" + n);
            Log.i(TAG, "interface: " + new Gson().toJson(interfaces));
            return interfaces;
        } catch (Exception err) {
            err.printStackTrace();
        }
        return null;
    }

    /**
     * Симуляция отдельной структуры для записи интерфейсов
     */
    class DeviceInterface extends DataObject{
        @SerializedName(value = "interfaces")
        Interface[] interfaces;
    }

    /**
     * Отравить на сервер интерфейсы устройства
     * @param stbResponse
     */
    public void updateInterface(final loadDevice stbResponse) {

        try {
            final DeviceInterface deviceInterface = new DeviceInterface();
            deviceInterface.interfaces = getInterfaces();
            Log.i(TAG, "interface: " + new Gson().toJson(deviceInterface));


            DataSource.patch(new String[]{"users", "self", "devices", id}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String result) {
                    Gson gson = new Gson();
                    Device stbResponse1 = gson.fromJson(result, Device.class);
                    // The reply is only passed on here; the shared device is not replaced.
                    if (stbResponse != null) stbResponse.onLoad(stbResponse1);

                    DeviceNotification dn = getNotification();
                    // The push token is patched only after the interfaces have been accepted.
                    if (dn != null) updateNotification(dn);
                }

                @Override
                public void onError(int code, Message message) {
                    Log.i(TAG, new Gson().toJson(   deviceInterface.interfaces));
                    if (stbResponse != null) stbResponse.onError(code, message);
                }
            }, deviceInterface);

        } catch (Exception err) {
            err.printStackTrace();
            Log.i(TAG, "interface: " + new Gson().toJson(err));
        }
    }

    /**
     * Формируем push для отдельного раздела
     * @return
     */
    private DeviceNotification getNotification() {
        DeviceNotification dnDevice = null;
        // Without a push_token preference there is nothing to send, and null is returned.
        String pushToken = GlobalVar.GlobalVars().getPrefStr("push_token", null);
        if (pushToken != null) {
            Log.i(TAG, "/device notification:" + pushToken);
            Notification dtoNotification = new Notification();
            dtoNotification.notificationType = "android_stb";
            dtoNotification.token = pushToken;

            dnDevice = new DeviceNotification();
            dnDevice.notification = dtoNotification;

            Log.i(TAG, "notification:" + new Gson().toJson(dnDevice));

        }

        return dnDevice;
    }

    /**
     * Обновляем push token
     * @param dop
     */
    private void updateNotification(DeviceNotification dop) {
        try {
            // Both outcomes of this patch are only logged.
            DataSource.patch(new String[]{"users", "self", "devices", id}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String result) {
                    Log.i(TAG, new Gson().toJson(result));
                }

                @Override
                public void onError(int code, Message message) {
                    // Logs the notification of the shared device, not the body that was sent.
                    Log.i(TAG, new Gson().toJson(device.notification));
                }

            }, dop);

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Обновить настройки устройства
     */
    public void updateSettings(final loadDevice stbResponse) {
        HashMap<String, String> data = new HashMap<>();
        Gson gson = new Gson();
        // Refreshes the settings object from local preferences first, so the body carries the
        // current values.
        updateSettings();

        // Settings and interfaces travel as JSON text inside a string map, not as nested objects.
        data.put("settings", gson.toJson(settings));

        Interface[] interfaces = getInterfaces();
        if (interfaces != null) data.put("interfaces", gson.toJson(interfaces));

        DeviceNotification dn = getNotification();
        if (dn != null) {
            // The push token goes in a separate patch started before the main one, and the two
            // replies may arrive in either order.
            updateNotification(dn);
        }

        DataSource.patch(new String[]{"users", "self", "devices", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {
                try {
                    Gson gson = new Gson();
                    // The reply replaces the shared device, and on success the callback receives
                    // that same object.
                    device = gson.fromJson(result, Device.class);
                    if (stbResponse != null) stbResponse.onLoad(device);
                } catch (IllegalStateException | JsonSyntaxException e) {
                    if (stbResponse != null) {
                        stbResponse.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (stbResponse != null) stbResponse.onError(code, message);
            }
        }, data);
    }

    /**
     * Загрузить данные устройства с сервера
     * @param deviceId
     * @param deviceResponse
     */
    private void load(String deviceId, final loadDevice deviceResponse) {
        DataSource.call(new String[]{"users", "self", "devices", deviceId}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {
                Gson gson = new Gson();
                try {
                    // Whether parsed directly or through the fallback, the record becomes the
                    // shared device before the callback runs.
                    Device.device = gson.fromJson(result, Device.class);
                } catch (JsonSyntaxException e) {
                    // fall back to the plain device list format
                    DeviceList temp = gson.fromJson(result, DeviceList.class);
                    Device.device = new Device();
                    Device.device.id = temp.id;
                    Device.device.deviceType = temp.deviceType;
                    Device.device.name = temp.name;
                    Device.device.model = temp.model;
                    Device.device.createdAt = temp.createdAt;
                    Device.device.loginAt = temp.loginAt;
                    Device.device.version = temp.version;
                    Device.device.deviceType = temp.deviceType;
                    Device.device.vendor = temp.vendor;
                    Device.device.serial = temp.serial;
                    Device.device.profile = temp.profile;
                }

                if (deviceResponse != null) deviceResponse.onLoad(device);
            }

            @Override
            public void onError(int code, Message message) {
                if (deviceResponse != null) deviceResponse.onError(code, message);
            }
        }, null);
    }

    /**
     * Обновление устройства, если необходимо
     * @param force
     * @param device_loadDevice
     */
    public void update(boolean force, final loadDevice device_loadDevice) {
        String ver = WinTools.getActivity().getResources().getString(R.string.versionName);
        // восстановить настройки
        restoreSettings();
        // установить правили Push token
        String pushToken = GlobalVar.GlobalVars().getPrefStr("push_token", null);
        boolean pushTokenChanged = GlobalVar.GlobalVars().getPrefBoolean("push_token_set", false);
        // A new push token, flagged by push_token_set, is sent once. The flag is then cleared and
        // a full update is forced.
        if (pushToken != null && pushTokenChanged) {

            DeviceNotification dn = getNotification();
            if (dn != null) updateNotification(dn);

            GlobalVar.GlobalVars().setPrefBoolean("push_token_set", false);
            force = true;
        }

        Log.i(TAG, "brand:" + Build.MANUFACTURER + " MODEL:" + Build.MODEL);

        // A device with no application type on record always gets a full update. One lacking
        // settings or a stream type also has its settings patched first.
        if (applicationType == null) force = true;
        if ((settings == null) || (settings.streamType == null)) updateSettings(null);

        //После успешного логина обновить устройство
        if (ver.equals(version) && !force && applicationType != null) {
            if (device_loadDevice != null) device_loadDevice.onLoad(this);
        } else {
            HashMap<String, String> f = new HashMap<>();
            String deviceNameLocal = android.provider.Settings.Secure.getString(GlobalVar.GlobalVars().app().getContentResolver(), "bluetooth_name");
            // The Bluetooth name is preferred; a missing or empty one falls back to DeviceName's
            // device name.
            if ((deviceNameLocal == null) || (deviceNameLocal.isEmpty())) deviceNameLocal = DeviceName.getDeviceName();
            Log.i(TAG, "deviceNameLocal:" + deviceNameLocal);
            UiModeManager uiModeManager = (UiModeManager) WinTools.getActivity().getSystemService(Context.UI_MODE_SERVICE);
            f.put("name", deviceNameLocal);
            // device_type and os_name both depend on the UI mode: television mode sends "tv" and
            // "AndroidTV", and any other mode sends "stb" and "Android".
            f.put("device_type", uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION ? "tv" : "stb");
            f.put("application_type", "android-tv");
            f.put("serial", this.serial);
            f.put("vendor", a24hApplication.getBrand());
            f.put("model", a24hApplication.getModel());
            f.put("profile_id", this.profile_id);
            f.put("version", WinTools.getActivity().getResources().getString(R.string.versionName));
            f.put("os_name", uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION ? "AndroidTV" : "Android");
            f.put("os_version", String.valueOf(Build.VERSION.SDK_INT));

            Log.i(TAG, "brand:" + Build.BOARD + " MODEL:" + Build.MODEL);

            // Refreshes this object's settings from preferences; the patch body f holds only the
            // fields set above.
            this.updateSettings();
            DataSource.patch(new String[]{"users", "self", "devices", id}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String result) {
                    // After the patch succeeds the device is fetched again, so the callback gets
                    // the server's copy and the shared device is replaced.
                    load(id, device_loadDevice);
                }

                @Override
                public void onError(int code, Message message) {
                    if (device_loadDevice != null)
                        device_loadDevice.onError(code, message);
                }
            }, f);
        }
    }

    /**
     * add a new device for current user
     *
     * @param serial           String
     * @param deviceResponse   loadDevice
     */
    public static void add(String serial, final loadDevice deviceResponse) {
        HashMap<String, String> f = new HashMap<>();
        String deviceNameLocal = android.provider.Settings.Secure.getString(GlobalVar.GlobalVars().app().getContentResolver(), "bluetooth_name");
        if ((deviceNameLocal == null) || (deviceNameLocal.isEmpty())) deviceNameLocal = DeviceName.getDeviceName();

        f.put("name", deviceNameLocal);

        // A new device always registers as an stb with model "android" and empty settings,
        // whatever the UI mode.
        f.put("device_type", "stb");
        f.put("serial", serial);
        f.put("vendor", a24hApplication.getBrand());
        f.put("model", "android");
        f.put("settings", "{}");
        f.put("application_type", "android-tv");
        f.put("version", WinTools.getActivity().getResources().getString(R.string.versionName));

        DataSource.post(new String[]{"users", "self", "devices"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {
                Gson gson = new Gson();
                // An empty string for settings is turned into null, so that Gson can map the field
                // onto the Settings object.
                result = result.replace("\"settings\":\"\"", "\"settings\":null");
                GlobalVar.GlobalVars().setPrefBoolean("save_show_epg", false);
                device = gson.fromJson(result, Device.class);
                if (deviceResponse != null) deviceResponse.onLoad(device);
            }

            @Override
            public void onError(int code, Message message) {
                // A 400 reply opens DeviceActivity for a result, and the error is still passed to
                // deviceResponse afterwards.
                if (code == 400) {
                    Intent intent = new Intent(WinTools.getActivity(), DeviceActivity.class);
                    WinTools.getActivity().startActivityForResult(intent, 0);
                }

                deviceResponse.onError(code, message);
            }
        }, f);
    }
}
