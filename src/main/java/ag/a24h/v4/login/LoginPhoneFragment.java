/*
 * Collects a phone number from a row of on-screen digit buttons or from hardware number keys,
 * keeping the typed digits in mValue after a fixed prefix read from resources. Button clicks and
 * key presses both raise named actions such as addChar, delChar and delCharAll, and onEvent
 * handles those names by editing mValue, then calling enableState and showText. showText renders
 * the digits into a mask, and enableState allows the next button only once mValue has exactly
 * phone_len_mask characters. The next button checks the full digit count again before raising
 * EnterPhone.
 */
package ag.a24h.v4.login;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.common.Base24hFragment;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListHorizontal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LoginPhoneFragment extends Base24hFragment {

    private ApiViewAdapter mCars;
    private ListHorizontal mNumsButton;

    public LoginPhoneFragment() {
    }

    /**
     * Joins the prefix and the typed digits; the next button strips non-digits from this before
     * counting.
     */
    public String getPhone() {

        return mPref + mValue;
    }

    private TextView mTextView, mTextView2;
    /**
     * Only the digits after the prefix; addChar never lets it grow past phone_len_mask characters.
     */
    private String mValue = "";
    private String mPref = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_login_phone, container, false);


        init();

        Metrics.page("login_phone", String.valueOf(init_count++));

        mPref = getString(R.string.phone_pref);
        mTextView = mMainView.findViewById(R.id.value);
        mTextView2 = mMainView.findViewById(R.id.value2);
        mValue = GlobalVar.GlobalVars().getPrefStr("phone24h");

        // Drops as many leading characters as the prefix has, so a saved value with a 2-character
        // prefix and 10 digits leaves those 10 digits; a saved value no longer than the prefix is
        // kept whole.
        if (mPref.length() < mValue.length()) {
            mValue = mValue.substring(mPref.length());
        }
        mNumsButton = mMainView.findViewById(R.id.numsButton);


        LinearLayoutManager llm = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mNumsButton.setLayoutManager(llm);

        // Eleven keys: digits 1 to 9 get id i+1, so the id equals the digit, "0" gets 0, and "<"
        // gets -1, so the click handler can tell delete from a digit by the sign alone.
        Simple[] cars = new Simple[11];
        String[] bar_names = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "<"};
        for (int i = 0; i < bar_names.length; i++) {
            cars[i] = new Simple() {
                @Override
                public long getId() {
                    return id;
                }
            };
            cars[i].name = bar_names[i];
            cars[i].id = i + 1;

            if (bar_names[i].equals("0")) {
                cars[i].id = 0;
            }
            if (bar_names[i].equals("<")) {
                cars[i].id = -1;
            }
        }

        mCars = new ApiViewAdapter<>(cars, (holder, key, action_id) -> {
            // When the holder is not selected and updateFocus returns true, the click is dropped
            // without editing the number.
            if (!holder.isSelected() && mCars.updateFocus()) {
                return;
            }

            if (action_id == FocusType.click) {
                if (key.getId() >= 0)
                    action("addChar", key.getId());
                else
                    action("delChar", key.getId());
            }
        }, NumberHolders.class, (int) cars[8].getId(), true);

        mCars.setOnLongClickListener(holder -> {
            // A long press acts only on the holder whose item id is -1, the "<" key, and clears
            // the whole number; other keys return false and are not consumed.
            if (holder.getItemId() == -1) {
                action("delCharAll", 0);
                return true;
            }
            return false;
        });
        mNumsButton.setAdapter(mCars);

        if (mMainView.findViewById(R.id.btnExit) != null) {
            mMainView.findViewById(R.id.btnExit).setOnClickListener(v -> {
                exit();
            });
        }

        mMainView.findViewById(R.id.nextButton).setOnClickListener((v) -> {
            // The prefix and value must together give phone_len_mask plus prefix-length digits, so
            // a mask length of 10 with a 2-character prefix needs 12 digits.
            if (getPhone().replaceAll("[^0-9]+", "").length() != getResources().getInteger(R.integer.phone_len_mask) + mPref.length()) {
                WinTools.alert2(getResources().getString(R.string.title_error),
                        getResources().getString(R.string.error_invalid_phone),
                        (dialog, which) -> {
                        });
            } else {
                Metrics.event("enter_phone", 0);
                action("EnterPhone", 0);
            }
        });

        showText();
        enableState();

        return mMainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        enableState();
    }

    @Override
    public boolean focus() {
        if (mMainView != null) {
            mMainView.requestFocus();
        }
        // An incomplete number focuses the digit row and falls through to focus the key at
        // position 8, the "9"; a complete one focuses the next button and returns that result.
        if (mValue.length() != getResources().getInteger(R.integer.phone_len_mask)) {
            if (mNumsButton != null) {
                mNumsButton.requestFocus();
            }
        } else {
            if (mMainView.findViewById(R.id.nextButton) != null) {
                return mMainView.findViewById(R.id.nextButton).requestFocus();
            }
        }

        if (mNumsButton != null) {
            RecyclerView.ViewHolder vh = mNumsButton.findViewHolderForAdapterPosition(8);
            if (vh != null)
                vh.itemView.requestFocus();
        }
        enableState();

        return false;
    }

    private void exit() {
        // Reports leaving the page with the current count, then decrements init_count, which
        // onCreateView increments.
        Metrics.backPage(init_count--);
        GlobalVar.GlobalVars().app().exitConfirm();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            if (GlobalVar.isBack(event)) {
                exit();
                return true;
            }

            switch (event.getKeyCode()) {
                // The digit keys' codes run in order, so the distance from the first one is the digit.
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    action("addChar", event.getKeyCode() - KeyEvent.KEYCODE_0);
                    return true;
                // Numpad digit codes are consecutive too, so the same offset from the first one
                // gives the digit.
                case KeyEvent.KEYCODE_NUMPAD_0:
                case KeyEvent.KEYCODE_NUMPAD_1:
                case KeyEvent.KEYCODE_NUMPAD_2:
                case KeyEvent.KEYCODE_NUMPAD_3:
                case KeyEvent.KEYCODE_NUMPAD_4:
                case KeyEvent.KEYCODE_NUMPAD_5:
                case KeyEvent.KEYCODE_NUMPAD_6:
                case KeyEvent.KEYCODE_NUMPAD_7:
                case KeyEvent.KEYCODE_NUMPAD_8:
                case KeyEvent.KEYCODE_NUMPAD_9:
                    action("addChar", event.getKeyCode() - KeyEvent.KEYCODE_NUMPAD_0);
                    return true;
                case KeyEvent.KEYCODE_DEL:
                    // The 0 passed here is never read; delChar always removes the last character.
                    action("delChar", 0);
                    return true;
            }
        }

        // Key-up events and unhandled keys return false so other handlers can process them.
        return false;
    }

    /**
     * Each "0" in the mask is a digit slot. For a mask such as "(000) 000" and mValue "12", out
     * becomes "(12" and out2 becomes "(120) 000".
     */
    private void showText() {
        if (getActivity() == null) {
            return;
        }
        String mask = getString(R.string.phone_mask);
        StringBuilder out = new StringBuilder();
        StringBuilder out2 = new StringBuilder();

        int o = 0;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.substring(i, i + 1).equals("0")) {
                if (mValue.length() > o) {
                    out2.append(mValue.substring(o, o + 1));
                    out.append(mValue.substring(o, o + 1));
                    // o counts the digits consumed and only advances when a slot is filled, so
                    // separators never consume digits.
                    o++;
                } else
                    out2.append(mask.substring(i, i + 1));
            } else {
                out2.append(mask.substring(i, i + 1));
                // A separator is added to out only while digits remain to place, so out never ends
                // in a trailing separator.
                if (mValue.length() > o)
                    out.append(mask.substring(i, i + 1));
            }
        }

        mTextView.setText(out.toString());
        mTextView2.setText(out2.toString());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // On first attach mMainView is still null, so enableState returns at once.
        enableState();
    }

    private void enableState() {
        if (mMainView == null) {
            return;
        }
        if (mValue.length() == getResources().getInteger(R.integer.phone_len_mask)) {
            // Focus is requested only when the button goes from disabled to enabled, so repeated
            // calls with a complete number do not keep pulling focus.
            if (!mMainView.findViewById(R.id.nextButton).isEnabled()) {
                mMainView.findViewById(R.id.nextButton).setEnabled(true);
                mMainView.findViewById(R.id.nextButton).setFocusable(true);
                mMainView.findViewById(R.id.nextButton).requestFocus();
            }
        } else {
            // Also made unfocusable, so directional navigation cannot land on the button while the
            // number is incomplete.
            mMainView.findViewById(R.id.nextButton).setEnabled(false);
            mMainView.findViewById(R.id.nextButton).setFocusable(false);
        }
    }

    @Override
    protected void onEvent(String event, long key, Intent data) {
        // getResources is needed below, so events that arrive while the fragment is detached are
        // ignored.
        if (getActivity() == null) {
            return;
        }
        switch (event) {
            case "hideAlertError":
                // Returns instead of breaking, so this event skips the showText redraw.
                return;
            case "delCharAll":
                mValue = "";
                enableState();
                break;
            case "addChar":
                // Digits beyond the mask length are dropped silently; the key is a digit from 0 to
                // 9, so exactly one character is appended.
                if (mValue.length() < getResources().getInteger(R.integer.phone_len_mask))
                    mValue += String.valueOf(key);
                enableState();
                break;
            case "delChar":
                // Deleting from an empty value does nothing, and enableState then runs only when a
                // digit was actually removed.
                if (mValue.length() > 0) {
                    mValue = mValue.substring(0, mValue.length() - 1);
                    enableState();
                }
                break;
        }

        showText();
    }
}
