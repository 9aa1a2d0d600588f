/*
 * Row view holder for a single settings property. draw picks what the right-hand command area
 * shows from the property's task: a fixed action label, a masked value, the user's balance, a
 * current selection read from app-wide state, or a checkbox bound to a boolean preference. focus
 * swaps the row between a light background with dark text and a transparent background with
 * translucent light text, tinting the checkbox to match. updateState marks the row whose id equals
 * the adapter's selectID.
 */
package ag.a24h.settings;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.Settings;
import ag.a24h.api.models.system.TimeOut;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import androidx.appcompat.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

public class SettingsPropertyHolder extends JViewHolder {

	protected static int layoutId = R.layout.holder_setting_property;
	public long mItemId = -1;

	public SettingsPropertyHolder(View convertView) {
		super(convertView);
	}
	
	public SettingsPropertyHolder(ViewGroup parent,  ApiViewAdapter adapter) {
		this( parent == null?
				null:LayoutInflater.from(parent.getContext())
				.inflate(R.layout.holder_setting_property, parent, false) );
		this.adapter = adapter;
	}

	/**
	 * The annotation covers setSupportButtonTintList on AppCompatCheckBox. That call is used only
	 * below API 21, where setButtonTintList on CheckBox is not available.
	 */
	@SuppressLint("RestrictedApi")
	public void focus(boolean focusIn) {
		if( focusIn ) {
			itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
            ((TextView) (itemView.findViewById(R.id.itemName))).setTextColor(Color.parseColor("#606060"));
            ((TextView) (itemView.findViewById(R.id.itemCommand))).setTextColor(Color.parseColor("#606060"));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				((CheckBox)itemView.findViewById(R.id.itemCheck))
						.setButtonTintList( ColorStateList.valueOf( Color.parseColor("#606060")) );
			} else {
				((AppCompatCheckBox)itemView.findViewById(R.id.itemCheck))
						.setSupportButtonTintList( ColorStateList.valueOf( Color.parseColor("#606060")) );
			}
		} else {
			// Zero is a fully transparent colour, which clears the focused background.
			itemView.setBackgroundColor(0);
            ((TextView) (itemView.findViewById(R.id.itemName))).setTextColor(Color.argb(178, 238, 238, 238));
            ((TextView) (itemView.findViewById(R.id.itemCommand))).setTextColor(Color.argb(178, 238, 238, 238));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				((CheckBox)itemView.findViewById(R.id.itemCheck))
						.setButtonTintList( ColorStateList.valueOf(Color.argb(178, 238, 238, 238)) );
			} else {
				((AppCompatCheckBox)itemView.findViewById(R.id.itemCheck))
						.setSupportButtonTintList( ColorStateList.valueOf(Color.argb(178, 238, 238, 238)) );
			}
		}
	}

	public void updateState() {
		if ( data()==null)	return;
		itemView.setSelected(adapter.selectID == data().getId() );
	}

	/**
	 * Returns the amount of the first source that has a non-null amount. It returns an empty
	 * string when the user has no sources list or no source carries an amount.
	 */
	protected String userBalance() {

        if (Users.user.sources == null) return "";
        for (Users.Sources s : Users.user.sources)
            if (s.amount != null)
                return s.amount;
        return "";

    }


	public void draw(JObject item) {
		mItemId = item.getId();
		super.draw(item);

		// Items must be SettingsProperty objects. setting.task, and setting.key on select rows,
		// must be non-null, because switching on a null String throws NullPointerException.
		Settings.SettingsProperty setting = (Settings.SettingsProperty) item;
		TextView itemName = (TextView) (itemView.findViewById(R.id.itemName));
		TextView itemCommand = (TextView) (itemView.findViewById(R.id.itemCommand));
		// Holders are reused, so each draw resets to text shown and checkbox hidden. For "info"
		// with an id other than 32, and for an unmatched select key, the text stays empty.
		itemCommand.setVisibility(View.VISIBLE);
		itemCommand.setText("");
		CheckBox itemCheck = (CheckBox) itemView.findViewById(R.id.itemCheck);
		itemCheck.setVisibility(View.GONE);

		switch (setting.task) {
			case "exit":
				itemCommand.setText(WinTools.getString(R.string.disconnect));
				break;
			case "logout":
				itemCommand.setText(WinTools.getString(R.string.logout));
				break;
			case "show":
				itemCommand.setText(WinTools.getString(R.string.show));
				break;
			case "info":
				if (setting.getId() == 32)
					itemCommand.setText(userBalance());
				break;
			case "input":
				itemCommand.setText("****");
				break;
			case "select":
				switch (setting.key) {
					case "base":
						Subscription base = DataMain.instanse().getBase();
						// Without a base subscription the text stays empty. Otherwise it shows the
						// packet name, then in parentheses the prefix string and the endAt date,
						// parsed and formatted by TimeFunc.dayHumanFormat.
						if (base == null)
							itemCommand.setText("");
						else
							itemCommand.setText(base.packet.name+" ("+
								WinTools.getString(R.string.prefix_time)+" "+
								TimeFunc.dayHumanFormat().format(TimeFunc.parse(base.endAt)) +
								")");
						break;
					// Joins DataMain's getTrifs value, the localised "from" string and
					// Subscription.Packet.tariffs(). For example, 2 and 5 read as 2, the
					// from-word, then 5.
					case "tariffs":
						itemCommand.setText(DataMain.instanse().getTrifs()+
								" "+WinTools.getString(R.string.from)+" "+
								Subscription.Packet.tariffs());
						break;
					case "stream":
						itemCommand.setText(Channel.Stream.streamType().name);
						break;
					case "display_format":
						itemCommand.setText(DisplayFormat.displayType().name);
						break;
					case "playback_timeout":
						// TimeOut.current() is wrapped in a new TimeOut to read its display name.
						itemCommand.setText(new TimeOut(TimeOut.current()).name);
						break;
					case "ageTime":
						itemCommand.setText(AgeTime.current().name);
						break;
				}
				break;
			// Checkbox rows hide the command text and show the checkbox. The checkbox tint is
			// reset to the unfocused colour here because a reused holder may still carry the
			// focused tint.
			case "checkbox":
				itemCommand.setVisibility(View.GONE);
				itemCheck.setVisibility(View.VISIBLE);
				itemCheck.setChecked(GlobalVar.GlobalVars().getPrefBoolean(setting.key));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					((CheckBox)itemView.findViewById(R.id.itemCheck))
							.setButtonTintList( ColorStateList.valueOf(Color.argb(178, 238, 238, 238)) );
				} else {
					((AppCompatCheckBox)itemView.findViewById(R.id.itemCheck))
							.setSupportButtonTintList( ColorStateList.valueOf(Color.argb(178, 238, 238, 238)) );
				}
				break;
			default:
				itemCommand.setText("");
		}
		
		itemName.setText(setting.name);
	}

}
