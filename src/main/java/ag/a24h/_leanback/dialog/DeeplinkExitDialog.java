package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.counters.Metrics;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Asked when Back leaves a card opened by a deep link: OK goes to the home screen
 * ("restore_home"), cancel stays on the card.
 */
public class DeeplinkExitDialog extends ConfirmDialog {
    private static final String TAG = DeeplinkExitDialog.class.getSimpleName();

    public DeeplinkExitDialog(EventsHandler events) {
        super(events);
        setShowButtonCancel(true);
        setConfirmAction(new BaseDialog.ConfirmAction() {
            @Override
            public void onAccept() {
                Metrics.event("deeplink_exit");
                action("restore_home", 0);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.title)).setText(R.string.deeplink_exit_title);
        ((TextView) findViewById(R.id.description)).setText(R.string.deeplink_exit_message);
    }
}
