/*
 * Hosts the search screen. It inflates its layout and turns key presses of lowercase letters and
 * digits into "addChar" actions that carry a PressChar payload. It also records the id delivered
 * with each "selectSearchItem" event. Key events are observed but never consumed, so normal key
 * handling still runs after each one.
 */
package ag.a24h.search;

import ag.a24h.R;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.archive.ProductViewFragment;
import ag.common.models.JObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.annotations.SerializedName;

public class SearchMainFragment extends BaseFragment {
    public final static String TAG = "SearchMainFragment";

    protected ProductViewFragment current;
    protected long selectSearchItem = 0;

    /**
     * Time in milliseconds of the last key-down that passed the spacing check below. Any such key
     * resets it, even one that is then dropped for not being a letter or digit.
     */
    long lastTime = 0;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_v5_search_main, container, false);
        init();

        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            long now = System.currentTimeMillis();

            // Drops a key-down that arrives 10 ms or less after the last accepted one. For
            // example, presses at 1000 ms and 1008 ms send only the first.
            if (now - lastTime > 10) {
                lastTime = now;
                int key = event.getUnicodeChar();
                char ch = (char) key;
                // Uppercase letters fail this test, because lowercasing only happens afterwards.
                if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) {
                    String chs = String.valueOf(ch).toLowerCase();
                    if (chs.length() == 1)
                        action("addChar", 0, new PressChar(chs));
                }
            }

        }
        return false;
    }

    @Override
    protected void onEvent(String event, long value, Intent data) {
        super.onEvent(event, value, data);
        switch (event) {
            case "selectSearchItem":
                selectSearchItem = value;
                break;
        }
    }

    public static class PressChar extends JObject {
        @Override
        public long getId() {
            return 0;
        }

        @SerializedName("key")
        public String key;

        public PressChar(String key) {
            this.key = key;
        }
    }
}
