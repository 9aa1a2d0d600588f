/*
 * Edits a short text value with an on-screen keyboard and returns it in the "newName" extra. Key
 * presses arrive through call("inputKey", ...), which changes value and redraws it. The starting
 * text is the "name" extra. Exit finishes without setting a result here, while Next returns the
 * value with the change_name result code.
 */
package ag.a24h;

import ag.a24h.api.Metrics;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.widgets.KeyboardFragment;
import ag.common.models.JObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class InputActivity extends EventsActivity {
    protected String value;
    protected TextView valueShow;
    /**
     * A new value is accepted only while its length stays below max, so value can grow to at most
     * 63 characters by typing.
     */
    int max = 64;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.back("input", String.valueOf(init_count++));

        // These extras are written into the activity's own intent before setContentView, so they
        // are already present when the layout is inflated.
        getIntent().putExtra("useNum", 3);
        getIntent().putExtra("shift", false);

        setContentView(R.layout.activity_input);

        valueShow = (TextView) findViewById(R.id.value);
        value = getIntent().getStringExtra("name");

        // Looks up the same view as valueShow, so the starting text appears in the field that
        // showValue later updates.
        final TextView textTitle = (TextView) findViewById(R.id.value);
        textTitle.setText(value);


        // кнопка ВЫХОД
        findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("newName", value);

                setResult(ActivityResult.change_name.index(), result);
                finish();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        action("useNum", 3);
    }


    @Override
    public void call(String action, long code, JObject object) {
        switch (action) {
            case "inputKey":
                KeyboardFragment.KeyView keyView = (KeyboardFragment.KeyView) object;

                if(keyView.code == KeyEvent.KEYCODE_DEL) {
                    // Delete on an empty value does nothing.
                    if (value.length() > 0)
                        value = value.substring(0, value.length() - 1);
                } else {
                    // Code 0 appends keyView.showValue() unchanged; any other code upper-cases it
                    // first, so "a" with code 1 adds "A".
                    String newVal =  value + (code == 0 ? keyView.showValue() : keyView.showValue().toUpperCase());
                    // For example, a 63-character value plus one key gives 64, which is not below
                    // max, so the key is ignored.
                    if(newVal.length()<max)
                        value = newVal;
                }

                showValue();
                break;
        }
    }

    protected void showValue(){
        valueShow.setText(value);
    }
}
