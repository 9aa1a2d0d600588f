/*
 * Shows one horizontal row of billing cards for a menu item and turns clicks into payment or open
 * actions through GlobalVar. setData replaces the cards, resets the remembered position and can
 * move the focus to the first card. The selection listener keeps position current, and
 * dispatchKeyEvent uses it to turn Left on the first card into return_top with the menu id. A
 * click on a Subscription.Packet first loads the full Packet from the server and only then posts
 * pay_packet.
 */
package ag.a24h._leanback.activities.fragments.settings.extend;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.Message;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.Purchase;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

/**
 * The values of a subscriptions menu item: a row of subscription, purchase or packet cards.
 * A click buys ("pay_can_subscribe" / "pay_packet") or opens the subscription ("open_packet");
 * Left on the first card gives the focus back to the menu ("return_top").
 */
public class SettingsPacketsFragment extends RowsSupportFragment {
    protected static final String TAG = SettingsPacketsFragment.class.getSimpleName();

    /**
     * The only row's adapter. setData refills it, so the row itself is never rebuilt.
     */
    protected final DataObjectAdapter cards = new DataObjectAdapter(new MainActivity.CardPresenterSelector());
    protected int menuId = 0;
    /**
     * Index of the selected card; 0 or less counts as the first card.
     */
    protected int position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // cards sit in the row's own grid, unwrapped (no shadow, rounded corners or dimming): PurchasesBigPresenter
        // sets their RecyclerView margins
        ListRowPresenter presenter = new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false);
        presenter.setShadowEnabled(false);
        presenter.enableChildRoundedCorners(false);
        presenter.setSelectEffectEnabled(false);
        ArrayObjectAdapter rows = new ArrayObjectAdapter(presenter);
        rows.add(new ListRow(cards));
        setAdapter(rows);
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            // Looked up through the adapter by the object's id, not read from the grid.
            if (item instanceof DataObject) position = cards.getPosition(((DataObject) item).getId());
        });
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> click(item));
    }

    protected void click(Object item) {
        // Checks run in order from Purchase downwards, and an item of none of these types does
        // nothing.
        if (item instanceof Purchase)
            GlobalVar.GlobalVars().action("pay_can_subscribe", ((Purchase) item).getId(), (Purchase) item);
        else if (item instanceof Packet)
            GlobalVar.GlobalVars().action("pay_packet", ((Packet) item).getId(), (Packet) item);
        else if (item instanceof QuickPackets)
            GlobalVar.GlobalVars().action("pay_quick_packets", ((QuickPackets) item).getId(), (QuickPackets) item);
        else if (item instanceof Subscription.Packet)
            Packet.packetsOne(((Subscription.Packet) item).getId(), new Packet.LoaderOne() {
                @Override
                public void onLoad(Packet packet) {
                    GlobalVar.GlobalVars().action("pay_packet", packet.getId(), packet);
                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().error(message, 2);
                }
            });
        else if (item instanceof Subscription && ((Subscription) item).packet != null)
            GlobalVar.GlobalVars().action("open_packet", ((Subscription) item).getId(), ((Subscription) item).packet);
    }

    /**
     * Cards shown, without the spacers.
     */
    public int count() {
        int count = 0;
        // Spacer objects pad the row and are not counted. For example, data of [WidthEmpty, A, B]
        // gives 2.
        DataObject[] data = cards.getData();
        if (data != null)
            for (DataObject item : data)
                if (!(item instanceof WidthEmpty) && !(item instanceof HeightEmpty)) count++;
        return count;
    }

    /**
     * Shows the cards of menu item id; with isOpen the first card takes the focus.
     */
    public void setData(DataObject[] data, int id, boolean isOpen) {
        menuId = id;
        // Reset so that Left on a new list returns to the menu until the selection moves.
        position = 0;
        cards.setData(data);
        // The focus moves only when asked and only if there is a real card. A list of spacers
        // alone, or a view not yet created, leaves the focus where it is.
        if (isOpen && count() > 0 && getVerticalGridView() != null) {
            getVerticalGridView().requestFocus();
            setSelectedPosition(0);
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Left on the first card leaves the row. Left elsewhere, like any other key, returns false
        // and is left to the caller.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && position <= 0) {
            GlobalVar.GlobalVars().action("return_top", menuId);
            return true;
        }
        return false;
    }
}
