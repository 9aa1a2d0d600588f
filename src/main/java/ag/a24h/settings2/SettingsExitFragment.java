/*
 * Provides two actions on the exit page: logging out and disconnecting a device. Logout records a
 * metrics event. With no current device, it returns exit_app and finishes the host activity at
 * once. Otherwise it deletes the device through the API and, on success, clears the stored device
 * id and phone, shows a toast and returns exit_app. Disconnect opens DeviceActivity with a
 * settings flag, started from the host activity with request code 1, so the result goes to the
 * host's onActivityResult.
 */
package ag.a24h.settings2;

import ag.a24h.DeviceActivity;
import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.DeviceList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class SettingsExitFragment extends Base24hFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_exit, container, false);
        init();

        View exit_button = mMainView.findViewById(R.id.exit_button);
        exit_button.setOnClickListener(v -> logout());

        View disconnect_device = mMainView.findViewById(R.id.disconnect_device);
        disconnect_device.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), DeviceActivity.class);
            intent.putExtra("settings", true);
            // getActivity is null once the fragment is detached; the click then does nothing.
            if( ( getActivity() != null ) )
                getActivity().startActivityForResult(intent, 1);
        });

        mMainView.findViewById(R.id.exit_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.disconnect_device).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        return mMainView;
    }

    private void logout() {
        DeviceList device = Device.device;

        Metrics.event("logout", 0L);

        if( device == null ) {
            if( ( getActivity() != null ) ) {
                // Settings2Activity forwards exit_app and finishes, so every settings screen
                // opened for result closes too.
                getActivity().setResult(ActivityResult.exit_app.index());
                getActivity().finish();
            }
        } else {
            device.delete(new DeviceList.loadDevice() {
                @Override
                public void onLoad(DeviceList device) {
                    Log.i(TAG, "logout: " + device.id);
                    // Both preferences are set to empty so the logged-out device's id and phone
                    // are not kept.
                    GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
                    GlobalVar.GlobalVars().setPrefStr("phone24h", "");
                    if( ( getActivity() != null ) ) {
                        Toasty.info(getActivity(), getResources().getString(R.string.device_logout), Toast.LENGTH_LONG).show();
                        getActivity().setResult(ActivityResult.exit_app.index());
                        getActivity().finish();
                    }
                }

                @Override
                public void onError(int resultCode, Message message) {
                    // A failed delete is only logged: the activity stays open and no message is
                    // shown.
                    Log.i(TAG, "delete:" + resultCode);
                }
            });
        }
    }
}
