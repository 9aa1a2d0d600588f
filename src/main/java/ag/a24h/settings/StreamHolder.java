/*
 * Binds one row of a settings choice list: a name, an optional description and a radio button that
 * is checked when the row's item is the active setting of its kind. draw tells four model kinds
 * apart with instanceof: stream type, display format, age time and time-out. For each kind it
 * compares the item's id with that kind's current value. focus recolours the row for the focused
 * or unfocused state, and updateState marks the row selected when its id equals the adapter's
 * selectID.
 */
package ag.a24h.settings;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.TimeOut;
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

public class StreamHolder extends JViewHolder {

    protected static int r = R.layout.holder_stream;

    /**
     * Id of the last item passed to draw; stays -1 until the first draw.
     */
    public long mItemId = -1;

    public StreamHolder(View itemView) {
        super(itemView);
    }

    public StreamHolder(ViewGroup parent, ApiViewAdapter adapter) {
        // A null parent gives a null item view instead of an inflated one; the adapter is assigned
        // after this() because Java requires the delegating call to come first.
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_stream, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean isFocus) {
        // Focused rows use #606060 for both texts and the radio tint; unfocused rows use light
        // grey at alpha 178 of 255, so the two states differ in both shade and opacity.
        if (isFocus) {
            ((TextView) itemView.findViewById(R.id.name)).setTextColor(Color.parseColor("#606060"));
            ((TextView) itemView.findViewById(R.id.description)).setTextColor(Color.parseColor("#606060"));
            ((AppCompatRadioButton) itemView.findViewById(R.id.state)).setSupportButtonTintList(ColorStateList.valueOf(Color.parseColor("#606060")));
        } else {
            ((TextView) itemView.findViewById(R.id.name)).setTextColor(Color.argb(178, 238, 238, 238));
            ((TextView) itemView.findViewById(R.id.description)).setTextColor(Color.argb(178, 238, 238, 238));
            ((AppCompatRadioButton) itemView.findViewById(R.id.state)).setSupportButtonTintList(ColorStateList.valueOf(Color.argb(178, 238, 238, 238)));
        }

    }

    public void updateState() {
        // A row that has not been bound yet has no data, so there is no id to compare.
        if (data() == null) {
            return;
        }
        itemView.setSelected(adapter.selectID == this.data().getId());
    }

    @Override
    public void draw(JObject data) {
        mItemId = data.getId();
        super.draw(data);

        TextView mDescription, mName;
        RadioButton mState;
        mDescription = (TextView) itemView.findViewById(R.id.description);
        mName = (TextView) itemView.findViewById(R.id.name);
        mState = (RadioButton) itemView.findViewById(R.id.state);

        // The four checks are separate ifs, so data of none of these types leaves the views as the
        // previous bind left them; only stream types show the description.
        if (data instanceof Channel.Stream.StreamType) {
            Channel.Stream.StreamType sType = (Channel.Stream.StreamType) data;
            mName.setText(sType.name);
            mDescription.setText(sType.description);
            Channel.Stream.StreamType current = Channel.Stream.streamType();
            mState.setChecked(sType.getId() == current.getId());
            mDescription.setVisibility(View.VISIBLE);
        }

        if (data instanceof DisplayFormat) {
            DisplayFormat format = (DisplayFormat) data;
            mName.setText(format.name);
            // The description is hidden, yet it is still filled with humanName.
            mDescription.setVisibility(View.GONE);
            mDescription.setText(format.humanName);
            mState.setChecked(format.getId() == DisplayFormat.displayType().getId());
        }

        if (data instanceof AgeTime) {
            AgeTime ageTime = (AgeTime) data;
            mName.setText(ageTime.name);
            mDescription.setVisibility(View.GONE);
            mState.setChecked(ageTime.getId() == AgeTime.current().getId());
        }

        if (data instanceof TimeOut) {
            TimeOut timeOut = (TimeOut) data;
            mName.setText(timeOut.name);
            mDescription.setVisibility(View.GONE);
            // TimeOut.current() is compared with the id directly, while the other kinds compare
            // getId() of their current object.
            mState.setChecked(timeOut.getId() == TimeOut.current());
        }
    }

}
