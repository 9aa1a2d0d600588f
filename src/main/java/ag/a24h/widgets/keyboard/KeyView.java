package ag.a24h.widgets.keyboard;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * One key of the on-screen keyboard (KeyboardFragment). code is an Android key code for letters,
 * digits, space and delete (so the hardware key of the same code presses it), the character value
 * for other letters, and negative for the layout switches.
 */
public class KeyView extends DataObject {

    @SerializedName("code")
    public final int code;
    @SerializedName("title")
    protected final String title;
    /**
     * A wide key (space, delete, shift, layout switch).
     */
    @SerializedName("wide")
    protected final boolean wide;

    public KeyView(String title, int code, boolean wide) {
        this.title = title;
        this.code = code;
        this.wide = wide;
    }

    /**
     * The text the key shows and types.
     */
    public String showValue() {
        return title;
    }

    @Override
    public long getId() {
        return code;
    }
}
