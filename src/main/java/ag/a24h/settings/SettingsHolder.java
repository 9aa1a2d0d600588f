/*
 * Row view holder for the list of settings pages. draw shows the page name, focus recolours the
 * name as focus moves, and updateState marks the row the adapter's selectID points at.
 * settingsView shows or hides the subline and marker views together.
 */
package ag.a24h.settings;

import ag.a24h.R;
import ag.a24h.api.models.system.Settings;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SettingsHolder extends JViewHolder {

	protected static int layoutId = R.layout.holder_setting;
	public long mItemId = -1;

	public SettingsHolder(View convertView) {
		super(convertView);
	}
	
	public SettingsHolder(ViewGroup parent,  ApiViewAdapter adapter) {
		this( parent == null?
				null:LayoutInflater.from(parent.getContext())
				.inflate(R.layout.holder_setting, parent, false) );
		this.adapter = adapter;
	}

	public void focus(boolean focusIn) {
		if( focusIn ) {
            ((TextView) (itemView.findViewById(R.id.itemName))).setTextColor(Color.parseColor("#606060"));
		} else {
            ((TextView) (itemView.findViewById(R.id.itemName))).setTextColor(Color.argb(178, 238, 238, 238));

        }
	}
	
	public void updateState() {
		if ( data()==null)	return;
		itemView.setSelected(adapter.selectID == data().getId() );
	}

	/**
	 * Uses GONE rather than INVISIBLE, so hiding both views also frees their space in the row.
	 */
	public void settingsView(boolean focusIn) {
		itemView.findViewById(R.id.subline).setVisibility(focusIn?View.VISIBLE:View.GONE);
		itemView.findViewById(R.id.marker).setVisibility(focusIn?View.VISIBLE:View.GONE);
	}

	public void draw(JObject item) {
		mItemId = item.getId();
		super.draw(item);
		// Items must be Settings objects; any other JObject makes this cast throw
		// ClassCastException.
		Settings set = (Settings) item;
		((TextView) (itemView.findViewById(R.id.itemName))).setText(set.name);
	}

}
