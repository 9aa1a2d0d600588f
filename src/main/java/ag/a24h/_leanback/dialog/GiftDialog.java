/*
 * Builds a one-button gift notice on the select layout. It sets a title, a message carrying the
 * packet name, and an OK button added in code that closes the dialog. show() counts the gift page
 * before showing the dialog and tells the gift task after super.show() returns.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.Managers.GiftManager;
import ag.a24h.R;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.counters.Metrics;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tells a new user about the subscription given as a present.
 */
public class GiftDialog extends EventDialog {
    private static final String TAG = GiftDialog.class.getSimpleName();

    protected GiftManager.GiftTask giftTask;
    protected Subscription subscription;

    public GiftDialog(EventsHandler events) {
        super(events);
    }

    public void setGiftTask(GiftManager.GiftTask giftTask) {
        this.giftTask = giftTask;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_leanback_select);
        initWindow();
        init();
        ((TextView) findViewById(R.id.title)).setText(R.string.gift_title);
        // Without a subscription or a packet, the message gets an empty name instead of failing.
        String name = subscription != null && subscription.packet != null ? subscription.packet.name : "";
        ((TextView) findViewById(R.id.description)).setText(getContext().getString(R.string.gift_message, name));
        Button ok = new Button(getContext());
        ok.setText(R.string.dialog_ok);
        ok.setOnClickListener(v -> dismiss());
        LinearLayout items = findViewById(R.id.items);
        // The button goes into the items container and takes the focus, so OK is the one the
        // remote starts on.
        items.addView(ok);
        ok.requestFocus();
    }

    @Override
    public void show() {
        Metrics.pageIndex("gift");
        super.show();
        if (giftTask != null) giftTask.shown();
    }
}
