/*
 * Collects a numeric login code or password digit by digit, from an on-screen keypad or from
 * hardware keys, and shows it against a mask. Keypad taps and key presses are turned into the
 * named actions that onEvent handles ("addChar", "delChar", "delCharAll"), and these edit mValue.
 * After each change, enableState lets the next button work only while the length lies within the
 * configured bounds, and showText redraws both text views. afterSending runs a 60-second cooldown
 * on the send-password button, measured from the hosting activity's last send time.
 */
package ag.a24h.v4.login;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.common.Base24hFragment;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

public class LoginCodeFragment extends Base24hFragment {
    private final static String TAG = LoginCodeFragment.class.getSimpleName();

    /**
     * Shows the typed digits together with the mask's separators, without unfilled slots.
     */
    private TextView mTextView;
    /**
     * Shows the whole mask, with typed digits in the filled slots and '0' placeholders left in the
     * rest.
     */
    private TextView mTextView2;
    /**
     * Holds the entered digits; addChar never grows it past app_code_len.
     */
    private String mValue = "";
    private ListHorizontal mNumsButton;
    private ApiViewAdapter mCars;
    private Button nButtonSend;
    /**
     * Replaced in onCreateView by the app_code string. Each '0' is a digit slot and any other
     * character is a separator.
     */
    private String mMask = "000 000";
    /**
     * When true, the displayed value is left-padded with zeros to app_code_len.
     */
    private boolean bAlign = false;

    public LoginCodeFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Post-increment, so the metric receives init_count as it was before this view was
        // created.
        Metrics.page("login_code", String.valueOf(init_count++));
        mMainView = inflater.inflate(R.layout.fragment_login_code, container, false);
        mTextView = mMainView.findViewById(R.id.value);
        mTextView2 = mMainView.findViewById(R.id.value2);
        mMainView.findViewById(R.id.textPhone).getLayoutParams().width = GlobalVar.scaleVal(getResources().getInteger(R.integer.app_code_width));
        Log.i(TAG, "width:" + mMainView.findViewById(R.id.textPhone).getLayoutParams().width);
        init();
        Log.i(TAG, getResources().getString(R.string.login_code));
        String textCode = GlobalVar.GlobalVars().getPrefStr("phone24h");
        // Alignment is turned on by any positive app_code_align value.
        bAlign = getResources().getInteger(R.integer.app_code_align) > 0 ? true : false;
        mMask = getString(R.string.app_code);
        mTextView2.setText(mMask);

        // Phone auth shows the saved phone number through the phone mask, but only when at least 8
        // characters are stored. Login auth shows the value from getAuthShowText. Any other auth
        // type leaves the message text as the layout sets it.
        switch (GlobalVar.GlobalVars().getAuthType()) {
            case phone:
                if (textCode != null && textCode.length() >= 8) {
                    textCode = GlobalVar.maskedText(getString(R.string.phone_mask_text), textCode);
                    if (getActivity() != null) {
                        String text = getActivity().getResources().getString(R.string.login_code, textCode);
                        ((TextView) mMainView.findViewById(R.id.codeMessage)).setText(text);
                    }
                }
                break;
            case login:
                textCode = getAuthShowText(textCode);
                if (getActivity() != null) {
                    String text = getActivity().getResources().getString(R.string.login_password, textCode);
                    ((TextView) mMainView.findViewById(R.id.codeMessage)).setText(text);
                }
        }

        mNumsButton = mMainView.findViewById(R.id.numsButton);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mNumsButton.setLayoutManager(layoutManager);
        // Builds an 11-key pad. Keys "1" to "9" get id i+1, which equals their digit (index 4,
        // "5", gets id 5). "0" gets id 0 and "<" gets id -1, so a negative id means delete and any
        // other id is the digit to append.
        Simple[] simples = new Simple[11];
        String[] chars = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "<"};

        for (int i = 0; i < chars.length; i++) {
            // The anonymous subclass makes getId return the id assigned just below.
            simples[i] = new Simple() {
                @Override
                public long getId() {
                    return id;
                }
            };
            simples[i].name = chars[i];
            simples[i].id = i + 1;
            if (chars[i].equals("0"))
                simples[i].id = 0;
            if (chars[i].equals("<"))
                simples[i].id = -1;
        }

        mCars = new ApiViewAdapter<>(simples, (sender, object1, action) -> {
            // A tap on a cell that is not selected may be consumed by updateFocus moving focus; in
            // that case the tap adds or deletes nothing.
            if (!sender.isSelected())
                if (mCars.updateFocus())
                    return;

            if (action == FocusType.click)
                if (object1.getId() >= 0) {
                    action("addChar", object1.getId());
                } else {
                    action("delChar", object1.getId());
                }
        }, NumberHolders.class,
                (int) simples[0].getId(), true);

        // A long press on the delete key (id -1) clears the whole code and consumes the press.
        // Long presses on other keys are left unhandled.
        mCars.setOnLongClickListener((object) -> {
            if (object.getItemId() == -1) {
                action("delCharAll", 0);
                return true;
            }
            return false;
        });

        mNumsButton.setAdapter(mCars);

        mMainView.findViewById(R.id.btnBack).setOnClickListener(v -> {
            action("backCode", 0);
        });

        nButtonSend = mMainView.findViewById(R.id.btnPassword);
        // Login auth has no send-password button. Otherwise each click records a metric, sends,
        // and restarts the cooldown display.
        if (GlobalVar.GlobalVars().getAuthType() == GlobalVar.AuthType.login) {
            nButtonSend.setVisibility(View.GONE);
        } else {
            nButtonSend.setOnClickListener(v -> {
                Metrics.event("sendPassword", 0);
                action("sendPassword", 0);
                afterSending();
            });
        }
        mMainView.findViewById(R.id.nextButton).setOnClickListener(v -> {
            Metrics.event("next", 0);
            action("enter", 0);
        });

        // Sets the initial next-button state, the cooldown label and both text views before the
        // view is returned.
        enableState();
        afterSending();
        showText();
        return mMainView;
    }

    public String getCode() {
        return mValue;
    }

    /**
     * Returns the input unchanged unless app_auth_with_zero is set. Otherwise it walks
     * app_auth_mask, putting the next input character into each '0' slot and keeping '0' once the
     * input runs out, while copying other characters as they are. For example, mask "000-000" with
     * input "12" gives "120-000". The placeholder-filled version (overflow) is the one returned,
     * and input characters beyond the number of slots are dropped.
     */
    private String getAuthShowText(String mask) {
        String masks = getString(R.string.app_auth_mask);
        StringBuilder shows = new StringBuilder();
        StringBuilder overflow = new StringBuilder();
        if (!WinTools.getActivity().getResources().getBoolean(R.bool.app_auth_with_zero)) {
            return mask;
        } else {
            for (int i = 0, j = 0; i < masks.length(); i++) {
                String show = masks.substring(i, i + 1);
                if (show.equals("0")) {
                    if (mask.length() > j) {
                        overflow.append(mask.substring(j, j + 1));
                        shows.append(mask.substring(j, j + 1));
                        j++;
                    } else
                        overflow.append(masks.substring(i, i + 1));
                } else {
                    overflow.append(masks.substring(i, i + 1));
                    shows.append(masks.substring(i, i + 1));
                }
            }
            shows = overflow;
        }
        return shows.toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Does anything only when hosted by a Login2Activity. diff is the time in milliseconds since
     * that activity's nSendTime.
     */
    private void afterSending() {
        if (getActivity() != null)
            if (getActivity() instanceof Login2Activity) {
                long diff = System.currentTimeMillis() - ((Login2Activity) getActivity()).nSendTime;
                Log.i(TAG, "diff:" + diff);
                // Inside the 60-second window the button is disabled and shows the whole seconds
                // left; diff 12500 gives 60 - 12 = 48. The method then re-posts itself every
                // second, and the loop ends once 60 s have passed and the normal label is
                // restored.
                if (diff < 60 * 1000) {
                    mMainView.findViewById(R.id.btnPassword).setEnabled(false);
                    mMainView.findViewById(R.id.btnPassword).setFocusable(false);
                    nButtonSend.setText(getString(R.string.message_send_password_repeat, Math.round(60 - (diff / 1000))));
                    new Handler().postDelayed(this::afterSending, 1000);
                } else {
                    if (nButtonSend != null) {
                        nButtonSend.setText(getString(R.string.message_send_password));
                        nButtonSend.setEnabled(true);
                        mMainView.findViewById(R.id.btnPassword).setFocusable(true);
                    }
                }
            }
    }

    private void exit() {
        // Post-decrement, so the metric receives the count before it drops.
        Metrics.back("login", String.valueOf(init_count--));
        action("startEnter", 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean calcFlag = false;
        // Only key-down events are handled. Back leaves the screen and is consumed at once.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event)) {
                exit();
                return true;
            }
            calcFlag = true;

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DEL:
                    action("delChar", 0);
                    break;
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
                    // Android keeps digit key codes contiguous, so subtracting KEYCODE_0 gives the
                    // digit; KEYCODE_7 gives 7. The numpad range below uses KEYCODE_NUMPAD_0 in
                    // the same way.
                    action("addChar", event.getKeyCode() - KeyEvent.KEYCODE_0);
                    break;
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
                    break;
                default:
                    calcFlag = false;
            }
        }
        // Runs for every event, key-up included. The return value is true only for handled
        // key-down keys.
        enableState();
        return calcFlag;
    }

    /**
     * Fills mMask slot by slot from showTextValue. With mask "000 000" and text "12", mTextView
     * gets "12 " and mTextView2 gets "120 000", because separators are always copied to both views
     * while unfilled slots go only to the mask view.
     */
    private void showText() {
        StringBuilder shows = new StringBuilder();
        StringBuilder mask = new StringBuilder();
        String text = showTextValue();
        for (int i = 0, j = 0; i < mMask.length(); i++) {
            if (mMask.substring(i, i + 1).equals("0")) {
                if (text.length() > j) {
                    mask.append(text.substring(j, j + 1));
                    shows.append(text.substring(j, j + 1));
                    j++;
                } else
                    mask.append(mMask.substring(i, i + 1));
            } else {
                mask.append(mMask.substring(i, i + 1));
                shows.append(mMask.substring(i, i + 1));
            }
        }
        mTextView.setText(shows.toString());
        mTextView2.setText(mask.toString());
    }

    /**
     * With alignment on, zeros are prepended up to app_code_len; len 6 and "42" give "000042".
     * When mValue is already as long as len or longer, no zeros are added.
     */
    private String showTextValue() {
        String out = "";
        int len = getResources().getInteger(R.integer.app_code_len);
        if (bAlign) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < len - mValue.length(); i++)
                s.append("0");
            out = s + mValue;
        } else
            out = mValue;
        return out;
    }

    /**
     * The next button is clickable, enabled and focusable only while app_code_len_min <= length <=
     * app_code_len.
     */
    private void enableState() {
        if (mValue.length() > getResources().getInteger(R.integer.app_code_len)
                || mValue.length() < getResources().getInteger(R.integer.app_code_len_min)) {
            mMainView.findViewById(R.id.nextButton).setClickable(false);
            mMainView.findViewById(R.id.nextButton).setEnabled(false);
            mMainView.findViewById(R.id.nextButton).setFocusable(false);
        } else {
            mMainView.findViewById(R.id.nextButton).setClickable(true);
            mMainView.findViewById(R.id.nextButton).setEnabled(true);
            mMainView.findViewById(R.id.nextButton).setFocusable(true);
        }
    }

    /**
     * Clears the selection and the focus look of every keypad cell that has a bound holder. Cells
     * without one return null and are skipped.
     */
    private void restoreFocusState() {
        for (JObject cart : mCars.getDataSet()) {
            JViewHolder holder = (JViewHolder) mNumsButton.findViewHolderForItemId(cart.getId());
            if (holder != null) {
                if (holder.itemView.isSelected())
                    holder.itemView.setSelected(false);
                holder.focus(false);
            }
        }
    }

    static public LoginCodeFragment instance() {
        return new LoginCodeFragment();
    }

    @Override
    protected void onEvent(String action, long Id, Intent intent) {
        // Events arriving while the fragment is detached are ignored.
        if (getActivity() == null)
            return;
        switch (action) {
            case "addChar":
                // Appends the id's decimal text, so 7 adds "7". Input past the maximum is dropped.
                if (mValue.length() < getResources().getInteger(R.integer.app_code_len))
                    mValue += String.valueOf(Id);
                enableState();
                // Once the code reaches exactly the maximum length, focus moves to the next
                // button, and 100 ms later the keypad highlight is cleared.
                if (mValue.length() == getResources().getInteger(R.integer.app_code_len)) {
                    mMainView.findViewById(R.id.nextButton).requestFocus();
                    new Handler().postDelayed(this::restoreFocusState, 100);
                }
                showText();
                break;
            case "delChar":
                // Deleting from an empty value does nothing.
                if (mValue.length() > 0)
                    mValue = mValue.substring(0, mValue.length() - 1);
                enableState();
                showText();
                break;
            case "delCharAll":
                mValue = "";
                enableState();
                showText();
                break;
            // This event changes nothing and does not redraw; any other unlisted action only
            // redraws the text.
            case "hideAlertError":
                break;
            default:
                showText();
                break;
        }
    }

}
