/*
 * Shows the Packet set through setPacket: onCreate fills the title and description and adds one
 * button to the items list, created in code. What the button does depends on whether DataMain
 * holds a subscription with the packet's id. Without one, it posts "pay_packet" with the packet on
 * the app's event bus. With one, it calls Users.unSubscribe or Users.subscribe, chosen by the
 * renew flag, and posts "payment_success" when the call succeeds.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h._leanback.common.CommonV3Activity;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.platform.Resources;
import ag.a24h.tools.Constants;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A packet's description with its price; Buy starts the activity's pay flow for it
 * ("pay_packet"). A packet subscribed to offers what its subscription card does: cancel the
 * renewal, or renew it again.
 */
public class PacketDialog extends EventDialog {
    private static final String TAG = PacketDialog.class.getSimpleName();

    protected Packet packet;

    public PacketDialog(CommonV3Activity activity) {
        super(activity);
    }

    /**
     * Must be called before show(), because show() and onCreate read packet without a null check.
     */
    public void setPacket(Packet packet) {
        this.packet = packet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_leanback_select);
        initWindow();
        init();
        ((TextView) findViewById(R.id.title)).setText(packet.name);
        ((TextView) findViewById(R.id.description)).setText(packet.description);
        Button buy = new Button(getContext());
        buy.setText(getContext().getString(R.string.packet_buy, Constants.amount(packet.price)));
        buy.setOnClickListener(v -> {
            // The dialog closes first, then the pay event is posted with the packet id as its code
            // and the packet as its payload.
            dismiss();
            action("pay_packet", packet.getId(), packet);
        });
        // The long id is narrowed to int for the lookup; null means the packet has no
        // subscription, so the plain Buy button stays.
        Subscription subscription = DataMain.instance().getSubscription((int) packet.getId());
        if (subscription != null) {
            // With renew true the button offers cancelling the renewal, with renew false it offers
            // turning renewal back on.
            buy.setText(Resources.purchaseStatus(subscription.renew ? "can_unsubscribe" : "can_enable_renew"));
            buy.setOnClickListener(v -> {
                dismiss();
                // One loader serves both calls: success posts "payment_success" with the packet
                // id, and failure shows the server's message.
                Subscription.Loader done = new Subscription.Loader() {
                    @Override
                    public void onLoad(Subscription[] subscriptions) {
                        action("payment_success", packet.getId());
                    }

                    @Override
                    public void onError(int code, Message message) {
                        GlobalVar.GlobalVars().error(message, 2);
                    }
                };
                // The renew flag is read when the button is clicked, from the subscription found
                // when the dialog was created.
                if (subscription.renew)
                    Users.unSubscribe((int) packet.getId(), done);
                else
                    Users.subscribe((int) packet.getId(), done);
            });
        }
        LinearLayout items = findViewById(R.id.items);
        items.addView(buy);
        // The button is the only focusable item added here, so it takes the first key press.
        buy.requestFocus();
    }

    @Override
    public void show() {
        Metrics.page("packet", packet.getId());
        super.show();
    }
}
