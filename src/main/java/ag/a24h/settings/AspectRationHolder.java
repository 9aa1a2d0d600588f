/*
 * Row view holder for a settings choice list that shows either a DisplayFormat or an AgeTime
 * option as a labelled radio button. The button is ticked when the item's id equals the currently
 * active value of that type. An adapter creates the holder and calls draw to bind an item. It
 * calls focus to recolour the row as focus moves, and updateState to mark the row selected when
 * the adapter's selectID matches its id.
 */
package ag.a24h.settings;

import ag.a24h.R;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.DisplayFormat;
import ag.common.models.JObject;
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

public class AspectRationHolder extends JViewHolder {

	protected static int layoutId = R.layout.holder_aspect_ration;
	public long mItemId = -1;

	public AspectRationHolder(View convertView) {
		super(convertView);
	}
	
	/**
	 * With a null parent no view is inflated, and null is passed on to the base constructor.
	 */
	public AspectRationHolder(ViewGroup parent,  ApiViewAdapter adapter) {
		this( parent == null?
				null:LayoutInflater.from(parent.getContext())
				.inflate(R.layout.holder_aspect_ration, parent, false) );
		this.adapter = adapter;
	}

	/**
	 * Focused rows use the darker grey for both the label and the radio tint. Unfocused rows use a
	 * translucent light grey.
	 */
	public void focus(boolean focusIn) {
		if( focusIn ) {
			((TextView)itemView.findViewById(R.id.name)).setTextColor(Color.parseColor("#606060") );
			((AppCompatRadioButton)itemView.findViewById(R.id.state))
					.setSupportButtonTintList( ColorStateList.valueOf( Color.parseColor("#606060")) );
		} else {
			((TextView)itemView.findViewById(R.id.name)).setTextColor(Color.argb(178,238, 238, 238) );
			((AppCompatRadioButton)itemView.findViewById(R.id.state))
					.setSupportButtonTintList( ColorStateList.valueOf(Color.argb(178,238, 238, 238) ) );
		}
	}
	
	public void updateState() {
		if ( data()==null)	return;
		itemView.setSelected(adapter.selectID == data().getId() );
	}

	/**
	 * Items of any other type get only the base binding and keep whatever label and check state
	 * the reused view last had.
	 */
	public void draw(JObject item) {
		mItemId = item.getId();
		super.draw(item);
		if (item instanceof DisplayFormat) {
			DisplayFormat displayFormat = (DisplayFormat) item;
			((TextView)itemView.findViewById(R.id.name)).setText(displayFormat.name);
			((RadioButton)itemView.findViewById(R.id.state)).setChecked(displayFormat.getId() == DisplayFormat.displayType().getId());
		}
		if (item instanceof AgeTime) {
			AgeTime ageTime = (AgeTime) item;
			((TextView)itemView.findViewById(R.id.name)).setText(ageTime.name);
			((RadioButton)itemView.findViewById(R.id.state)).setChecked(ageTime.getId() == AgeTime.current().getId());
		}
	}

}
