/*
 * Renders one DeviceList entry: draw shows the device name, or its vendor when the name is empty,
 * a current-device label or the formatted login time, and an icon chosen by device type and
 * vendor. focus switches text and icon tint between dark grey when focused and light grey when
 * not.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.models.DeviceList;
import ag.common.models.JObject;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class DeviceHolder  extends JViewHolder {
    /**
     * These views are looked up only in draw, so focus must not be called on a holder before draw
     * has run.
     */
    private TextView nameText;
    private TextView timeText;
    private ImageView icon;
    public DeviceHolder(View itemView) {
        super(itemView);
    }

    public DeviceHolder(ViewGroup parent, ApiViewAdapter adapter) {
        // Inflates holder_device without attaching it to parent; a null parent passes a null item
        // view.
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_device, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean focus) {
        if (focus) {
            nameText.setTextColor(Color.parseColor("#606060"));
            timeText.setTextColor(Color.parseColor("#606060"));
            icon.setColorFilter(Color.parseColor("#606060"));
        } else {
            nameText.setTextColor(Color.parseColor("#eeeeee"));
            timeText.setTextColor(Color.parseColor("#eeeeee"));
            icon.setColorFilter(Color.parseColor("#eeeeee"));
        }

    }

    @Override
    public void draw(JObject object) {
        super.draw(object);
        DeviceList device = (DeviceList) object;
        String name = device.name;
        // For example, a device with an empty name and vendor Apple is listed as Apple.
        if (name == null || name.length() == 0)
            name = device.vendor;
        nameText = itemView.findViewById(R.id.name);
        nameText.setText(name);

        timeText = itemView.findViewById(R.id.time);
        // The entry whose id matches the running device shows the current-device label instead of
        // its login time; device.id must be non-null.
        if (Device.device != null && device.id.equals(Device.device.id))
            timeText.setText(timeText.getContext().getResources().getString(R.string.device_current));
        else
            timeText.setText(TimeFunc.fullDay().format(TimeFunc.parse(device.loginAt)));

        icon = itemView.findViewById(R.id.vImage);
        // deviceType must be non-null, since switching on a null String throws; unrecognised types
        // fall to the generic icon.
        switch (device.deviceType) {
            case "tv":
                icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_tv));
                break;
            case "stb":
                // The vendor test is exact and case-sensitive, so only Apple selects the iOS
                // variant for set-top boxes and phones.
                if(device.vendor != null && device.vendor.equals("Apple"))
                    icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_ios));
                else
                    icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_stb));
                break;

            case "tablet":
                icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_android));
                break;

            case "phone":
                if(device.vendor != null && device.vendor.equals("Apple"))
                    icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_phone_ios));
                else
                    icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_phone));
                break;
            case "pc":
                icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_pc));
                break;
            default:
                icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_noname));
        }
        // Resets the icon tint to the unfocused colour, since a reused holder may still carry the
        // focused tint.
        icon.setColorFilter(Color.parseColor("#eeeeee"));
    }
}
