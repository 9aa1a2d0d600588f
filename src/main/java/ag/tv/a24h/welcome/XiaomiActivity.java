/*
 * Shows a notice screen that requires a Subscription in the "subscription" intent extra and
 * finishes at once without one. It picks the message text from the Vendor.isXiaomi() result and
 * closes when the next button is clicked.
 */
package ag.tv.a24h.welcome;

import ag.a24h.api.models.Subscription;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.Vendor;
import ag.counters.Metrics;
import ag.tv.a24h.R;

import android.os.Bundle;
import android.widget.TextView;

public class XiaomiActivity extends EventsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.pageIndex("xiaome");
        setContentView(R.layout.activity_xiaome);
        // The start_app result is set before any finish call, so the caller receives it however
        // the screen closes.
        setResult(ActivityResult.start_app.index());

        Subscription subscription = (Subscription) getIntent().getSerializableExtra("subscription");

        if (subscription == null) {
            finish();
        } else if( (Vendor.isXiaomi() != 3) ){
            TextView messageText = findViewById(R.id.message);
            messageText.setText(R.string.xiaome_message_3);
        }

        findViewById(R.id.nextButton).setOnClickListener(v -> {
            finish();
        });
    }

}
