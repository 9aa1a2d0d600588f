/*
 * Shows the end date of a subscription passed in the "subscription" intent extra, formatting its
 * endAt into the stopAt text. The screen closes at once when no subscription is given, or when the
 * next button is clicked.
 */
package ag.tv.a24h.welcome;

import ag.a24h.api.models.Subscription;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.TimeFunc;
import ag.counters.Metrics;
import ag.tv.a24h.R;

import android.os.Bundle;
import android.widget.TextView;

public class HairActivity extends EventsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hair);
        Metrics.pageIndex("hair");
        // The start_app result is set before any finish call, so the caller receives it however
        // the screen closes.
        setResult(ActivityResult.start_app.index());

        Subscription subscription = (Subscription) getIntent().getSerializableExtra("subscription");

        if (subscription == null) {
            finish();
        } else {
            TextView textView = findViewById(R.id.stopAt);
            String stopAt = TimeFunc.dayHumanFormat().format(TimeFunc.parse(subscription.endAt));
            textView.setText(stopAt);
        }

        findViewById(R.id.nextButton).setOnClickListener(v -> {
            finish();
        });
    }

}
