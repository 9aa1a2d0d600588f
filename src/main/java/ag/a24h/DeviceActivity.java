package ag.a24h;

import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.DeviceList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.v4.holders.DeviceHolder;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The user's devices. Opened when adding this device is refused because the device limit is
 * reached (Device.add answers 400), and from the settings to disconnect a device. The chosen
 * device is removed and the result tells the caller what to do next:
 * without the "settings" extra 4 (Login2Activity registers this device again and logs in,
 * SettingsActivity refreshes its rows) or 1 when this very device was removed (the caller quits);
 * with "settings" update_view, or exit_app when this device was removed.
 */
public class DeviceActivity extends EventsActivity {
    private static final String TAG = DeviceActivity.class.getSimpleName();

    private ListVertical mDeviceList;
    private ProgressBar pbLoading;
    private ApiViewAdapter<DeviceList> mDeviceAdapter;
    private boolean fromSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        fromSettings = getIntent().getBooleanExtra("settings", false);
        Metrics.page("devices", fromSettings ? 1 : 0);

        ((TextView) findViewById(R.id.title)).setText(fromSettings ? R.string.device_list_title : R.string.device_limit_title);
        ((TextView) findViewById(R.id.message)).setText(fromSettings ? R.string.device_list_message : R.string.device_limit_message);

        pbLoading = findViewById(R.id.pbLoading);
        mDeviceList = findViewById(R.id.deviceList);
        mDeviceList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        load();
    }

    private void load() {
        pbLoading.setVisibility(View.VISIBLE);
        DeviceList.list(new DeviceList.loadDevices() {
            @Override
            public void onLoad(DeviceList[] devices) {
                pbLoading.setVisibility(View.GONE);
                show(devices == null ? new DeviceList[0] : devices);
            }

            @Override
            public void onError(int code, Message message) {
                pbLoading.setVisibility(View.GONE);
                GlobalVar.GlobalVars().error(message, Message.errorAPIConnect);
            }
        });
    }

    private void show(DeviceList[] devices) {
        Log.i(TAG, "devices:" + devices.length);
        mDeviceAdapter = new ApiViewAdapter<>(devices,
                (view, item, type) -> {
                    if (type == FocusType.click)
                        confirmDelete((DeviceList) item);
                },
                DeviceHolder.class,
                devices.length > 0 ? devices[0].getId() : 0,
                true);
        mDeviceList.setAdapter(mDeviceAdapter);
        mDeviceList.requestFocus();
    }

    /**
     * As in the other confirmations of the app, the negative button is the action.
     */
    private void confirmDelete(DeviceList device) {
        String name = (device.name == null || device.name.isEmpty()) ? device.vendor : device.name;
        Metrics.event("device_select", device.getId());
        DialogTools.confirm(getString(R.string.device_delete_title),
                getString(R.string.device_delete_message, name == null ? "" : name),
                getString(R.string.device_delete),
                getString(R.string.NO),
                (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_NEGATIVE)
                        delete(device);
                    else
                        Metrics.event("cancel", device.getId());
                });
    }

    private void delete(DeviceList device) {
        pbLoading.setVisibility(View.VISIBLE);
        device.delete(new DeviceList.loadDevice() {
            @Override
            public void onLoad(DeviceList deleted) {
                pbLoading.setVisibility(View.GONE);
                boolean current = Device.device != null && deleted.id != null && deleted.id.equals(Device.device.id);
                Log.i(TAG, "deleted:" + deleted.id + " current:" + current);
                Metrics.event("device_delete", deleted.getId());
                if (current) {
                    // This device is no longer registered: its stored id is forgotten.
                    GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
                }
                if (fromSettings)
                    setResult(current ? ActivityResult.exit_app.index() : ActivityResult.update_view.index());
                else
                    setResult(current ? 1 : 4);
                finish();
            }

            @Override
            public void onError(int code, Message message) {
                pbLoading.setVisibility(View.GONE);
                GlobalVar.GlobalVars().error(message, Message.errorAPIConnect);
            }
        });
    }
}
