/*
 * Collects a text value through an on-screen keyboard and returns it to the caller. onCreate sets
 * keyboard options on the activity's own intent, shows the incoming "name" extra, and wires the
 * exit and confirm buttons. Key presses arrive through call as "inputKey" actions, edit value, and
 * refresh the label; confirming returns the text under "newName" with the change_name result code.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.widgets.KeyboardFragment;
import ag.common.models.JObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

public class InputActivity extends EventsActivity {
    private String value;
    private TextView valueShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.back("input", init_count++ + "");
        // The default language string selects the "useNum" value: 6 for RO, 5 for BG, 4 for
        // anything else.
        switch (getString(R.string.default_language)) {
            case "RO":
                getIntent().putExtra("useNum", 6);
                break;
            case "BG":
                getIntent().putExtra("useNum", 5);
                break;
            default:
                getIntent().putExtra("useNum", 4);

        }
        // These extras are written before setContentView so they are already present when the
        // layout is inflated.
        getIntent().putExtra("shift", false);
        setContentView(R.layout.activity_input);
        valueShow = findViewById(R.id.value);
        this.value = getIntent().getStringExtra("name");
        ((TextView) findViewById(R.id.value)).setText(this.value);

        findViewById(R.id.btnExit).setOnClickListener(view -> finish());

        findViewById(R.id.btnNext).setOnClickListener(view -> {
            Metrics.event("input_action_ok", 0);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("newName", this.value);
            setResult(ActivityResult.change_name.index(), resultIntent);
            finish();
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sent in onPostCreate, after onCreate has built the layout.
        action("useNum", 3);
    }

    /**
     * lData non-zero means shift is on, so the key's text is upper-cased before appending.
     */
    @Override
    public void call(String action, long lData, JObject oData) {
        if ("inputKey".equals(action)) {
            KeyboardFragment.KeyView keyCode = (KeyboardFragment.KeyView) oData;
            if (keyCode.code == KeyEvent.KEYCODE_DEL) {
                if (this.value.length() > 0) {
                    this.value = this.value.substring(0, value.length()-1);
                    // Deleting the last character sends "shift_up".
                    if (this.value.length() == 0) {
                        action("shift_up", 0);
                    }
                }
            } else {
                String add = value + (lData != 0 ?
                        keyCode.showValue().toUpperCase() :
                        keyCode.showValue());
                // Values are capped at 63 characters: with 63 already typed, the new string has
                // length 64 and the key is ignored.
                if (add.length() < 64) {

                    this.value = add;
                    // Any accepted character sends "shift_down".
                    action("shift_down", 0);
                }
            }
            showValue();
        }
    }
    private void showValue() {
        this.valueShow.setText(this.value);
    }
}
