/*
 * Binds one row of the sub-tariff list: a checkbox labelled with the packet's name, a description,
 * and a price followed by the currency string. The checkbox is ticked when DataMain reports the
 * packet's id among the active tariffs. focus recolours the row, and updateState marks it selected
 * when the adapter's selectID equals its id.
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
import androidx.appcompat.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

public class SubTariffHolder extends JViewHolder {

    protected static int r = R.layout.holder_sub_tariiffs;

    public long mItemId = -1;

    public SubTariffHolder(View itemView) {
        super(itemView);
    }

    public SubTariffHolder(ViewGroup parent, ApiViewAdapter adapter) {
        // A null parent yields a null item view; the adapter is set only after the delegating
        // constructor returns.
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_sub_tariiffs, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean isFocus) {
        // The view under R.id.state is recoloured twice: its label as a TextView and its box
        // through the AppCompat button tint.
        if (isFocus) {
            ((TextView) itemView.findViewById(R.id.state)).setTextColor(Color.parseColor("#606060"));
            ((TextView) itemView.findViewById(R.id.price)).setTextColor(Color.parseColor("#606060"));
            ((TextView) itemView.findViewById(R.id.description)).setTextColor(Color.parseColor("#606060"));
            ((AppCompatCheckBox) itemView.findViewById(R.id.state)).setSupportButtonTintList(ColorStateList.valueOf(Color.parseColor("#606060")));
        } else {
            ((TextView) itemView.findViewById(R.id.state)).setTextColor(Color.argb(178, 238, 238, 238));
            ((TextView) itemView.findViewById(R.id.price)).setTextColor(Color.argb(178, 238, 238, 238));
            ((TextView) itemView.findViewById(R.id.description)).setTextColor(Color.argb(178, 238, 238, 238));
            ((AppCompatCheckBox) itemView.findViewById(R.id.state)).setSupportButtonTintList(ColorStateList.valueOf(Color.argb(178, 238, 238, 238)));
        }

    }

    public void updateState() {
        if (data() == null) {
            return;
        }
        // Selection follows the adapter's selectID rather than the checkbox state.
        itemView.setSelected(adapter.selectID == this.data().getId());
    }

    @Override
    public void draw(JObject data) {
        // Only Subscription.Packet data fills the views; any other type leaves them as they were.
        super.draw(data);
        TextView mDescription, mName;

        if (data instanceof Subscription.Packet) {
            Subscription.Packet packet = (Subscription.Packet) data;

            CheckBox mState = (CheckBox) itemView.findViewById(R.id.state);
            // The long id is narrowed to int for the tariff lookup.
            if (DataMain.instanse().isTariffs((int)packet.getId())) {
                mState.setChecked(true);
            } else {
                mState.setChecked(false);
            }
            mState.setText(packet.name);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mDescription.setText(packet.description);

            mName = (TextView) itemView.findViewById(R.id.price);
            // The text is the price, a space, then the currency string from resources; for
            // example, price 150 gives "150 " plus that string. This needs WinTools.getActivity()
            // to return an activity.
            mName.setText(packet.price + " " + WinTools.getActivity().getResources().getString(R.string.valuta));
        }
    }
}
