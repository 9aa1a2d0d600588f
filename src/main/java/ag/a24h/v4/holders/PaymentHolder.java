/*
 * Binds a SettingsTypeMenu into a payment row. draw fills the name and description, hiding an
 * empty description, then calls focus. focus switches both texts between two settings colors and
 * fades the row background in or out.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Row of the payment method choice: the method's name with its description under it.
 */
public class PaymentHolder extends JViewHolder {

    private PaymentHolder(View v) {
        super(v);
    }

    public PaymentHolder(ViewGroup parent, final ApiViewAdapter adapter) {
        this(parent == null ? null :
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_v4_payment, parent, false)
        );
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean hasFocus) {
        // One color is picked for both texts, so name and description always change together.
        int color = itemView.getContext().getResources().getColor(
                hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color);
        ((TextView) itemView.findViewById(R.id.name)).setTextColor(color);
        ((TextView) itemView.findViewById(R.id.description)).setTextColor(color);
        // Unfocused, the background view is drawn at 1% opacity, nearly invisible; focused, it is
        // fully opaque.
        itemView.findViewById(R.id.bg).setAlpha(hasFocus ? 1f : 0.01f);
    }

    @Override
    public void draw(JObject item) {
        super.draw(item);
        // The item must be a SettingsTypeMenu; any other JObject fails this cast.
        SettingsTypeMenu menu = (SettingsTypeMenu) item;
        ((TextView) itemView.findViewById(R.id.name)).setText(menu.getName());
        TextView description = itemView.findViewById(R.id.description);
        description.setText(menu.getDescription());
        // A null or empty description hides its view, so the name stands alone in the row.
        description.setVisibility(menu.getDescription() == null || menu.getDescription().isEmpty() ? View.GONE : View.VISIBLE);
        focus(itemView.isFocused());
    }
}
