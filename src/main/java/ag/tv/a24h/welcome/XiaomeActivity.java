/*
 * Shows a message screen for a "subscription" intent extra. It closes itself when that extra is
 * missing or when the next button is clicked.
 */
package ag.tv.a24h.welcome;

import ag.a24h.api.models.Subscription;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.R;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class XiaomeActivity extends EventsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiaome);

		// Set before any finish call, so the caller gets start_app on every exit path.
		setResult(ActivityResult.start_app.index());

		Subscription subscription = (Subscription) getIntent().getSerializableExtra("subscription");
		if (subscription == null) {
			// finish does not end onCreate, so the button listener below is still attached.
			finish();
		} else if (GlobalVar.GlobalVars().app().isXiaomi() != 3) {
			((TextView) findViewById(R.id.message)).setText(R.string.xiaome_message_3);
		}


		findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
