package ag.common.widget.consts;

import ag.a24h.widgets.KeyboardFragment.KeyType;
import ag.a24h.widgets.KeyboardFragment.KeyView;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Key sets of the on-screen keyboard (KeyboardFragment). Latin letters and digits carry their
 * Android key codes, so a hardware key of the same code presses them; other letters carry their
 * character value. Negative codes switch the layout: -21 Russian, -22 English, -23 English with
 * the Bulgarian switch, -24 Bulgarian. In the full layouts the switch key stands at the position
 * KeyboardFragment restores focus to after switching (50 in EngFull, 64 in the others).
 */
public class KeyboardTypes {

    /**
     * One layout: its keys and the number of grid columns.
     */
    public static class KeyboardChars {
        public final KeyView[] list;
        private final int cols;

        KeyboardChars(int cols, KeyView[] list) {
            this.cols = cols;
            this.list = list;
        }

        public int cols() {
            return cols;
        }

        /**
         * The keys. Shift only changes how KeyboardFragment labels them, so both states share
         * one list.
         */
        public KeyView[] list(boolean shift) {
            return list;
        }
    }

    private static final String DIGITS = "1234567890";

    private static KeyView latin(char c) {
        return new KeyView(String.valueOf(c), KeyEvent.KEYCODE_A + (c - 'a'), KeyType.CHAR);
    }

    private static KeyView digit(char c) {
        return new KeyView(String.valueOf(c), KeyEvent.KEYCODE_0 + (c - '0'), KeyType.NUM);
    }

    /**
     * A letter or sign without a key code of its own: its code is the character value.
     */
    private static KeyView sign(char c) {
        return new KeyView(String.valueOf(c), c, KeyType.CHAR);
    }

    private static KeyView del() {
        return new KeyView("⌫", KeyEvent.KEYCODE_DEL, KeyType.CHAR_WORD);
    }

    private static KeyView space() {
        return new KeyView(" ", KeyEvent.KEYCODE_SPACE, KeyType.CHAR_WORD);
    }

    private static KeyView shift() {
        return new KeyView("⇧", KeyEvent.KEYCODE_SHIFT_LEFT, KeyType.CHAR_WORD);
    }

    private static void addChars(List<KeyView> keys, String chars) {
        for (char c : chars.toCharArray()) {
            if (c >= 'a' && c <= 'z')
                keys.add(latin(c));
            else if (c >= '0' && c <= '9')
                keys.add(digit(c));
            else
                keys.add(sign(c));
        }
    }

    private static KeyView[] keys(String chars, KeyView... tail) {
        List<KeyView> keys = new ArrayList<>();
        addChars(keys, chars);
        for (KeyView key : tail)
            keys.add(key);
        return keys.toArray(new KeyView[0]);
    }

    /**
     * Digits, letters and signs in 11 columns, then shift, space, delete, six signs and the
     * switch key at position 64.
     */
    private static KeyboardChars full(String letters, KeyView switchKey) {
        return new KeyboardChars(11, keys(DIGITS + "-" + letters + ".,!?@_:;'\"/",
                shift(), space(), del(),
                sign('('), sign(')'), sign('+'), sign('='), sign('#'), sign('%'),
                switchKey));
    }

    /** Search keyboard: letters and digits in 6 columns, then space and delete. */
    public static final KeyboardChars Eng = new KeyboardChars(6,
            keys("abcdefghijklmnopqrstuvwxyz" + DIGITS, space(), del()));

    /** Full English keyboard; position 50 switches to Russian. */
    public static final KeyboardChars EngFull = new KeyboardChars(10,
            keys(DIGITS + "qwertyuiop" + "asdfghjkl@" + "zxcvbnm.-_",
                    shift(), space(), del(),
                    sign(','), sign('!'), sign('?'), sign('\''), sign(':'), sign(';'), sign('/'),
                    new KeyView("РУС", -21, KeyType.CHAR_WORD)));

    /** Full Russian keyboard; position 64 switches to English. */
    public static final KeyboardChars RusFull = full(
            "йцукенгшщзх" + "фывапролджэ" + "ячсмитьбюъё",
            new KeyView("ENG", -22, KeyType.CHAR_WORD));

    /** Full Bulgarian keyboard; position 64 switches to the English one of this pair. */
    public static final KeyboardChars BGFull = full(
            "явертъуиопч" + "асдфгхйклшщ" + "зьцжбнмюѝ№€",
            new KeyView("ENG", -23, KeyType.CHAR_WORD));

    /** Full English keyboard paired with Bulgarian; position 64 switches to Bulgarian. */
    public static final KeyboardChars EngBGFull = full(
            "qwertyuiop[" + "asdfghjkl]@" + "zxcvbnm<>&*",
            new KeyView("БГ", -24, KeyType.CHAR_WORD));

    /** PIN pad: 1-9, then 0 and delete under the middle and right columns. */
    public static final KeyboardChars Num = new KeyboardChars(3,
            keys("123456789", new KeyView("", 0, KeyType.NONE), digit('0'), del()));

    /** One row of digits with delete. */
    public static final KeyboardChars Num2 = new KeyboardChars(11,
            keys(DIGITS, del()));

    /** One row of digits. */
    public static final KeyboardChars Num3 = new KeyboardChars(10,
            keys(DIGITS));
}
