/*
 * Row view holder for a list of subscription packets. Each packet is shown as a radio button with
 * its name, a description and a price. The radio is ticked when the packet is the one in the
 * current base subscription held by DataMain. The adapter calls draw to bind, focus to recolour on
 * focus moves, and updateState to mark the row whose id equals its selectID.
 */
package ag.a24h.settings;

import ag.a24h.R;
import ag.a24h.api.models.Subscription;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.content.res.ColorStateList;
import android.graphics.Color;
import androidx.appcompat.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

public class BaseTariffHolder extends JViewHolder {

	protected static int layoutId = R.layout.holder_base_tariiffs;
	public long mItemId = -1;

	public BaseTariffHolder(View convertView) {
		super(convertView);
	}
	
	public BaseTariffHolder(ViewGroup parent,  ApiViewAdapter adapter) {
		this( parent == null?
				null:LayoutInflater.from(parent.getContext())
				.inflate(R.layout.holder_base_tariiffs, parent, false) );
		this.adapter = adapter;
	}

	/**
	 * The state view is a radio button, so its label text colour and its button tint are
	 * recoloured separately.
	 */
	public void focus(boolean focusIn) {
		if( focusIn ) {
			((TextView)itemView.findViewById(R.id.state)).setTextColor(Color.parseColor("#606060") );
			((TextView)itemView.findViewById(R.id.price)).setTextColor(Color.parseColor("#606060") );
			((TextView)itemView.findViewById(R.id.description)).setTextColor(Color.parseColor("#606060") );
			((AppCompatRadioButton)itemView.findViewById(R.id.state))
					.setSupportButtonTintList( ColorStateList.valueOf( Color.parseColor("#606060")) );
		} else {
			((TextView)itemView.findViewById(R.id.state)).setTextColor(Color.argb(178,238, 238, 238) );
			((TextView)itemView.findViewById(R.id.price)).setTextColor(Color.argb(178,238, 238, 238) );
			((TextView)itemView.findViewById(R.id.description)).setTextColor(Color.argb(178,238, 238, 238) );
			((AppCompatRadioButton)itemView.findViewById(R.id.state))
					.setSupportButtonTintList( ColorStateList.valueOf(Color.argb(178,238, 238, 238) ) );
		}
	}
	
	public void updateState() {
		if ( data()==null)	return;
		itemView.setSelected(adapter.selectID == data().getId() );
	}

	public void draw(JObject item) {
		super.draw(item);
		if (item instanceof Subscription.Packet) {
			Subscription.Packet pack = (Subscription.Packet) item;

			final RadioButton radioButton = (RadioButton) itemView.findViewById(R.id.state);
			// Without a base subscription no packet is ticked. This check keeps getBase().packet
			// from being read on null.
			if (DataMain.instanse().getBase() == null)
				radioButton.setChecked(false);
			else
				radioButton.setChecked(pack.getId()==DataMain.instanse().getBase().packet.getId());

			// The price reads as currency prefix string, then the price, a space and the currency
			// suffix string. For example, a price of 150 shows the prefix, 150, a space, then the
			// suffix.
			radioButton.setText(pack.name);
			((TextView)itemView.findViewById(R.id.description)).setText(pack.description);
			((TextView)itemView.findViewById(R.id.price)).setText(WinTools.getActivity().getResources().getString(R.string.valuta_pref)+
						pack.price+" "+
						WinTools.getActivity().getResources().getString(R.string.valuta));
		}

	}

}
