/*
 * Collects a string of digits into value from two sources: the remote's number keys through
 * dispatchKeyEvent, and a twelve-cell on-screen pad built in onCreateView. Both paths end in add()
 * or delete(). Every change goes through showValue(), which redraws the text and enables the
 * accept button only once value has at least min digits. Input counts only while active is set
 * through setActive. limit() caps the length by max, or else by the mask's '_' slots, and reaching
 * a positive max accepts at once.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

/**
 * Entry of a number (phone, SMS code) with the remote's digits or an on-screen pad. The value is
 * shown through a mask ("+7 (___) ___-__-__": each '_' takes a digit). The accept button sends
 * "phone_send" once min digits are in; Back on the pad sends "phone_cancel"; each digit sends
 * "inputKey".
 */
public class PhoneFragment extends Base24hFragment {
    protected static final String TAG = "PhoneFragment";

    protected TextView titleView, descriptionView, valueView;
    protected Button acceptButton;
    protected GridLayout pad;
    /**
     * Digits only: setValue strips every other character, and add appends one digit at a time.
     */
    protected String value = "";
    protected String mask = "";
    /**
     * min gates both the accept button and accept(). A max of 0 or less means no fixed length, so
     * limit() falls back to the mask.
     */
    protected int min = 1;
    protected int max = 0;
    /**
     * While false, add, delete, accept and the digit and delete keys all ignore input.
     */
    protected boolean active = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_leanback_phone, container, false);
        init();
        titleView = mMainView.findViewById(R.id.title);
        descriptionView = mMainView.findViewById(R.id.description);
        valueView = mMainView.findViewById(R.id.value);
        acceptButton = mMainView.findViewById(R.id.button_ok);
        pad = mMainView.findViewById(R.id.pad);
        // Cells are added in keypad order. '<' deletes, and the empty string becomes an
        // unfocusable blank cell.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "<", "0", ""};
        for (String key : keys) {
            TextView button = new TextView(mMainView.getContext());
            button.setText(key);
            button.setGravity(Gravity.CENTER);
            button.setTextColor(Color.WHITE);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(24));
            button.setFocusable(!key.isEmpty());
            button.setOnFocusChangeListener((v, hasFocus) -> v.setBackgroundColor(hasFocus ? Color.DKGRAY : Color.TRANSPARENT));
            // Each listener captures its own key, so one lambda serves both delete and every
            // digit.
            button.setOnClickListener(v -> {
                if (key.equals("<")) delete();
                else add(key);
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = GlobalVar.scaleVal(80);
            params.height = GlobalVar.scaleVal(56);
            pad.addView(button, params);
        }
        acceptButton.setOnClickListener(v -> accept());
        // Draws any value set by setValue before the view existed, and sets the button's enabled
        // state for it.
        showValue();
        return mMainView;
    }

    public void setTitleView(String title, String description) {
        titleView.setText(title);
        descriptionView.setText(description);
    }

    public void setAcceptTitle(String title) {
        acceptButton.setText(title);
    }

    public void setMask(String mask) {
        this.mask = mask == null ? "" : mask;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * focus: put the focus on the pad.
     */
    public void setActive(boolean focus, boolean active) {
        this.active = active;
        // Before onCreateView only the flag is stored, and the visibility is not applied.
        if (mMainView == null) return;
        mMainView.setVisibility(active ? View.VISIBLE : View.GONE);
        // Child 0 is the '1' key, the first one added to the pad.
        if (focus && active && pad.getChildCount() > 0)
            pad.getChildAt(0).requestFocus();
    }

    public void setValue(String value) {
        // For example, "+7 (916) 123" is stored as "7916123". No length check against limit() is
        // made here.
        this.value = value == null ? "" : value.replaceAll("[^0-9]", "");
        if (valueView != null) showValue();
    }

    /**
     * The digits entered.
     */
    public String getValue() {
        return value;
    }

    /**
     * The digits with the fixed digits of the mask in front ("7" of "+7 (___)...").
     */
    public String getFullValue() {
        // For "+7 (___) ___-__-__" the first '_' is at index 4, so the prefix "+7 (" gives "7",
        // and value "9161234567" returns "79161234567". With no '_' in the mask, the prefix is
        // empty.
        int slot = mask.indexOf('_');
        String prefix = slot < 0 ? "" : mask.substring(0, slot).replaceAll("[^0-9]", "");
        return prefix + value;
    }

    public void showValue() {
        valueView.setText(mask.isEmpty() ? value : GlobalVar.maskedText2(mask, value));
        acceptButton.setEnabled(value.length() >= min);
    }

    protected int limit() {
        // Example: with max 0 and the mask "+7 (___) ___-__-__", the 10 underscores give a limit
        // of 10. An empty mask gives no limit.
        if (max > 0) return max;
        int slots = 0;
        for (char c : mask.toCharArray()) if (c == '_') slots++;
        return slots > 0 ? slots : Integer.MAX_VALUE;
    }

    protected void add(String digit) {
        // Digits beyond limit() are dropped without any event.
        if (!active || value.length() >= limit()) return;
        value += digit;
        showValue();
        action("inputKey", 0);
        // With a fixed max, the last digit accepts by itself. For example, max 4 sends
        // "phone_send" on the fourth digit, provided min is 4 or less.
        if (max > 0 && value.length() == max) accept();
    }

    protected void delete() {
        if (!active || value.isEmpty()) return;
        value = value.substring(0, value.length() - 1);
        showValue();
        action("inputKey", 0);
    }

    protected void accept() {
        if (active && value.length() >= min) action("phone_send", 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (active && event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            // The digit key codes are consecutive, so KEYCODE_5 minus KEYCODE_0 gives "5".
            if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
                add(String.valueOf(code - KeyEvent.KEYCODE_0));
                return true;
            }
            if (code == KeyEvent.KEYCODE_DEL) {
                delete();
                return true;
            }
        }
        // Key-up events, other keys, and all keys while inactive go to the base class.
        return super.dispatchKeyEvent(event);
    }
}
