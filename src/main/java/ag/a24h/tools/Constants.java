package ag.a24h.tools;

import java.util.Locale;

/**
 * Text helpers for prices in messages.
 */
public class Constants {
    /**
     * A non-breaking space for the HTML texts of the payment dialogs, so a price or a packet name
     * is not split across lines.
     */
    public static final String space = "&nbsp;";

    /**
     * A sum of money as text: whole sums without decimals ("199"), others with two ("199.50").
     */
    public static String amount(float value) {
        if (value == Math.rint(value))
            return String.valueOf((long) value);
        return String.format(Locale.US, "%.2f", value);
    }
}
